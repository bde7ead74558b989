/*
 * Describes one item through String properties such as id, name, image, mandatory, type, length
 * limits, editable, description, title, root tag, file name and surrounding text, plus a checked
 * flag. Values such as mandatory, editable, maxlength and minlength are kept as raw Strings, so
 * any conversion falls to the code that reads them. Every getter and setter touches only its own
 * field; the String fields start null and mChecked starts false.
 */
package com.quameno.application.setting;

public class EcceItemViewProperty {
	private String mId = null;
	private String mName = null;
	private String mImage = null;
	private String mMandatory = null;
	private String mType = null;
	/**
	 * Both length limits are Strings, so an unset limit is null rather than 0.
	 */
	private String mMaxlength = null;
	private String mMinlength = null;
	private String mEditable = null;
	private String mDescription = null;
	private String mTitle = null;
	/**
	 * These fields have no explicit initializer, but as object fields they start null just like
	 * those above.
	 */
	private String mRootTag;
	private String mFilename;
	private String mTextBefore;
	private String mTextAfter;
	private String mTextButtons;
	
	/**
	 * Primitive, so isChecked never returns null, unlike the String getters.
	 */
	private boolean mChecked = false;
	public String getId() {
		return mId;
	}
	public void setId(String mId) {
		this.mId = mId;
	}
	public String getName() {
		return mName;
	}
	public void setName(String mName) {
		this.mName = mName;
	}
	public String getImage() {
		return mImage;
	}
	public void setImage(String mImage) {
		this.mImage = mImage;
	}
	public String getMandatory() {
		return mMandatory;
	}
	public void setMandatory(String mMandatory) {
		this.mMandatory = mMandatory;
	}
	public String getType() {
		return mType;
	}
	public void setType(String mType) {
		this.mType = mType;
	}
	public String getMaxlength() {
		return mMaxlength;
	}
	public void setMaxlength(String mMaxlength) {
		this.mMaxlength = mMaxlength;
	}
	public String getMinlength() {
		return mMinlength;
	}
	public void setMinlength(String mMinlength) {
		this.mMinlength = mMinlength;
	}
	public String getEditable() {
		return mEditable;
	}
	public void setEditable(String mEditable) {
		this.mEditable = mEditable;
	}
	public String getDescription() {
		return mDescription;
	}
	public void setDescription(String mDescription) {
		this.mDescription = mDescription;
	}
	public String getTitle() {
		return mTitle;
	}
	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
	}
	public String getRootTag() {
		return mRootTag;
	}
	public void setRootTag(String mRootTag) {
		this.mRootTag = mRootTag;
	}
	public boolean isChecked() {
		return mChecked;
	}
	/**
	 * The parameter shares the field's name, so the this prefix is required for the assignment to
	 * reach the field.
	 */
	public void setChecked(boolean mChecked) {
		this.mChecked = mChecked;
	}
	public String getFilename() {
		return mFilename;
	}
	public void setFilename(String mFilename) {
		this.mFilename = mFilename;
	}
	public String getTextBefore() {
		return mTextBefore;
	}
	public void setTextBefore(String mTextBefore) {
		this.mTextBefore = mTextBefore;
	}
	public String getTextAfter() {
		return mTextAfter;
	}
	public void setTextAfter(String mTextAfter) {
		this.mTextAfter = mTextAfter;
	}
	public String getTextButtons() {
		return mTextButtons;
	}
	public void setTextButtons(String mTextButtons) {
		this.mTextButtons = mTextButtons;
	}
}
