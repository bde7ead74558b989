/*
 * Stores app settings and cached data in the default SharedPreferences of the wrapped Context,
 * looking that store up afresh on every call. Numbers are kept as text: setInt and setLong write
 * decimal strings, and getInt, getFloat and getLong parse them back, so each key must be written
 * and read through the matching pair. Product, category and config lists, plus one CountryValue,
 * are turned into JSON with Gson under fixed keys and read back with a TypeToken. Every writer
 * commits synchronously except clearOrderProduct, which uses apply.
 */
package com.quameno.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quameno.application.setting.CategorySetting;
import com.quameno.application.setting.CountryValue;
import com.quameno.application.setting.EcceItemViewProperty;
import com.quameno.bussinesslayer.Product;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class Pref {

	/**
	 * Only used to reach the default preferences; no store is cached, so every method sees the
	 * latest saved state.
	 */
	private Context context = null;

	public Pref(Context context) {
		super();
		this.context = context;
	}

	public String getString(String key, String defValue) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return preferences.getString(key, defValue);
	}

	/**
	 * Reads the value as a string and parses it, so a key saved with putInt would fail the
	 * getString cast, and a non-numeric string throws NumberFormatException. For example,
	 * setInt("n", 42) stores "42", which this returns as 42.
	 */
	private int getInt(String key, int defValue) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return Integer.parseInt(preferences.getString(key,Integer.toString(defValue)));
	}

	private float getFloat(String key, float defValue) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return Float.parseFloat(preferences.getString(key,Float.toString(defValue)));
	}

	private long getLong(String key, long defValue) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return Long.parseLong(preferences.getString(key,Long.toString(defValue)));
	}

	/**
	 * Each setter builds its own Editor and commits at once, so two calls are two separate disk
	 * writes rather than one batch.
	 */
	public void setString(String key, String value) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	private void setBoolean(String key, boolean defValue) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, defValue);
		editor.commit();
	}

	/**
	 * Stores the number as decimal text so that getInt can parse it back; the parameter holds the
	 * value to save despite its name.
	 */
	private void setInt(String key, int defValue) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key,Integer.toString(defValue));
		editor.commit();
	}

	private void setLong(String key, long defValue) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key,Long.toString(defValue));
		editor.commit();
	}

	private boolean getBoolean(String key, boolean defValue) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return preferences.getBoolean(key, defValue);
	}

	private String getStringValue(String key, String defValue) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return preferences.getString(key, defValue);
	}

	/**
	 * Wipes every key in the default preferences, not only the ones this class writes, including
	 * cached lists and the country value.
	 */
	public void clearPref() {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.clear();
		editor.commit();
	}

	public void setProductListData(ArrayList<Product> dataList) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();

		Gson gson = new Gson();
		// The whole list is stored as one JSON string, so each save replaces the earlier list
		// under this key.
		editor.putString("products_list", gson.toJson(dataList));
		editor.commit();
	}

	public ArrayList<Product> getProductListData() {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		Gson gson = new Gson();

		// With no saved key the default "" is parsed, which Gson turns into null, so callers must
		// handle a null list.
		ArrayList<Product> productList = gson.fromJson(preferences
				.getString("products_list", ""),
				new TypeToken<ArrayList<Product>>() {
				}.getType());
		return productList;
	}

	public void setCategoryListData(ArrayList<CategorySetting> dataList) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		// A null list removes the key, so a later getCategoryListData finds nothing saved and
		// returns null.
		if (dataList != null) {
			Gson gson = new Gson();
			editor.putString("category_list", gson.toJson(dataList));
		} else {
			editor.remove("category_list");
		}
		editor.commit();
	}

	public ArrayList<CategorySetting> getCategoryListData() {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		Gson gson = new Gson();

		ArrayList<CategorySetting> categoryList = gson.fromJson(preferences
				.getString("category_list", ""),
				new TypeToken<ArrayList<CategorySetting>>() {
				}.getType());
		return categoryList;
	}

	public void setCountryValueData(CountryValue dataList) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();

		Gson gson = new Gson();
		editor.putString("currentCountryValue", gson.toJson(dataList));
		editor.commit();
	}

	public CountryValue getCountryValueData() {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		Gson gson = new Gson();

		// Same pattern for a single object: a missing key gives null, not an empty CountryValue.
		CountryValue countryValue = gson.fromJson(preferences.getString(
				"currentCountryValue", ""),
				new TypeToken<CountryValue>() {
				}.getType());
		return countryValue;
	}

	public void setOrderedProductData(ArrayList<Product> dataList) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();

		Gson gson = new Gson();
		// Uses the key "product", apart from "products_list", so the ordered items and the full
		// product list are stored separately.
		editor.putString("product", gson.toJson(dataList));
		editor.commit();
	}

	public void clearOrderProduct() {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = preferences.edit();
		ed.remove("product");
		// apply returns before the write reaches disk, unlike the commit calls elsewhere, though
		// reads in this process see the removal at once.
		ed.apply();
	}

	public ArrayList<Product> getOrderedProduct() {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		Gson gson = new Gson();

		ArrayList<Product> orderProduct = gson.fromJson(
				preferences.getString("product", ""),
				new TypeToken<ArrayList<Product>>() {
				}.getType());
		return orderProduct;
	}

	public void setConfigLocalFileData(ArrayList<EcceItemViewProperty> dataList) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();

		Gson gson = new Gson();
		editor.putString("ConfigLocalFile", gson.toJson(dataList));
		editor.commit();
	}

	public ArrayList<EcceItemViewProperty> getConfigLocalFile() {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		Gson gson = new Gson();

		// Reads back what setConfigLocalFileData saved under "ConfigLocalFile", or null if nothing
		// has been saved yet.
		ArrayList<EcceItemViewProperty> configProperty = gson.fromJson(
				preferences.getString("ConfigLocalFile", ""),
				new TypeToken<ArrayList<EcceItemViewProperty>>() {
				}.getType());
		return configProperty;
	}
}
