/*
 * Plain holder for one room's mask settings, filled by RoomParser.readMaskInfoFeed from the
 * attributes of a mask_info.xml file. The int fields start at 0 and the Boolean and String fields
 * at null, and each keeps that value unless its tag was read. Callers should expect null from
 * Boolean getters whose tag was absent, because unboxing it to boolean throws
 * NullPointerException.
 */
package com.quameno.view.roomPreview;

public class MaskInfo {
	/**
	 * Size and position of the rectangle, from the width, height, x and y attributes of
	 * realistic_rect; height and width are set by separate blocks in the parser, so either can
	 * stay 0 on its own.
	 */
	private int mRealisticRectWidth;
	private int mRealisticRectHeight;
	private int mRealisticRectX;
	private int mRealisticRectY;
	/**
	 * Area bounds from the min_area and max_area attributes of filters; the parser sets both or
	 * neither.
	 */
	private int mFiltersMinArea;
	private int mFiltersMaxArea;
	/**
	 * Set from the value attribute of the decoration_in_* tags; once the tag is read the value is
	 * true only for "true" in any case, and false for any other or missing value.
	 */
	private Boolean mDecorationInPhotoEditor;
	private Boolean mDecorationInPhotoPreview;
	private Boolean mDecorationInShoppingCartThumbnail;
	private Boolean mDecorationInWebEditor;
	private Boolean mDecorationInWebPreview;
	/**
	 * Raw halign and valign attribute strings, kept as text without parsing; a missing attribute
	 * leaves null.
	 */
	private String mAspectRatioH;
	private String mAspectRatioV;
	/**
	 * From turns_with_orientation, with the same true/false rule as the decoration flags.
	 */
	private Boolean mTurnsWithOrientation;

	/**
	 * From show_turnover_in_preview and show_shadow_in_preview respectively.
	 */
	private Boolean mShowTurnoverInPreview;
	private Boolean mShowShadowInPreview;

	public Boolean getTurnsWithOrientation() {
		return mTurnsWithOrientation;
	}
	public void setTurnsWithOrientation(Boolean aTurnsWithOrientation) {
		this.mTurnsWithOrientation = aTurnsWithOrientation;
	}
	public Boolean getShowTurnoverInPreview() {
		return mShowTurnoverInPreview;
	}
	public void setShowTurnoverInPreview(Boolean aShowTurnoverInPreview) {
		this.mShowTurnoverInPreview = aShowTurnoverInPreview;
	}
	public Boolean getShowShadowInPreview() {
		return mShowShadowInPreview;
	}
	public void setShowShadowInPreview(Boolean aShowShadowInPreview) {
		this.mShowShadowInPreview = aShowShadowInPreview;
	}
	public int getRealisticRectWidth() {
		return mRealisticRectWidth;
	}
	public void setRealisticRectWidth(int aRealisticRectWidth) {
		this.mRealisticRectWidth = aRealisticRectWidth;
	}
	public int getRealisticRectX() {
		return mRealisticRectX;
	}
	public void setRealisticRectX(int aRealisticRectX) {
		this.mRealisticRectX = aRealisticRectX;
	}
	public int getRealisticRectY() {
		return mRealisticRectY;
	}
	public void setRealisticRectY(int aRealisticRectY) {
		this.mRealisticRectY = aRealisticRectY;
	}
	public int getFiltersMinArea() {
		return mFiltersMinArea;
	}
	public void setFiltersMinArea(int aFiltersMinArea) {
		this.mFiltersMinArea = aFiltersMinArea;
	}
	public int getFiltersMaxArea() {
		return mFiltersMaxArea;
	}
	public void setFiltersMaxArea(int aFiltersMaxArea) {
		this.mFiltersMaxArea = aFiltersMaxArea;
	}
	public Boolean getDecorationInPhotoEditor() {
		return mDecorationInPhotoEditor;
	}
	public void setDecorationInPhotoEditor(Boolean aDecorationInPhotoEditor) {
		this.mDecorationInPhotoEditor = aDecorationInPhotoEditor;
	}
	public Boolean getDecorationInPhotoPreview() {
		return mDecorationInPhotoPreview;
	}
	public void setDecorationInPhotoPreview(Boolean aDecorationInPhotoPreview) {
		this.mDecorationInPhotoPreview = aDecorationInPhotoPreview;
	}
	public Boolean getDecorationInShoppingCartThumbnail() {
		return mDecorationInShoppingCartThumbnail;
	}
	public void setDecorationInShoppingCartThumbnail(
			Boolean aDecorationInShoppingCartThumbnail) {
		this.mDecorationInShoppingCartThumbnail = aDecorationInShoppingCartThumbnail;
	}
	public Boolean getDecorationInWebEditor() {
		return mDecorationInWebEditor;
	}
	public void setDecorationInWebEditor(Boolean aDecorationInWebEditor) {
		this.mDecorationInWebEditor = aDecorationInWebEditor;
	}
	public Boolean getDecorationInWebPreview() {
		return mDecorationInWebPreview;
	}
	public void setDecorationInWebPreview(Boolean aDecorationInWebPreview) {
		this.mDecorationInWebPreview = aDecorationInWebPreview;
	}
	public String getAspectRatioH() {
		return mAspectRatioH;
	}
	public void setAspectRatioH(String aAspectRatioH) {
		this.mAspectRatioH = aAspectRatioH;
	}
	public String getAspectRatioV() {
		return mAspectRatioV;
	}
	public void setAspectRatioV(String aAspectRatioV) {
		this.mAspectRatioV = aAspectRatioV;
	}
	public int getRealisticRectHeight() {
		return mRealisticRectHeight;
	}
	public void setRealisticRectHeight(int aRealisticRectHeight) {
		this.mRealisticRectHeight = aRealisticRectHeight;
	}
}
