/*
 * Holds one user's account, login and shipping-address data, filled by parsing a server response
 * made of newline-separated key=value lines. parseResponseString walks every line and stores each
 * known key in its field. getErrFromResponseString only checks the second line for an error entry.
 * Both methods first reset mErrCode and mErrText and then set them, so callers read the outcome
 * through getErrCode and getErrText after the call. clearData returns every field to an empty
 * state, copy duplicates the object field by field, and toString dumps all fields one per line.
 */
package com.quameno.bussinesslayer;

import android.content.Context;

import com.quameno.util.Utils;

public class User
{
	/**
	 * Status of the last parse: 0 when no error was found, 1 when the response was too short,
	 * carried an error entry or threw.
	 */
	private int mErrCode = 0;
	private String mErrText = "";
	private String mLogin = null;
	private String mPassword = null;
	private String mPassword2 = null;
	private String mMnemonic = null;
	private String mPassQuestion = null;
	private String mPassAnswer = null;
	private String mValidUntil = null;
	private String mKeyAccount = null;
	/**
	 * Filled from the ER_UserID key; mExternalUserID2 below comes from ER_ReceivedUserID.
	 */
	private String mExternalUserID1 = null;
	private String mExternalUserID2 = null;
	private String mTitle = null;
	private String mFirstName = "";
	private String mLastName = "";
	private String mStreet = "";
	private String mCompany1 = "";
	/**
	 * Filled from the Ecom_ShipTo_Postal_Street_Company2 key and handled alongside mCompany1 in
	 * clearData, toString and copy.
	 */
	private String Company2 = "";
	private String mPoBox = null;
	private String mCity = "";
	private String mPostalCode = "";
	private String mSuburb = null;
	private String mStateprov = null;
	private String mCountry = null;
	private String mPhone = null;
	private String mMobile = null;
	private String mFax = null;
	private String mEmail = null;
	private String mBirthday = "";
	// -1 = unknown, 0 = no, 1 = yes
	private int mNewsletter = -1;
	/**
	 * Uses the same -1/0/1 encoding as mNewsletter, as do the two consent fields below it.
	 */
	private int mPrivacyPolicyAgreed = -1;
	private int mThirdPartyTransferAgreed = -1;
	private int mTermsAgreed = -1;
	
	
	public String getBirthday() {
		return mBirthday;
	}
	public void setBirthday(String birthday) {
		this.mBirthday = birthday;
	}
	public String getCompany1() {
		return mCompany1;
	}
	public void setCompany1(String company1) {
		this.mCompany1 = company1;
	}
	public String getCountry() {
		return mCountry;
	}
	public void setCountry(String country) {
		this.mCountry = country;
	}
	public String getStateprov() {
		return mStateprov;
	}
	public void setStateprov(String stateprov) {
		this.mStateprov = stateprov;
	}
	public String getEmail() {
		return mEmail;
	}
	public void setEmail(String email) {
		this.mEmail = email;
	}
	public String getFirstName() {
		return mFirstName;
	}
	public void setFirstName(String firstName) {
		this.mFirstName = firstName;
	}
	public String getLastName() {
		return mLastName;
	}
	public void setLastName(String lastName) {
		this.mLastName = lastName;
	}
	public String getMnemonic() {
		return mMnemonic;
	}
	public void setMnemonic(String mnemonic) {
		this.mMnemonic = mnemonic;
	}
	public String getLogin() {
		return mLogin;
	}
	public void setLogin(String login) {
		this.mLogin = login;
	}
	public String getPassword() {
		return mPassword;
	}
	public void setPassword(String password) {
		this.mPassword = password;
	}
	public String getPhone() {
		return mPhone;
	}
	public void setPhone(String phone) {
		this.mPhone = phone;
	}
	public String getStreet() {
		return mStreet;
	}
	public void setStreet(String street) {
		this.mStreet = street;
	}
	public String getTitle() {
		return mTitle;
	}
	public void setTitle(String title) {
		this.mTitle = title;
	}
	public String getPostalCode() {
		return mPostalCode;
	}
	public void setPostalCode(String postalCode) {
		this.mPostalCode = postalCode;
	}
	public String getCity() {
		return mCity;
	}
	public void setCity(String city) {
		this.mCity = city;
	}
	public String getMobile() {
		return mMobile;
	}
	public void setMobile(String mobile) {
		this.mMobile = mobile;
	}
	public String getPassword2() {
		return mPassword2;
	}
	public void setPassword2(String password2) {
		this.mPassword2 = password2;
	}
	public String getKeyAccount() {
		return mKeyAccount;
	}
	public void setKeyAccount(String keyAccount) {
		this.mKeyAccount = keyAccount;
	}
	public String getPassQuestion() {
		return mPassQuestion;
	}
	public void setPassQuestion(String passQuestion) {
		this.mPassQuestion = passQuestion;
	}
	public String getPassAnswer() {
		return mPassAnswer;
	}
	public void setPassAnswer(String passAnswer) {
		this.mPassAnswer = passAnswer;
	}
	public String getValidUntil() {
		return mValidUntil;
	}
	public void setValidUntil(String validUntil) {
		this.mValidUntil = validUntil;
	}
	public String getExternalUserID1() {
		return mExternalUserID1;
	}
	public void setExternalUserID1(String externalUserID1) {
		this.mExternalUserID1 = externalUserID1;
	}
	public String getExternalUserID2() {
		return mExternalUserID2;
	}
	public void setExternalUserID2(String externalUserID2) {
		this.mExternalUserID2 = externalUserID2;
	}
	public String getCompany2() {
		return Company2;
	}
	public void setCompany2(String company2) {
		Company2 = company2;
	}
	public String getPoBox() {
		return mPoBox;
	}
	public void setPoBox(String poBox) {
		this.mPoBox = poBox;
	}
	public String getSuburb() {
		return mSuburb;
	}
	public void setSuburb(String suburb) {
		this.mSuburb = suburb;
	}
	public String getFax() {
		return mFax;
	}
	public void setFax(String fax) {
		this.mFax = fax;
	}
	public int getErrCode() {
		return mErrCode;
	}
	public void setErrCode(int errCode) {
		this.mErrCode = errCode;
	}
	public String getErrText() {
		return mErrText;
	}
	public void setErrText(String errText) {
		this.mErrText = errText;
	}
	
