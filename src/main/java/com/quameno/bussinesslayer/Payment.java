package com.quameno.bussinesslayer;

import java.util.ArrayList;

/**
 * 
 * Contain the payment methods informations
 *
 */
public class Payment {
	/**
	 * The payment method type
	 */
	private String mType;

	/**
	 * The debit fields are strings, so leading zeros in account numbers and bank codes are kept
	 * exactly as entered.
	 */
	private String mDebitAccountOwner;
	private String mDebitAccountNumber;
	private String mDebitBankcode;
	private String mDebitBankname;
	private String mDebitBankCountry;

	/**
	 * The card fields are strings as well, so number, expiry and verification code are stored as
	 * entered, with no format or length check.
	 */
	private String mCreditcardCardowner;
	private String mCreditcardCardnumber;
	private String mCreditcardCardtype;
	private String mCreditcardValiduntil;
	private String mCreditcardCvn;

	private ArrayList<String> mPrepaidCardCode;
	
	/**
	 * These values are stored as given. Nothing here checks the email or URL format.
	 */
	private String mPaypalEmail;
	private String mPaypalToken;
	private String mPaypalReturnUrl;
	private String mPaypalCancelUrl;

	private String mAppleappstoreTransactionId;
	
	private ArrayList<String> mVouchers;
	
	/**
	 * @return the type
	 */
	public String getType() {
		// The type is free text, and nothing here ties it to which group of fields below is
		// filled. Fields from several payment methods can be set at the same time.
		return mType;
	}

	/**
	 * @param pType
	 *            the type to set
	 */
	public void setType(String pType) {
		mType = pType;
	}

	/**
	 * @return the debitAccountOwner
	 */
	public String getDebitAccountOwner() {
		return mDebitAccountOwner;
	}

	/**
	 * @param pDebitAccountOwner
	 *            the debitAccountOwner to set
	 */
	public void setDebitAccountOwner(String pDebitAccountOwner) {
		mDebitAccountOwner = pDebitAccountOwner;
	}

	/**
	 * @return the debitAccountNumber
	 */
	public String getDebitAccountNumber() {
		return mDebitAccountNumber;
	}

	/**
	 * @param pDebitAccountNumber
	 *            the debitAccountNumber to set
	 */
	public void setDebitAccountNumber(String pDebitAccountNumber) {
		mDebitAccountNumber = pDebitAccountNumber;
	}

	/**
	 * @return the debitBankcode
	 */
	public String getDebitBankcode() {
		return mDebitBankcode;
	}

	/**
	 * @param pDebitBankcode
	 *            the debitBankcode to set
	 */
	public void setDebitBankcode(String pDebitBankcode) {
		mDebitBankcode = pDebitBankcode;
	}

	/**
	 * @return the debitBankname
	 */
	public String getDebitBankname() {
		return mDebitBankname;
	}

	/**
	 * @param pDebitBankname
	 *            the debitBankname to set
	 */
	public void setDebitBankname(String pDebitBankname) {
		mDebitBankname = pDebitBankname;
	}

	/**
	 * @return the debitBankCountry
	 */
	public String getDebitBankCountry() {
		return mDebitBankCountry;
	}

	/**
	 * @param pDebitBankCountry
	 *            the debitBankCountry to set
	 */
	public void setDebitBankCountry(String pDebitBankCountry) {
		mDebitBankCountry = pDebitBankCountry;
	}

	/**
	 * @return the creditcardCardowner
	 */
	public String getCreditcardCardowner() {
		return mCreditcardCardowner;
	}

	/**
	 * @param pCreditcardCardowner
	 *            the creditcardCardowner to set
	 */
	public void setCreditcardCardowner(String pCreditcardCardowner) {
		mCreditcardCardowner = pCreditcardCardowner;
	}

	/**
	 * @return the creditcardCardnumber
	 */
	public String getCreditcardCardnumber() {
		return mCreditcardCardnumber;
	}

