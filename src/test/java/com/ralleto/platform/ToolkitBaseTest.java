/*
 * Checks that readUntil and readContent return the whole input however it arrives across reads. It
 * also checks that getValue and getStartLocation treat a keyword as present only when its line
 * ends in CRLF.
 */
package com.ralleto.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;

import org.junit.Test;

public class ToolkitBaseTest {

	/**
	 * A reader that waits for bytes that never come would hang, and the timeout turns that into a
	 * failure.
	 */
	@Test(timeout = 5000)
	public void streamsAreReadWholeWhateverTheyDeliverAtATime() throws Exception {
		byte[] line = { 'a', (byte) 0xFF, 'b', '\r', '\n' };
		// Byte 0xFF comes back as the char U+00FF, so each byte maps to one char.
		assertEquals("a\u00ffb\r\n", ToolkitBase.readUntil("\r\n", new ByteArrayInputStream(line)));

		// A network stream hands out a few bytes a read, fewer than it reports available.
		InputStream pieces = new ByteArrayInputStream("abcdef".getBytes()) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 2));
			}
		};
		assertArrayEquals("abcdef".getBytes(), ToolkitBase.readContent(6, pieces, null));
		// Between its parts this stream reports nothing available.
		InputStream parts = new SequenceInputStream(new ByteArrayInputStream("abc".getBytes()),
				new ByteArrayInputStream("def".getBytes()));
		assertArrayEquals("abcdef".getBytes(), ToolkitBase.readContent(6, parts, null));
	}

	@Test
	public void aKeywordWithoutALineEndHasNoValueAndNoLocation() {
		String header = "Content-Length: 4\r\n\r\nbody";
		assertEquals("4", ToolkitBase.getValue(0, "Content-Length", header));
		// The start location is the first byte after the blank line that ends the header.
		assertEquals(header.indexOf("body"), ToolkitBase.getStartLocation(0, "Content-Length", header));

		assertEquals("", ToolkitBase.getValue(0, "Content-Length", "Content-Length: 4"));
		assertEquals(-1, ToolkitBase.getStartLocation(0, "Content-Length", "Content-Length: 4"));
	}
}