	public int getNewsletter() {
		return mNewsletter;
	}
	public void setNewsletter(int newsletter) {
		this.mNewsletter = newsletter;
	}
	public int getPrivacyPolicyAgreed() {
		return mPrivacyPolicyAgreed;
	}
	public void setPrivacyPolicyAgreed(int privacyPolicyAgreed) {
		this.mPrivacyPolicyAgreed = privacyPolicyAgreed;
	}
	public int getThirdPartyTransferAgreed() {
		return mThirdPartyTransferAgreed;
	}
	public void setThirdPartyTransferAgreed(int thirdPartyTransferAgreed) {
		this.mThirdPartyTransferAgreed = thirdPartyTransferAgreed;
	}
	public int getTermsAgreed() {
		return mTermsAgreed;
	}
	public void setTermsAgreed(int termsAgreed) {
		this.mTermsAgreed = termsAgreed;
	}
	
	/**
	 * Checks a response for a server error without reading any user fields, so nothing other than
	 * mErrCode and mErrText changes. The context is only passed through to Utils when looking up
	 * the message text.
	 */
	public void getErrFromResponseString(String responseString, Context context)
	{
		try
		{
			// Reset first, so a response without an error entry leaves the object reporting
			// success rather than an earlier failure.
			mErrCode = 0;
			mErrText = "";
			
			String[] lines = responseString.split("\n");
			// A response needs at least two lines because only the second line is inspected; a
			// single-line response counts as an error.
			if(lines == null || lines.length < 2)
			{
				mErrCode = 1;
				mErrText = "error";
				return;				
			}
			
			// Only the text between the first and second '=' becomes s[1]. Unlike
			// parseResponseString, the value is not rejoined here.
			String[] s = lines[1].split("=");
			if(s[0].equals("ER_Errorstring"))
			{
				// An ER_Errorstring key with no value leaves mErrCode at 0, so it is treated as
				// success.
				if(s.length > 1)
				{
					mErrCode = 1;
					String[] keyErrorMsgFromServer = null;
					
					// If the key lookup throws, a one-element array holding an empty string is
					// passed on instead, so the message lookup below still runs.
					try
					{
						keyErrorMsgFromServer = Utils.getKeyErrorMsgFromServer(s[1]);	
					}
					catch(Exception e)
					{
						keyErrorMsgFromServer = new String[]{""};
					}
					
					String msg = Utils.getErrorMsgFromServer(keyErrorMsgFromServer, s[1], context);
					// Falls back to the raw server text when Utils yields no message, so mErrText
					// is non-empty whenever s[1] is.
					if(msg == null || msg.equals(""))mErrText = s[1];
					else mErrText = msg;
				}
			}
		}
		catch(Exception e)
		{
			// Any exception, including a null responseString, is reported as error 1.
			// Exception.getMessage can return null, so mErrText may end up null here.
			mErrCode = 1;
			mErrText = e.getMessage();
		}
	}
	
