package com.belnelio.apps.myshelf.desktop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;

import org.junit.Test;

public class StringFileUtilsTest {

	@Test
	public void readersKeepSplitCharactersAndLateLines() throws Exception {
		// After the one-byte "a", each "é" takes two bytes in UTF-8, so a buffer boundary can fall
		// inside a character.
		String text = "a" + "\u00e9".repeat(1000);
		assertEquals(text, StringFileUtils.readSB(new ByteArrayInputStream(text.getBytes())));
		// the second part is not available yet when the first line is read, as on a network
		SequenceInputStream is = new SequenceInputStream(new ByteArrayInputStream("a\n".getBytes()), new ByteArrayInputStream("# note\nb\n".getBytes()));
		// The "# note" line is dropped, and "b", read only after the first stream ends, must still
		// be returned.
		assertArrayEquals(new String[] { "a", "b" }, StringFileUtils.readLinesFromIs(is));
	}
}