	/**
	 * @param pCreditcardCardnumber
	 *            the creditcardCardnumber to set
	 */
	public void setCreditcardCardnumber(String pCreditcardCardnumber) {
		mCreditcardCardnumber = pCreditcardCardnumber;
	}

	/**
	 * @return the creditcardCardtype
	 */
	public String getCreditcardCardtype() {
		return mCreditcardCardtype;
	}

	/**
	 * @param pCreditcardCardtype
	 *            the creditcardCardtype to set
	 */
	public void setCreditcardCardtype(String pCreditcardCardtype) {
		mCreditcardCardtype = pCreditcardCardtype;
	}

	/**
	 * @return the creditcardValiduntil
	 */
	public String getCreditcardValiduntil() {
		return mCreditcardValiduntil;
	}

	/**
	 * @param pCreditcardValiduntil
	 *            the creditcardValiduntil to set
	 */
	public void setCreditcardValiduntil(String pCreditcardValiduntil) {
		mCreditcardValiduntil = pCreditcardValiduntil;
	}

	/**
	 * @return the creditcardCvn
	 */
	public String getCreditcardCvn() {
		return mCreditcardCvn;
	}

	/**
	 * @param pCreditcardCvn
	 *            the creditcardCvn to set
	 */
	public void setCreditcardCvn(String pCreditcardCvn) {
		mCreditcardCvn = pCreditcardCvn;
	}

	/**
	 * @return the paypalEmail
	 */
	public String getPaypalEmail() {
		return mPaypalEmail;
	}

	/**
	 * @param pPaypalEmail
	 *            the paypalEmail to set
	 */
	public void setPaypalEmail(String pPaypalEmail) {
		mPaypalEmail = pPaypalEmail;
	}

	/**
	 * @return the paypalToken
	 */
	public String getPaypalToken() {
		return mPaypalToken;
	}

	/**
	 * @param pPaypalToken
	 *            the paypalToken to set
	 */
	public void setPaypalToken(String pPaypalToken) {
		mPaypalToken = pPaypalToken;
	}

	/**
	 * @return the paypalReturnUrl
	 */
	public String getPaypalReturnUrl() {
		return mPaypalReturnUrl;
	}

	/**
	 * @param pPaypalReturnUrl
	 *            the paypalReturnUrl to set
	 */
	public void setPaypalReturnUrl(String pPaypalReturnUrl) {
		mPaypalReturnUrl = pPaypalReturnUrl;
	}

	/**
	 * @return the paypalCancelUrl
	 */
	public String getPaypalCancelUrl() {
		return mPaypalCancelUrl;
	}

	/**
	 * @param pPaypalCancelUrl
	 *            the paypalCancelUrl to set
	 */
	public void setPaypalCancelUrl(String pPaypalCancelUrl) {
		mPaypalCancelUrl = pPaypalCancelUrl;
	}

	/**
	 * @return the appleappstoreTransactionId
	 */
	public String getAppleappstoreTransactionId() {
		return mAppleappstoreTransactionId;
	}

	/**
	 * @param pAppleappstoreTransactionId
	 *            the appleappstoreTransactionId to set
	 */
	public void setAppleappstoreTransactionId(String pAppleappstoreTransactionId) {
		mAppleappstoreTransactionId = pAppleappstoreTransactionId;
	}

	public ArrayList<String> getPrepaidCardCode() {
		// This returns the stored list itself, not a copy, so a caller that adds or removes codes
		// changes this payment. It is null until the setter is called.
		return mPrepaidCardCode;
	}

	public void setPrepaidCardCode(ArrayList<String> pPrepaidCardCode) {
		// The caller's list is kept by reference, so later changes to it show up here. Null is
		// accepted.
		mPrepaidCardCode = pPrepaidCardCode;
	}
	
	public ArrayList<String> getVouchers() {	
		// This also returns the stored list itself and is null until set, so callers must check
		// before iterating.
		return mVouchers;
	}
	
	public void setVouchers(ArrayList<String> pVouchers) {
		// The list is kept by reference, not copied.
		mVouchers = pVouchers;
	}
}