	// Rejoins the value part of a "key=value" line whose value itself contains '='
	private String getResponseValue(String[] strs)
	{
		// The result is empty when the line held no value after the key.
		String value = ""; 
		
		if(strs.length < 2) return value;
		
		value = strs[1];
		// Rebuilds the value from the split parts. For "ER_Login=a==b" the split gives
		// ["ER_Login","a","","b"], and joining from index 1 with '=' gives back "a==b".
		for(int i = 2; i < strs.length; i++)
		{
			value = value + "=" + strs[i];
		}
		
		return value;
	}
	
	/**
	 * Fills the fields from a full response. Each line is split on '=' and its first part is
	 * matched against the known keys. Lines with unknown keys are ignored. Fields whose key is
	 * absent keep their previous values, so clearData should be called first when the object is
	 * reused.
	 */
	public void parseResponseString(String responseString)
	{
		try
		{
			mErrCode = 0;
			mErrText = "";
			
			// Like getErrFromResponseString, this treats fewer than two lines as an error before
			// any field is touched.
			String[] lines = responseString.split("\n");
			if(lines == null || lines.length < 2)
			{
				mErrCode = 1;
				mErrText = "error";
				return;				
			}
			
			// Lines are handled in order, so if a key repeats, the later value overwrites the
			// earlier one.
			for(String line: lines)
			{
				String[] s = line.split("=");
				
				// An error entry stops parsing at once. Fields from lines before it are already
				// stored, and lines after it are skipped.
				if(s[0].equals("ER_Errorstring"))
				{
					if(s.length > 1)
					{
						mErrCode = 1;
						mErrText = getResponseValue(s);
						return;
					}
				}			
				else if(s[0].equals("ER_Login"))
				{
					// Each key is stored only when a value follows the '='. String.split drops
					// trailing empty strings, so "ER_Login=" gives a one-element array and mLogin
					// keeps its old value.
					if(s.length > 1)mLogin = getResponseValue(s);
				}
				else if(s[0].equals("ER_Password1"))
				{
					if(s.length > 1)mPassword = getResponseValue(s);;
				}
				else if(s[0].equals("ER_Password2"))
				{
					if(s.length > 1)mPassword2 = getResponseValue(s);;
				}
				else if(s[0].equals("ER_Mnemonic"))
				{
					if(s.length > 1)mMnemonic = getResponseValue(s);;
				}
				else if(s[0].equals("ER_PassQuestion"))
				{
					if(s.length > 1)mPassQuestion = getResponseValue(s);;
				}
				else if(s[0].equals("ER_PassAnswer"))
				{
					if(s.length > 1)mPassAnswer = getResponseValue(s);;
				}
				else if(s[0].equals("ER_ValidUntil"))
				{
					if(s.length > 1)mValidUntil = getResponseValue(s);;
				}
				else if(s[0].equals("ER_UserID"))
				{
					if(s.length > 1)mExternalUserID1 = getResponseValue(s);;
				}
				else if(s[0].equals("ER_ReceivedUserID"))
				{
					if(s.length > 1)mExternalUserID2 = getResponseValue(s);;
				}
				else if(s[0].equals("ER_KeyAccountID"))
				{
					if(s.length > 1)mKeyAccount = getResponseValue(s);
				}
				else if(s[0].equals("Ecom_ShipTo_Postal_Name_Prefix"))
				{
					if(s.length > 1)mTitle = getResponseValue(s);
				}	
				else if(s[0].equals("Ecom_ShipTo_Postal_Name_First"))
				{
					if(s.length > 1)mFirstName = getResponseValue(s);
				}	
				else if(s[0].equals("Ecom_ShipTo_Postal_Name_Last"))
				{
					if(s.length > 1)mLastName = getResponseValue(s);
				}
				else if(s[0].equals("Ecom_ShipTo_Postal_Street_Line1"))
				{
					if(s.length > 1)mStreet = getResponseValue(s);
				}
				else if(s[0].equals("Ecom_ShipTo_Postal_Street_Company1"))
				{
					if(s.length > 1)mCompany1 = getResponseValue(s);
				}
				else if(s[0].equals("Ecom_ShipTo_Postal_Street_Company2"))
				{
					if(s.length > 1)Company2 = getResponseValue(s);
				}
				else if(s[0].equals("Ecom_ShipTo_Postal_City"))
				{
					if(s.length > 1)mCity = getResponseValue(s);
				}
				else if(s[0].equals("Ecom_ShipTo_Postal_PostalCode"))
				{
					if(s.length > 1)mPostalCode = getResponseValue(s);
				}
				else if(s[0].equals("Ecom_ShipTo_Postal_Suburb"))
				{
					if(s.length > 1)mSuburb = getResponseValue(s);
				}
				else if(s[0].equals("Ecom_ShipTo_Postal_StateProv"))
				{
					if(s.length > 1)mStateprov = getResponseValue(s);
				}
				else if(s[0].equals("Ecom_ShipTo_Postal_CountryCode"))
				{
					if(s.length > 1)mCountry = getResponseValue(s);
				}
				else if(s[0].equals("Ecom_ShipTo_Telecom_Phone_Number"))
				{
					if(s.length > 1)mPhone = getResponseValue(s);
				}
				else if(s[0].equals("Ecom_ShipTo_Telecom_Mobile_Number"))
				{
					if(s.length > 1)mMobile = getResponseValue(s);					
				}
				else if(s[0].equals("Ecom_ShipTo_Telecom_Fax_Number"))
				{
					if(s.length > 1)mFax = getResponseValue(s);					
				}
				else if(s[0].equals("Ecom_ShipTo_Online_Email"))
				{
					if(s.length > 1)mEmail = getResponseValue(s);
				}
				else if(s[0].equals("PTSData_Birthday"))
				{
					if(s.length > 1)mBirthday = getResponseValue(s);
				}
				else if(s[0].equals("PTSData_Newsletter"))
				{
					// Only s[1] is compared, case-insensitively, against "y" and "n", mapping them
					// to 1 and 0. Any other value leaves the field unchanged, so a field still at
					// -1 means no usable answer was received.
					if(s.length > 1)
					{
						if("y".equalsIgnoreCase(s[1]))mNewsletter = 1;
						else if("n".equalsIgnoreCase(s[1]))mNewsletter = 0;
					}
					
				}
				else if(s[0].equals("PTSData_PrivacyPolicyAgreed"))
				{
					if(s.length > 1)
					{
						if("y".equalsIgnoreCase(s[1]))mPrivacyPolicyAgreed = 1;
						else if("n".equalsIgnoreCase(s[1]))mPrivacyPolicyAgreed = 0;
					}
				}
				else if(s[0].equals("PTSData_ThirdPartyTransferAgreed"))
				{
					if(s.length > 1)
					{
						if("y".equalsIgnoreCase(s[1]))mThirdPartyTransferAgreed = 1;
						else if("n".equalsIgnoreCase(s[1]))mThirdPartyTransferAgreed = 0;
					}
				}
				else if(s[0].equals("PTSData_TermsAgreed"))
				{
					if(s.length > 1)
					{
						if("y".equalsIgnoreCase(s[1]))mTermsAgreed = 1;
						else if("n".equalsIgnoreCase(s[1]))mTermsAgreed = 0;
					}
				}

			}
		}
		catch(Exception e)
		{
			// Any exception in parsing sets error 1. Fields assigned before the failure keep their
			// new values.
			mErrCode = 1;
			mErrText = e.getMessage();
		}
	}
	
