/*
 * Holds one product variant: its internal name, its display name and its list of value strings,
 * set and read through plain accessors. The values setter keeps the caller's list itself, so
 * changes made to that list show through the getter.
 */
package com.quameno.view.makebasket.products;

import java.util.ArrayList;

public class ProductVariants {
	
	private String mVariantName;
	private String mVariantDisplayName;
	private ArrayList<String> mVariantValues;

	public String getVariantName() {
		return mVariantName;
	}

	public void setVariantName(String mVariantName) {
		this.mVariantName = mVariantName;
	}

	public String getDisplayVariantName() {
		return mVariantDisplayName;
	}

	public void setDisplayVariantName(String mVariantDisplayName) {
		this.mVariantDisplayName = mVariantDisplayName;
	}

	public ArrayList<String> getVariantValues() {
		return mVariantValues;
	}

	public void setVariantValues(ArrayList<String> mVariantValues) {
		this.mVariantValues = mVariantValues;
	}

	
}
