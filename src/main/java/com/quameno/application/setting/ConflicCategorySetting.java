/*
 * Holds one list of strings behind a getter and setter, storing and returning the caller's list
 * reference with no copy.
 */
package com.quameno.application.setting;

import java.util.ArrayList;

public class ConflicCategorySetting {

	private ArrayList<String> mConflicCategorySetting;

	public void setConflicCategorySetting(ArrayList<String> aConflicCategorySetting) {
		this.mConflicCategorySetting = aConflicCategorySetting;
	}
	
	public ArrayList<String> getConflicCategorySetting() {
		return this.mConflicCategorySetting;
	}
}