	/**
	 * Restores the error state and all data fields. Most fields go back to their declared initial
	 * values, but mBirthday becomes null, so callers reading it afterwards should expect null. The
	 * four consent fields return to -1, meaning unknown.
	 */
	public void clearData()
	{
		mErrCode = 0;
		mErrText = "";
		mLogin = null;
		mPassword = null;
		mPassword2 = null;
		mMnemonic = null;
		mPassQuestion = null;
		mPassAnswer = null;
		mValidUntil = null;
		mKeyAccount = null;
		mExternalUserID1 = null;
		mExternalUserID2 = null;
		mTitle = null;
		mFirstName = "";
		mLastName = "";
		mStreet = "";
		mCompany1 = "";
		Company2 = "";
		mPoBox = null;
		mCity = "";
		mPostalCode = "";
		mSuburb = null;
		mStateprov = null;
		mCountry = null;
		mPhone = null;
		mMobile = null;
		mFax = null;
		mEmail = null;
		mBirthday = null;
		mNewsletter = -1;
		mTermsAgreed = -1;
		mPrivacyPolicyAgreed = -1;
		mThirdPartyTransferAgreed = -1;
	}
	
	/**
	 * Produces one "name=value" line per field, with null strings shown as the text NULL and
	 * consent fields as -1, 0 or 1. Both password fields and the security answer appear in plain
	 * form.
	 */
	public String toString()
	{
		String str = "";
		
		str += "errCode=" + mErrCode + "\n";
		str += "errText=" + (mErrText == null ? "NULL": mErrText) + "\n";
		str += "mLogin=" + (mLogin == null ? "NULL": mLogin) + "\n";
		str += "mPassword=" + (mPassword == null ? "NULL": mPassword) + "\n";
		str += "mPassword2=" + (mPassword2 == null ? "NULL": mPassword2) + "\n";
		str += "mMnemonic=" + (mMnemonic == null ? "NULL": mMnemonic) + "\n";
		str += "mPassQuestion=" + (mPassQuestion == null ? "NULL": mPassQuestion) + "\n";
		str += "mPassAnswer=" + (mPassAnswer == null ? "NULL": mPassAnswer) + "\n";
		str += "mValidUntil=" + (mValidUntil == null ? "NULL": mValidUntil) + "\n";
		str += "mKeyAccount=" + (mKeyAccount == null ? "NULL": mKeyAccount) + "\n";
		str += "mExternalUserID1=" + (mExternalUserID1 == null ? "NULL": mExternalUserID1) + "\n";
		str += "mExternalUserID2=" + (mExternalUserID2 == null ? "NULL": mExternalUserID2) + "\n";
		str += "mTitle=" + (mTitle == null ? "NULL": mTitle) + "\n";
		str += "mFirstName=" + (mFirstName == null ? "NULL": mFirstName) + "\n";
		str += "mLastName=" + (mLastName == null ? "NULL": mLastName) + "\n";
		str += "mStreet=" +(mStreet == null ? "NULL": mStreet)  + "\n";
		str += "mCompany1=" + (mCompany1 == null ? "NULL": mCompany1) + "\n";
		str += "Company2=" + (Company2 == null ? "NULL": Company2) + "\n";
		str += "mPoBox=" + (mPoBox == null ? "NULL": mPoBox) + "\n";
		str += "mCity=" + (mCity == null ? "NULL": mCity) + "\n";
		str += "mPostalCode=" + (mPostalCode == null ? "NULL": mPostalCode) + "\n";
		str += "mSuburb=" + (mSuburb== null ? "NULL": mSuburb) + "\n";
		str += "mStateProv=" + (mStateprov == null ? "NULL": mStateprov) + "\n";
		str += "mCountry=" + (mCountry== null ? "NULL": mCountry) + "\n";
		str += "mPhone=" + (mPhone== null ? "NULL": mPhone) + "\n";
		str += "mMobile=" + (mMobile == null ? "NULL": mMobile) + "\n";
		str += "mFax=" + (mFax == null ? "NULL": mFax) + "\n";
		str += "mEmail=" + (mEmail == null ? "NULL": mEmail) + "\n";
		str += "mBirthday=" + (mBirthday == null ? "NULL": mBirthday) + "\n";
		str += "mNewsletter=" + mNewsletter + "\n";
		str += "mPrivacyPolicyAgreed=" + mPrivacyPolicyAgreed + "\n";
		str += "mThirdPartyTransferAgreed=" + mThirdPartyTransferAgreed + "\n";
		str += "mTermsAgreed=" + mTermsAgreed + "\n";

		return str;
	}
	
