/*
 * Turns a hex string, case-insensitively, into one int for each pair of digits; an empty string
 * gives null.
 */
package com.taobao.security;

public final class HexUtil
{
  public static int[] parseHex(String paramString)
  {
    byte[] arrayOfByte = paramString.toUpperCase().getBytes();
    int i = arrayOfByte.length / 2;
    if (i <= 0) {
      return null;
    }
    int[] arrayOfInt = new int[i];
    int j = 0; for (int k = 0; k < arrayOfByte.length; ) {
      int m = "0123456789ABCDEF".indexOf(arrayOfByte[k]);
      int n = "0123456789ABCDEF".indexOf(arrayOfByte[(k + 1)]);
      if ((m != -1) && (n != -1)) {
        // The byte cast makes pairs of 0x80 and above negative: "FF" gives -1 and "7F" gives 127.
        // A pair holding a non-hex character leaves its slot at 0.
        arrayOfInt[j] = ((byte)((m & 0xF) << 4 | n & 0xF));
      }
      k += 2;
      j++;
    }
    return arrayOfInt;
  }
}
