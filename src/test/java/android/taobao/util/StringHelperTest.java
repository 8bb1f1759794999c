package android.taobao.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringHelperTest {

	@Test
	public void pushTokenIsLowerHexMd5OfTheGbkBytes() {
		// MD5 of the GBK bytes; the UTF-8 bytes would give 28251344f0303f110929e0bae4d2bd03.
		assertEquals("ebef11822aaf0ae4e960c880640587d2", StringHelper.signgbk("中文abc"));
		// For ASCII text the GBK and UTF-8 bytes are the same, so this is the plain MD5 of "abc".
		assertEquals("900150983cd24fb0d6963f7d28e17f72", StringHelper.signgbk("abc"));
	}
}
