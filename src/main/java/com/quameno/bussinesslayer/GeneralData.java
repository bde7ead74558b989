package com.quameno.bussinesslayer;

/**
 * This class only holds configuration values. Setters store strings as given, with no parsing or
 * checks, so callers must interpret every format themselves.
 */
public class GeneralData {

	/**
	 * Holds the general configuration data
	 */
	
	/**
	 * Mobile Client name
	 */
	private String mClient;

	/**
	 * The Mobile Client version
	 */
	private String mClientVersion;

	/**
	 * The Installed Client version
	 */
	private String mInstalledClientVersion;

	/**
	 * The key account name
	 */
	private String mKeyAccount;

	/**
	 * The customer name
	 */
	private String mCustomer;

	/**
	 * The language code
	 */
	private String mLanguage;

	/**
	 * The country code
	 */
	private String mCountry;

	/**
	 * The currency code
	 */
	private String mCurrency;
	
	/**
	 * The currency unit
	 */
	private int mUnitCurrency;
	
	/**
	 * The config folder
	 */
	private String mConfigFolder;
	
	/**
	 * The full name of the country
	 */
	private String mCountryName;

	/**
	 * The decimal place
	 */
	private String decimalPlace;
	
	private String mDateFormat;

	private String price_format;
	
	/**
	 * Encoding is the only field with a default. Every other field stays null, or zero for the
	 * currency unit, until it is set.
	 */
	private String mEncoding = "UTF-8";

	public String getEncoding() {
		return mEncoding;
	}


	/**
	 * The parameter shadows the field, so the this. prefix is required. Without it the parameter
	 * would be assigned to itself and the field would never change.
	 */
	public void setEncoding(String mEncoding) {
		this.mEncoding = mEncoding;
	}


	/**
	 * @return the client
	 */
	public String getClient() {
		return mClient;
	}

	/**
	 * @param pClient
	 *            the client to set
	 */
	public void setClient(String pClient) {
		mClient = pClient;
	}

	/**
	 * @return the clientVersion
	 */
	public String getClientVersion() {
		return mClientVersion;
	}

	/**
	 * @param pClientVersion
	 *            the clientVersion to set
	 */
	public void setClientVersion(String pClientVersion) {
		mClientVersion = pClientVersion;
	}

	/**
	 * @return the client version installed
	 */
	public String getInstalledClientVersion() {
		// This is kept apart from the client version, and nothing here compares the two.
		return mInstalledClientVersion;
	}

	/**
	 * @param pInstalledClientVersion
	 *            set the installed client version
	 */
	public void setInstalledClientVersion(String pInstalledClientVersion) {
		mInstalledClientVersion = pInstalledClientVersion;
	}

	/**
	 * @return the keyAccount
	 */
	public String getKeyAccount() {
		return mKeyAccount;
	}

	/**
	 * @param pKeyAccount
	 *            the keyAccount to set
	 */
	public void setKeyAccount(String pKeyAccount) {
		mKeyAccount = pKeyAccount;
	}

	/**
	 * @return the customer
	 */
	public String getCustomer() {
		return mCustomer;
	}

	/**
	 * @param pCustomer
	 *            the customer to set
	 */
	public void setCustomer(String pCustomer) {
		mCustomer = pCustomer;
	}

	/**
	 * @return the language
	 */
	public String getLanguage() {
		return mLanguage;
	}

	/**
	 * @param pLanguage
	 *            the language to set
	 */
	public void setLanguage(String pLanguage) {
		mLanguage = pLanguage;
	}

	/**
	 * @return the country
	 */
	public String getCountry() {
		return mCountry;
	}

	/**
	 * @param pCountry
	 *            the country to set
	 */
	public void setCountry(String pCountry) {
		mCountry = pCountry;
	}

	/**
	 * @return the currency
	 */
	public String getCurrency() {
		return mCurrency;
	}

	/**
	 * @param pCurrency
	 *            the currency to set
	 */
	public void setCurrency(String pCurrency) {
		mCurrency = pCurrency;
	}
	
	public int getUnitCurrency() {
		return mUnitCurrency;
	}

	/**
	 * Here too the parameter shadows the field, so the this. prefix must stay.
	 */
	public void setUnitCurrency(int mUnitCurrency) {
		this.mUnitCurrency = mUnitCurrency;
	}

	/**
	 * @return the configFolder
	 */
	public String getConfigFolder() {
		return mConfigFolder;
	}

	/**
	 * @param pConfigFolder the configFolder to set
	 */
	public void setConfigFolder(String pConfigFolder) {
		mConfigFolder = pConfigFolder;
	}

	/**
	 * @return the countryName
	 */
	public String getCountryName() {
		return mCountryName;
	}

	/**
	 * @param pCountryName the countryName to set
	 */
	public void setCountryName(String pCountryName) {
		mCountryName = pCountryName;
	}
	

	/**
	 * The decimal place is held as a string, not a number, so callers must parse it before doing
	 * arithmetic.
	 */
	public String getDecimalPlace() {
		return decimalPlace;
	}


	public void setDecimalPlace(String decimalPlace) {
		this.decimalPlace = decimalPlace;
	}


	public String getDateFormat() {
		return mDateFormat;
	}

	/**
	 * The parameter shadows the field, so the this. prefix must stay here as well.
	 */
	public void setDateFormat(String mDateFormat) {
		this.mDateFormat = mDateFormat;
	}


	public String getPrice_format() {
		return price_format;
	}


	/**
	 * The format string is stored unchecked, so an invalid pattern only fails where it is applied.
	 */
	public void setPrice_format(String price_format) {
		this.price_format = price_format;
	}
	



}
