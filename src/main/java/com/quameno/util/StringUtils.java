package com.quameno.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class StringUtils {

	/** True for null or "". */
	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	/** True for null, "" or whitespace only. */
	public static boolean isBlank(String value) {
		return value == null || value.trim().length() == 0;
	}

	/**
	 * Reads the whole stream as UTF-8 text, line breaks kept, and closes it. A null stream gives "";
	 * a failed read throws.
	 */
	public static String toString(InputStream is) throws IOException {
		if (is == null) {
			return "";
		}
		byte[] data = FileUtils.getBinary(is);
		if (data == null) {
			throw new IOException("stream could not be read");
		}
		return new String(data, "UTF-8");
	}

	/**
	 * URL-encodes a request value. A null value gives ""; an empty or unknown encoding falls back
	 * to UTF-8.
	 */
	public static String UrlEncode(String value, String encoding) {
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, isEmpty(encoding) ? "UTF-8" : encoding);
		} catch (UnsupportedEncodingException e) {
			try {
				return URLEncoder.encode(value, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				return value;
			}
		}
	}
}
