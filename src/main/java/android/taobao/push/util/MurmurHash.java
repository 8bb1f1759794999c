/*
 * Mixes each 4-byte block into h, then folds in the 1 to 3 trailing bytes and finishes with
 * shift-xor-multiply steps; the result may be negative.
 */
package android.taobao.push.util;

/**
 * MurmurHash2, 32 bits, over bytes read four at a time in little-endian order.
 */
public class MurmurHash {
	public static int hash(byte[] data, int offset, int length, int seed) {
		final int m = 0x5bd1e995;
		final int r = 24;
		int h = seed ^ length;
		int len4 = length >> 2;
		for (int i = 0; i < len4; i++) {
			int i4 = offset + (i << 2);
			int k = (data[i4] & 0xff) | ((data[i4 + 1] & 0xff) << 8)
					| ((data[i4 + 2] & 0xff) << 16) | ((data[i4 + 3] & 0xff) << 24);
			k *= m;
			k ^= k >>> r;
			k *= m;
			h *= m;
			h ^= k;
		}
		int tail = offset + (len4 << 2);
		// The cases fall through, so a 3-byte tail mixes bytes 2, 1 and 0 before one multiply.
		switch (length & 3) {
		case 3:
			h ^= (data[tail + 2] & 0xff) << 16;
		case 2:
			h ^= (data[tail + 1] & 0xff) << 8;
		case 1:
			h ^= data[tail] & 0xff;
			h *= m;
		}
		h ^= h >>> 13;
		h *= m;
		h ^= h >>> 15;
		return h;
	}
}
