/*
 * Checks, with no document open, that query actions write their answers into doAction's result
 * bundle and that the enable settings set the reader's flags; every action is made directly on the
 * reader.
 */
package com.Zalratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.Zalratec.example.ExampleHostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CapabilityQueriesTest {
	@Test
	public void queriesAnswerInTheResultBundleAndSettingsSetTheTapFlags() {
		// Built without an intent, so there is no "path" and no document is opened.
		PDFReader reader = Robolectric.buildActivity(ExampleHostActivity.class).setup().get().reader;
		Bundle info = new Bundle();
		// One bundle collects the answers of both 10000 and 10001.
		reader.doAction(10000, null, info);
		reader.doAction(10001, null, info);
		assertEquals("11.6.1.1", info.getString("version"));
		assertEquals("PDFReader", info.getString("name"));

		// Each pair is an action code and the result key that must read true.
		String[][] flags = {{"11001", "support_annotation"}, {"11007", "support_ink"}, {"11008", "support_signature"},
				{"11009", "support_freetext"}, {"11030", "support_scrollBar"}, {"11032", "support_strikeout"},
				{"11033", "support_underline"}, {"11035", "support_arrow"}, {"11043", "support_watermark"},
				{"11045", "support_insert_image"}, {"11046", "support_stamp"}, {"311", "findSupport"},
				{"312", "encryptEnabled"}, {"332", "can_page2bmp"}, {"10030", "support"}};
		for (String[] flag : flags) {
			Bundle result = new Bundle();
			reader.doAction(Integer.parseInt(flag[0]), null, result);
			assertTrue(flag[0], result.getBoolean(flag[1]));
		}
		Bundle scale = new Bundle();
		reader.doAction(1, null, scale);
		assertTrue(scale.getBoolean("scale"));

		Bundle mode = new Bundle();
		// 11000 writes its answer into the first bundle, not the result; -1 is the value
		// AnnotationEditingTest uses to leave drawing mode.
		reader.doAction(11000, mode, null);
		assertEquals(-1, mode.getInt("AnnotationMode"));

		Bundle defaults = new Bundle();
		reader.doAction(11034, null, defaults);
		assertTrue(defaults.getBoolean("support_set_color"));

		Bundle enable = new Bundle();
		enable.putBoolean("enable", true);
		// 10024 sets textSelectEnabled and 11031 annotationEnabled, both from the "enable" key.
		reader.doAction(10024, enable, null);
		reader.doAction(11031, enable, null);
		assertTrue(reader.textSelectEnabled);
		assertTrue(reader.annotationEnabled);
	}
}
