/*
 * Holds the values read for one category as plain strings and lists, with no parsing or checking
 * of its own. Sub-categories are of the same type, so a category with its children forms a tree
 * that callers walk through getmSubCategories.
 */
package com.quameno.application.setting;

import java.util.ArrayList;

/**
 * One category of local-config.xml or carousel.xml. The type is the routing key of the category
 * screens and is the name unless the config gives its own. The sub-category list starts empty.
 */
public class CategorySetting {
	private String mName;
	private String mType;
	private String mTitle;
	private String mImage;
	private String mDescription;
	private String mInfoUrl;
	private String mAllowedUrl;
	/**
	 * Kept as the text of the config; nothing here parses or compares the start or expiration
	 * date.
	 */
	private String mStartDate;
	private String mExpirationDate;
	/**
	 * Null until set, unlike the sub-category list, so readers of this list and the next one need
	 * a null check.
	 */
	private ArrayList<VirtualProductSetting> mVirtualProducts;
	private ArrayList<ProductDetailSetting> mProductDetailSetting;
	private ArrayList<CategorySetting> mSubCategories = new ArrayList<CategorySetting>();

	public String getName() {
		return mName;
	}
	public void setName(String mName) {
		this.mName = mName;
	}
	public String getType() {
		return mType;
	}
	public void setType(String mType) {
		this.mType = mType;
	}
	public String getTitle() {
		return mTitle;
	}
	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
	}
	public String getImage() {
		return mImage;
	}
	public void setImage(String mImage) {
		this.mImage = mImage;
	}
	public String getDescription() {
		return mDescription;
	}
	public void setDescription(String mDescription) {
		this.mDescription = mDescription;
	}
	public String getInfoUrl() {
		return mInfoUrl;
	}
	public void setInfoUrl(String mInfoUrl) {
		this.mInfoUrl = mInfoUrl;
	}
	public String getAllowedUrl() {
		return mAllowedUrl;
	}
	public void setAllowedUrl(String mAllowedUrl) {
		this.mAllowedUrl = mAllowedUrl;
	}
	public String getStartDate() {
		return mStartDate;
	}
	public void setStartDate(String mStartDate) {
		this.mStartDate = mStartDate;
	}
	public String getExpirationDate() {
		return mExpirationDate;
	}
	public void setExpirationDate(String mExpirationDate) {
		this.mExpirationDate = mExpirationDate;
	}
	public ArrayList<VirtualProductSetting> getVirtualProducts() {
		return mVirtualProducts;
	}
	public void setVirtualProducts(ArrayList<VirtualProductSetting> mVirtualProducts) {
		this.mVirtualProducts = mVirtualProducts;
	}
	public ArrayList<ProductDetailSetting> getProductDetailSetting() {
		return mProductDetailSetting;
	}
	public void setProductDetailSetting(ArrayList<ProductDetailSetting> mProductDetailSetting) {
		this.mProductDetailSetting = mProductDetailSetting;
	}
	/**
	 * Returns the list itself, not a copy, so adding to it changes this category's own
	 * sub-categories.
	 */
	public ArrayList<CategorySetting> getmSubCategories() {
		return mSubCategories;
	}
	/**
	 * Replaces the list outright; passing null makes getmSubCategories return null from then on.
	 */
	public void setmSubCategories(ArrayList<CategorySetting> mSubCategories) {
		this.mSubCategories = mSubCategories;
	}
}
