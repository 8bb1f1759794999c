/*
 * Holds one rule parsed from a '|'-separated spec: hex range bytes, expected value, hex field
 * codes, then tag and description. Until parse runs after the String constructor, every field
 * keeps a default that makes all three rules pass.
 */
package com.taobao.security;

public final class RuleData
{
  int minValue = -1;

  int maxValue = -1;

  int[] codes = null;

  String expected = null;

  String tag = null;

  String description = null;

  String raw = null;

  public RuleData(String paramString)
  {
    this.raw = paramString;
    this.minValue = -1;
    this.maxValue = -1;
  }

  public RuleData()
  {
  }

  public final void parse() {
    if (this.raw == null) return;
    String[] arrayOfString;
    // Specs with fewer than five parts change nothing. Example: "0105|ABC|FF|t|d" gives range
    // 1000..5000, expected "ABC" and codes {-1}.
    if ((arrayOfString = this.raw.split("\\|")).length < 5) return;
    int[] arrayOfInt;
    if (((arrayOfInt = HexUtil.parseHex(arrayOfString[0])) != null) && (arrayOfInt.length >= 2))
    {
      this.minValue = (arrayOfInt[0] * 1000);

      this.maxValue = (arrayOfInt[1] * 1000);
    }
    this.expected = arrayOfString[1];
    this.codes = HexUtil.parseHex(arrayOfString[2]);
    this.tag = arrayOfString[3];
    this.description = arrayOfString[4];
  }
}
