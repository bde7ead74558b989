/*
 * Holds per-country settings as a plain bean: name, code, currency, formatting strings, links,
 * review thresholds, product ids and a list of CountryValue entries. Each accessor reads or writes
 * a single field with no validation, and list setters keep the caller's reference. Defaults set
 * here are 100 for mUnitCurrentcy, 0 for both review thresholds, false for the product detail flag
 * and -1 for the default send-via product id; all other fields start null.
 */
package com.quameno.application.setting;

import java.util.ArrayList;

public class Country {
	private String mName;
	private String mCode;
	private String mCurrency;
	private String mDateFormat;
	/**
	 * Stored as a String; this class does not parse it into a number.
	 */
	private String mDecimalPlace;
	/**
	 * The three link fields these accessors use are declared further down, which Java allows
	 * inside a class body.
	 */
	public String getGooglePlayClassicAppLinkPhone() {
		return mGooglePlayClassicAppLinkPhone;		
	}
	public void setGooglePlayClassicAppLinkPhone(
			String mGooglePlayClassicAppLinkPhone) {
		this.mGooglePlayClassicAppLinkPhone = mGooglePlayClassicAppLinkPhone;
	}
	public String getGooglePlayClassicAppLinkTablet() {
		return mGooglePlayClassicAppLinkTablet;
	}
	public void setGooglePlayClassicAppLinkTablet(
			String mGooglePlayClassicAppLinkTablet) {
		this.mGooglePlayClassicAppLinkTablet = mGooglePlayClassicAppLinkTablet;
	}
	public String getGooglePlayReviewLink() {
		return mGooglePlayReviewLink;
	}
	public void setGooglePlayReviewLink(String mGooglePlayReviewLink) {
		this.mGooglePlayReviewLink = mGooglePlayReviewLink;
	}
	private String mGooglePlayClassicAppLinkPhone;
	private String mGooglePlayClassicAppLinkTablet;
	private String mGooglePlayReviewLink;
	public int getOrdersBeforeReview() {
		return mOrdersBeforeReview;
	}
	public void setOrdersBeforeReview(int mOrdersBeforeReview) {
		this.mOrdersBeforeReview = mOrdersBeforeReview;
	}
	/**
	 * Both thresholds start at 0, and their setters accept any int, including negatives.
	 */
	private int mOrdersBeforeReview = 0;
	private int mMinRatingBeforeReview = 0;
	public int getMinRatingBeforeReview() {
		return mMinRatingBeforeReview;
	}
	public void setMinRatingBeforeReview(int mMinRatingBeforeReview) {
		this.mMinRatingBeforeReview = mMinRatingBeforeReview;
	}
	private int mUnitCurrentcy = 100;
	public String getDateFormat() {
		return mDateFormat;
	}
	public void setDateFormat(String aDateFormat){
		mDateFormat = aDateFormat;
	}
	public String getDecimalPlace() {
		return mDecimalPlace;
	}
	public void setDecimalPlace(String aDecimalPlace) {
		mDecimalPlace = aDecimalPlace;
	}
	/**
	 * Null until setValues is called; getValues returns the same list object, so changes made
	 * through it affect this Country.
	 */
	private ArrayList<CountryValue> mValues;
	private String mPriceFormat;
	private String mProductInfoUrl;
	private String mAllowedProductInfoUrl;
	/**
	 * Null until set, like the other lists; the getter hands back the stored list itself.
	 */
	private ArrayList<Integer> sendViaProductIds;
	public String getName() {
		return mName;
	}
	public int getUnitCurrentcy() {
		return mUnitCurrentcy;
	}
	public void setUnitCurrentcy(int mUnitCurrentcy) {
		this.mUnitCurrentcy = mUnitCurrentcy;
	}
	public void setName(String mName) {
		this.mName = mName;
	}
	public String getCode() {
		return mCode;
	}
	public void setCode(String mCode) {
		this.mCode = mCode;
	}
	public String getCurrency() {
		return mCurrency;
	}
	public void setCurrency(String mCurrency) {
		this.mCurrency = mCurrency;
	}
	public ArrayList<CountryValue> getValues() {
		return mValues;
	}
	public void setValues(ArrayList<CountryValue> mValues) {
		this.mValues = mValues;
	}
	public String getPriceFormat() {
		return mPriceFormat;
	}
	public void setPriceFormat(String mPriceFormat) {
		this.mPriceFormat = mPriceFormat;
	}
	public String getProductInfoUrl() {
		return mProductInfoUrl;
	}
	public void setProductInfoUrl(String mProductInfoUrl) {
		this.mProductInfoUrl = mProductInfoUrl;
	}
	public String getAllowedProductInfoUrl() {
		return mAllowedProductInfoUrl;
	}
	public void setAllowedProductInfoUrl(String mAllowedProductInfoUrl) {
		this.mAllowedProductInfoUrl = mAllowedProductInfoUrl;
	}
	public ArrayList<Integer> getSendViaProductIds() {
		return sendViaProductIds;
	}
	public void setSendViaProductIds(ArrayList<Integer> sendViaProductIds) {
		this.sendViaProductIds = sendViaProductIds;
	}
	
    // flag to show Product detail ( before layout selection ) by default
    
    private boolean mProductDetailBeforeLayoutSelection = false;

	public boolean isProductDetailBeforeLayoutSelection() {
		return mProductDetailBeforeLayoutSelection;
	}

	/**
	 * The parameter shares the field's name, so the this prefix is what makes the assignment reach
	 * the field.
	 */
	public void setProductDetailBeforeLayoutSelection(boolean mProductDetailBeforeLayoutSelection) {
		this.mProductDetailBeforeLayoutSelection = mProductDetailBeforeLayoutSelection;
	}
	
	// Send Via default product id
	private Integer sendViaDefaultProductId = -1;
	/**
	 * Returns an Integer object, and the setter accepts null, so unboxing the result would throw
	 * NullPointerException if null was stored.
	 */
	public Integer getSendViaDefaultProductId() {
		return sendViaDefaultProductId;
	}

	public void setSendViaDefaultProductId(Integer sendViaDefaultProductId) {
		this.sendViaDefaultProductId = sendViaDefaultProductId;
	}
}
