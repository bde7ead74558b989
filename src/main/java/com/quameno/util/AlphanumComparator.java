package com.quameno.util;

import java.util.Comparator;

/**
 * Natural order: runs of digits compare by their number, so "IMG_9" sorts before "IMG_10". Other
 * runs compare as text, and when all runs are equal the shorter string comes first.
 */
public class AlphanumComparator implements Comparator<String> {

	public int compare(String s1, String s2) {
		if (s1 == null || s2 == null) {
			return s1 == null ? (s2 == null ? 0 : -1) : 1;
		}
		int i1 = 0;
		int i2 = 0;
		while (i1 < s1.length() && i2 < s2.length()) {
			String chunk1 = chunk(s1, i1);
			String chunk2 = chunk(s2, i2);
			i1 += chunk1.length();
			i2 += chunk2.length();
			int result;
			if (Character.isDigit(chunk1.charAt(0)) && Character.isDigit(chunk2.charAt(0))) {
				String n1 = chunk1.replaceFirst("^0+(?=.)", "");
				String n2 = chunk2.replaceFirst("^0+(?=.)", "");
				result = n1.length() != n2.length() ? n1.length() - n2.length() : n1.compareTo(n2);
			} else {
				result = chunk1.compareTo(chunk2);
			}
			if (result != 0) {
				return result;
			}
		}
		return s1.length() - s2.length();
	}

	// The run of digits or of other characters that starts at the index.
	private static String chunk(String s, int start) {
		boolean digits = Character.isDigit(s.charAt(start));
		int end = start + 1;
		while (end < s.length() && Character.isDigit(s.charAt(end)) == digits) {
			end++;
		}
		return s.substring(start, end);
	}
}
