/*
 * Holds the settings for one CountryValue entry as a plain bean: product and payment type lists,
 * language, config directory, account and customer strings, several URLs and boolean flags. Each
 * accessor reads or writes one field with no checks, and the list setters store the caller's list
 * itself. The boolean fields start false, and the String and list fields start null.
 */
package com.quameno.application.setting;

import java.util.ArrayList;

public class CountryValue {
	/**
	 * Null until set; the getter returns the stored list, not a copy, so edits through it change
	 * this object.
	 */
	private ArrayList<String> mSaveYourMemoriesProducts;
	private ArrayList<String> mPaymentTypes;
	private String mLanguage;
	private String mConfigDirectory;
	private String mKeyAccount;
	private String mCustomer;
	/**
	 * Reads a field declared further down, which starts false.
	 */
	public boolean isValidatePasswordAgainstPolicy() {
		return validatePasswordAgainstPolicy;
	}
	public void setValidatePasswordAgainstPolicy(
			boolean validatePasswordAgainstPolicy) {
		this.validatePasswordAgainstPolicy = validatePasswordAgainstPolicy;
	}
	public String getForgotPasswdURL() {
		return mForgotPasswdURL;
	}
	public void setForgotPasswdURL(String mForgotPasswdURL) {
		this.mForgotPasswdURL = mForgotPasswdURL;
	}
	public String getTermsURL() {
		return mTermsURL;
	}
	public void setTermsURL(String mTermsURL) {
		this.mTermsURL = mTermsURL;
	}
	public String getAdvertisingConsentDeclarationURL() {
		return mAdvertisingConsentDeclarationURL;
	}
	public void setAdvertisingConsentDeclarationURL(
			String mAdvertisingConsentDeclarationURL) {
		this.mAdvertisingConsentDeclarationURL = mAdvertisingConsentDeclarationURL;
	}
	/**
	 * Primitive boolean, so it reads false before any setter call.
	 */
	private boolean mFeedbackThumbsDialog;
	public boolean isFeedbackThumbsDialog() {
		return mFeedbackThumbsDialog;
	}
	public void setFeedbackThumbsDialog(boolean mFeedbackThumbsDialog) {
		this.mFeedbackThumbsDialog = mFeedbackThumbsDialog;
	}
	/**
	 * Like the other primitive flags here, it has no null state and defaults to false.
	 */
	private boolean mHideAmex;
	private boolean validatePasswordAgainstPolicy = false;
	
	private boolean mOfferTermsAtTop = false;
	
	private String mForgotPasswdURL;
	
	private String mTermsURL;
	
	private String mAdvertisingConsentDeclarationURL;
	
	public boolean isHideAmex() {
		return mHideAmex;
	}
	public void setHideAmex(boolean mHideAmex) {
		this.mHideAmex = mHideAmex;
	}
	public boolean isOfferTermsAtTop() {
		return mOfferTermsAtTop;
	}
	public void setOfferTermsAtTop(boolean mOfferTermsAtTop) {
		this.mOfferTermsAtTop = mOfferTermsAtTop;
	}
	
	public ArrayList<String> getSaveYourMemoriesProducts() {
		return mSaveYourMemoriesProducts;
	}
	public void setSaveYourMemoriesProducts(
			ArrayList<String> mSaveYourMemoriesProducts) {
		this.mSaveYourMemoriesProducts = mSaveYourMemoriesProducts;
	}
	
	public ArrayList<String> getPaymentTypes() {
		return mPaymentTypes;
	}
	public void setPaymentTypes(ArrayList<String> mPaymentTypes) {
		this.mPaymentTypes = mPaymentTypes;
	}
	public String getLanguage() {
		return mLanguage;
	}
	public void setLanguage(String mLanguage) {
		this.mLanguage = mLanguage;
	}
	public String getConfigDirectory() {
		return mConfigDirectory;
	}
	public void setConfigDirectory(String mConfigDirectory) {
		this.mConfigDirectory = mConfigDirectory;
	}
	public String getKeyAccount() {
		return mKeyAccount;
	}
	public void setKeyAccount(String mKeyAccount) {
		this.mKeyAccount = mKeyAccount;
	}
	public String getCustomer() {
		return mCustomer;
	}
	public void setCustomer(String mCustomer) {
		this.mCustomer = mCustomer;
	}
	
	/**
	 * Kept separately from the code held by Country; this class does not link the two.
	 */
	private String mCountryCode;
	
	public void setCountryCode(String mCountryCode) {
		this.mCountryCode = mCountryCode;
	}
	
	public String getCountryCode() {
		return mCountryCode;
	}
	/**
	 * Starts false until setCellularDataUsageDefault is called.
	 */
	private boolean mCellularDataUsageDefault;

	public boolean isCellularDataUsageDefault() {
		return mCellularDataUsageDefault;
	}
	public void setCellularDataUsageDefault(boolean mCellularDataUsageDefault) {
		this.mCellularDataUsageDefault = mCellularDataUsageDefault;
	}
	/**
	 * Despite its is prefix this field holds a String, so callers get text or null rather than a
	 * boolean.
	 */
	private String isDisplayPasswordPolicyButton;

	public String getIsDisplayPasswordPolicyButton() {
		return isDisplayPasswordPolicyButton;
	}
	public void setIsDisplayPasswordPolicyButton(
			String isDisplayPasswordPolicyButton) {
		this.isDisplayPasswordPolicyButton = isDisplayPasswordPolicyButton;
	}
	
}
