/*
 * Static helpers for reading text up to a token from a stream, reading a fixed-size body, and
 * extracting "key value\r\n" fields and offsets from that text, plus a random GUID-shaped string.
 */
package com.ralleto.platform;

import java.io.IOException;
import java.io.InputStream;
import java.util.Formatter;
import java.util.Random;

public class ToolkitBase {

	public static String generateGUID() {
		Random r = new Random();
		Formatter fmt = new Formatter();
		int ran1 = r.nextInt(100000000);
		// the same value fills the three middle groups
		int ran2 = r.nextInt(10000);
		// Zero-padded to twelve digits, so the last group always has twelve characters.
		long ran5 = Math.abs(r.nextInt());

		fmt.format("%08d-%04d-%04d-%04d-%012d", ran1, ran2, ran2, ran2, ran5);

		String guid = fmt.toString();

		fmt.close();
		return guid;
	}

	public static String[] splitBySpace(String kw) {
		return kw.split("\\p{Space}");
	}

	/**
	 * Returns the text read so far, including the token, or null after 51 ends of stream without a
	 * match.
	 */
	public static final String readUntil(String token, InputStream input) throws IOException {
		StringBuffer sb = new StringBuffer(65536);
		int tryTime = 0;

		while (true) {
			int fromIndex = 0;
			int b;
			while ((b = input.read()) != -1) {
				sb.append((char) b);
				if (sb.length() < token.length())
					continue;
				// With a 4-char token, the first check runs at 4 chars from index 0, the next at 5
				// chars from index 1, so each search covers only the newest window.
				if (sb.indexOf(token, fromIndex++) != -1)
					return sb.toString();
			}

			// On end of stream, the partial text is discarded and reading restarts with fromIndex
			// reset.
			sb.setLength(0);

			if (++tryTime > 50)
				return null;
		}
	}

	public static byte[] readContent(int contentSize, InputStream input, byte[] requestBuffer) throws IOException, InterruptedException {
		if (contentSize <= 0) {
			return null;
		}

		int bytesRead = 0;

		if (requestBuffer == null) {
			requestBuffer = new byte[contentSize];
		}

		while (bytesRead < contentSize) {
			int avail = input.available();
			// With 100 bytes left, 30 available reads 30; with 0 available it asks for all 100 and
			// may block.
			int len = avail > 0 && contentSize - bytesRead >= avail ? avail : contentSize - bytesRead;

			int i = input.read(requestBuffer, bytesRead, len);
			if (i == -1) {
				// Ending early leaves the rest of the buffer unfilled.
				break;
			}
			bytesRead += i;
		}

		return requestBuffer;
	}

	/**
	 * For "Len: 42\r\n" and kw "Len" this gives "42"; "-1" means kw is absent, and "" means there
	 * is no space or CRLF after it.
	 */
	public static String getValue(int fromIndex, String kw, String src) {
		int temp = src.indexOf(kw, fromIndex);
		String s_Return = "-1";
		if (temp != -1) {
			int s1 = src.indexOf(" ", temp) + 1;
			int s2 = src.indexOf("\r\n", s1);
			if (s1 > 0 && s2 > 0) {
				s_Return = src.substring(s1, s2);
			} else {
				s_Return = "";
			}
		}
		return s_Return;
	}

	public static int getStartLocation(int fromIndex, String kw, String src) {
		int temp = src.indexOf(kw, fromIndex);
		int s_Return = -1;
		if (temp != -1) {
			int s1 = src.indexOf(" ", temp) + 1;
			// The +4 skips "\r\n\r\n", so for "Len: 5\r\n\r\nbody" this gives 10, the start of
			// "body".
			int s2 = src.indexOf("\r\n", s1) + 4;
			if (s1 > 0 && s2 > 3) {
				s_Return = s2;
			}
		}

		return s_Return;
	}

	protected static double atan2(float y, float x) {
		return Math.atan2(y, x);
	}

	public static int countKeyword(String src, String key) {
		return 0;
	}

}