	/**
	 * Copies every field, including the error state, into a new User. The Strings are shared
	 * rather than duplicated, which is enough because Java Strings are immutable. A new field must
	 * be added here, in clearData and in toString, or it will be missing from copies, resets and
	 * dumps.
	 */
	public User copy()
	{
		User obj = new User();
		obj.mErrCode = mErrCode;
		obj.mErrText = mErrText;
		obj.mLogin = mLogin;
		obj.mPassword = mPassword;
		obj.mPassword2 = mPassword2;
		obj.mMnemonic = mMnemonic;
		obj.mPassQuestion = mPassQuestion;
		obj.mPassAnswer = mPassAnswer;
		obj.mValidUntil = mValidUntil;
		obj.mKeyAccount = mKeyAccount;
		obj.mExternalUserID1 = mExternalUserID1;
		obj.mExternalUserID2 = mExternalUserID2;
		obj.mTitle = mTitle;
		obj.mFirstName = mFirstName;
		obj.mLastName = mLastName;
		obj.mStreet = mStreet;
		obj.mCompany1 = mCompany1;
		obj.Company2 = Company2;
		obj.mPoBox = mPoBox;
		obj.mCity = mCity;
		obj.mPostalCode = mPostalCode;
		obj.mSuburb = mSuburb;
		obj.mStateprov = mStateprov;
		obj.mCountry = mCountry;
		obj.mPhone = mPhone;
		obj.mMobile = mMobile;
		obj.mFax = mFax;
		obj.mEmail = mEmail;
		obj.mBirthday = mBirthday;
		obj.mNewsletter = mNewsletter;
		obj.mPrivacyPolicyAgreed = mPrivacyPolicyAgreed;
		obj.mThirdPartyTransferAgreed = mThirdPartyTransferAgreed;
		obj.mTermsAgreed = mTermsAgreed;
		return obj;
	}
}
