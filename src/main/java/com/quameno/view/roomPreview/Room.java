/*
 * Room offered for preview, holding German and English names, a background asset path and its mask
 * settings. getLocaleName picks the name by mLang, and rooms sort by that name.
 */
package com.quameno.view.roomPreview;

import com.google.gson.Gson;

public class Room implements Comparable<Room>{
	private String mNameEn;
	private String mNameDe;
	private String mBackgroundImagePath;
	/**
	 * Only "de" selects the German name; any other value, including the default, selects the
	 * English one.
	 */
	private String mLang = "en";
	private MaskInfo mMaskInfo;
	public String getLang() {
		return mLang;
	}
	public void setLang(String aLang) {
		this.mLang = aLang;
	}
	public String getNameEn() {
		return mNameEn;
	}
	public void setNameEn(String aNameEn) {
		this.mNameEn = aNameEn;
	}
	public String getNameDe() {
		return mNameDe;
	}
	public void setNameDe(String aNameDe) {
		this.mNameDe = aNameDe;
	}
	public String getBackgroundImagePath() {
		return mBackgroundImagePath;
	}
	public void setBackgroundImagePath(String aBackgroundImagePath) {
		this.mBackgroundImagePath = aBackgroundImagePath;
	}
	public MaskInfo getMaskInfo() {
		return mMaskInfo;
	}
	public void setMaskInfo(MaskInfo aMaskInfo) {
		this.mMaskInfo = aMaskInfo;
	}
	/**
	 * Gson writes the fields under their Java names, such as mNameEn, and includes the nested
	 * MaskInfo.
	 */
	public String toGson () {
		Gson gson = new Gson();
		String json = gson.toJson(this);
		return json;
	}
	public String getLocaleName() {
		if (mLang.equals("de")) {
			return getNameDe();
		} else {
			return getNameEn();
		}
	}
	@Override
	public int compareTo(Room another) {
		// Case-sensitive ordinal comparison of the names for each room's own mLang; both names
		// must be non-null or this throws NullPointerException.
		return this.getLocaleName().compareTo(another.getLocaleName());
	}
}
