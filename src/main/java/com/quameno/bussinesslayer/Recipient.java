/*
 * Holds one delivery address as serializable plain fields. Most string setters trim their input
 * and ignore null, so a null argument keeps the earlier value instead of clearing it. setId,
 * setStateCode and setImage store their argument exactly as given, null included.
 */
package com.quameno.bussinesslayer;

import java.io.Serializable;

public class Recipient implements Serializable {

	private static final long serialVersionUID = 5168469287319332507L;

	private String mId;
	private String mTitle;
	private String mFirstName;
	private String mLastName;
	private String mCity;
	private String mCountry;
	private String mCountryCode;
	private String mStateCode;
	private String mStreet;
	private String mZip;
	private String mAddress;
	private Integer mImage;

	public String getId(){
		return mId;
	}
	
	public void setId(String id){
		this.mId=id;
	}
	
	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		// Only the title, name, city, country, country code, street, zip and address setters
		// follow this trim-and-skip-null pattern; a blank string becomes empty.
		if(title!= null){
			this.mTitle = title.trim();
		}
	}

	public String getFirstName() {
		return mFirstName;
	}

	public void setFirstName(String firstName) {
		if(firstName!=null){
			this.mFirstName = firstName.trim();
		}
	}

	public String getLastName() {
		return mLastName;
	}

	public void setLastName(String lastName) {
		if(lastName!= null){
			this.mLastName = lastName.trim();
		}
	}

	public String getCity() {
		return mCity;
	}

	public void setCity(String city) {
		if(city!=null){
			this.mCity = city.trim();
		}
	}

	public String getCountry() {
		return mCountry;
	}

	public void setCountry(String country) {
		if(country!=null){
			this.mCountry = country.trim();
		}
	}

	public String getCountryCode() {
		return mCountryCode;
	}

	public void setCountryCode(String countryCode) {
		if(countryCode!=null){
			this.mCountryCode = countryCode.trim();
		}
	}
	
	public String getStateCode(){
		return mStateCode;
	}
	
	public void setStateCode(String stateCode){
		// Stored untrimmed, and null does clear the previous value, unlike the neighbouring
		// address setters.
		this.mStateCode=stateCode;
		
	}
	public String getStreet() {
		return mStreet;
	}

	public void setStreet(String street) {
		if(street != null){
			this.mStreet = street.trim();
		}
	}

	public String getZip() {
		return mZip;
	}

	public void setZip(String zip) {
		if(zip!= null){
			this.mZip = zip.trim();
		}
	}

	public Integer getImage() {
		return mImage;
	}

	public void setImage(Integer image) {
		this.mImage = image;		
	}
	
	public void setAddress(String address)
	{
		if(address != null){
			mAddress=address.trim();
		}
	}
	
	public String getAddress()
	{
		return mAddress;
	}
	
}
