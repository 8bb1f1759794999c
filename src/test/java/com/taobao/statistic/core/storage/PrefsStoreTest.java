/*
 * Checks that PrefsStore writes preferences under a given folder, and that a fresh PrefsStore on
 * the same folder reads back each value with its type. The values include a string with characters
 * that need escaping in XML.
 */
package com.taobao.statistic.core.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrefsStoreTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void committedValuesComeBackFromTheXmlFileWithTheirTypes() throws Exception {
		String dir = folder.getRoot().getPath();
		Preferences.Editor editor = new PrefsStore(dir).getSharedPreferences("common", 0).edit();
		// The string holds <, & and quotes to exercise escaping. 1L << 40 does not fit an int, so
		// it comes back intact only if the long keeps its type.
		editor.putString("APP_STATUS", "a<b & \"c\"").putInt("CH_START", 2).putLong("ISYRunning", 1L << 40)
				.putFloat("f", 1.5f).putBoolean("b", true);
		assertTrue(editor.commit());

		Map<String, ?> read = new PrefsStore(dir).getSharedPreferences("common", 0).getAll();
		assertEquals("a<b & \"c\"", read.get("APP_STATUS"));
		assertEquals(2, read.get("CH_START"));
		assertEquals(1L << 40, read.get("ISYRunning"));
		assertEquals(1.5f, read.get("f"));
		assertEquals(true, read.get("b"));
		// Exactly the five committed keys come back.
		assertEquals(5, read.size());
	}
}
