/*
 * Walks the lines from last to first. A line matching a name in sCountriesDB becomes the country;
 * the first line found from the bottom with a four to six digit zip at its start or end gives zip
 * and city; every other non-blank line goes to rest, whose top line becomes the street.
 */
package com.quameno.util;

import com.quameno.bussinesslayer.Recipient;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a contact's formatted postal address into street, zip, city and country. Country lines
 * are recognised by the names in sCountriesDB.
 */
public class AddressParser {

	/**
	 * Empty until filled, and while empty no line is taken as a country.
	 */
	public static String[] sCountriesDB = new String[0];

	// "1010 Wien" or "Springfield 12345"
	private static final Pattern ZIP_FIRST = Pattern.compile("^\\s*(\\d{4,6})\\s+(.+)$");
	/**
	 * The lazy city and the separator class also take a comma, so "Springfield, 12345" gives city
	 * "Springfield" and zip "12345".
	 */
	private static final Pattern ZIP_LAST = Pattern.compile("^\\s*(.+?)[\\s,]+(\\d{4,6})\\s*$");

	public static boolean isValidAddress(String formattedAddress) {
		return formattedAddress != null && formattedAddress.trim().length() > 0;
	}

	public static Recipient parseData(String formattedAddress) {
		Recipient recipient = new Recipient();
		if (formattedAddress == null) {
			return recipient;
		}
		ArrayList<String> rest = new ArrayList<String>();
		String[] lines = formattedAddress.split("\n");
		for (int i = lines.length - 1; i >= 0; i--) {
			String line = lines[i].trim();
			if (line.length() == 0) {
				continue;
			}
			Matcher zipFirst = ZIP_FIRST.matcher(line);
			Matcher zipLast = ZIP_LAST.matcher(line);
			if (isCountry(line)) {
				recipient.setCountry(line);
			} else if (recipient.getZip() == null && zipFirst.matches()) {
				recipient.setZip(zipFirst.group(1));
				recipient.setCity(zipFirst.group(2).trim());
			} else if (recipient.getZip() == null && zipLast.matches()) {
				recipient.setCity(zipLast.group(1).trim());
				recipient.setZip(zipLast.group(2));
			} else {
				// Inserting at 0 keeps top-down order, so for "Main St 1\n1010 Wien" the street is
				// "Main St 1".
				rest.add(0, line);
			}
		}
		if (!rest.isEmpty()) {
			recipient.setStreet(rest.get(0));
		}
		return recipient;
	}

	private static boolean isCountry(String line) {
		for (String country : sCountriesDB) {
			if (country.equalsIgnoreCase(line)) {
				return true;
			}
		}
		return false;
	}
}
