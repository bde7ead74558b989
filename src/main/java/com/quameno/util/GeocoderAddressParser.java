/*
 * Turns a free-form address into a structured Address. It first geocodes the text to coordinates,
 * then reverse-geocodes the first hit. A null context falls back to BaseApp's context, and a null
 * locale to that context's configured locale. The result is null when either lookup finds nothing
 * or throws.
 */
package com.quameno.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.quameno.application.BaseApp;

import java.util.List;
import java.util.Locale;

public class GeocoderAddressParser {

	private Locale locale;
	private Context context;

	public GeocoderAddressParser(Context c, Locale l) {
		if (c != null) {
			context = c;
		} else {
			context = BaseApp.getContext();
		}

		if (l != null) {
			locale = l;			
		} else {
			locale = context.getResources().getConfiguration().locale; 
		}
	}

	public Address getStructuredAddress(String rawAddress) {
		Address structuredAddress = null;

		try {

			// get lat long
			Geocoder geocoder = new Geocoder(context, locale);
			// At most one match is requested. Network or service failures raise exceptions, which
			// the catch below logs before the method returns null.
			List<Address> results = geocoder.getFromLocationName(rawAddress, 1);
			if (results.size() > 0) {
				Address rawAddressFromFreeForm = results.get(0);
				// The reverse lookup at the match's coordinates supplies the structured fields
				// that a free-form lookup may leave empty.
				List<Address> results2 = geocoder.getFromLocation(rawAddressFromFreeForm.getLatitude(), rawAddressFromFreeForm.getLongitude(), 1);
				if (results2 != null && results2.size() > 0) {
					structuredAddress = results2.get(0);					
				} 
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return structuredAddress;
	}
}
