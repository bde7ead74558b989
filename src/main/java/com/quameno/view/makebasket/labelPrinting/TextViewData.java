/*
 * Mutable holder for one text element's content, geometry (position, size, rotation angle) and
 * style (font, font size, colour, alignment, underline), read and written through plain getters
 * and setters. Numeric fields start at 0, strings at the empty string and the underline flag at
 * false, so a value never set reads as zero or empty rather than null.
 */
package com.quameno.view.makebasket.labelPrinting;

public class TextViewData {
	
	private int txtViewId = 0;
	private String title = "";
	private float txt_xPos = 0;
	private float txt_yPos = 0;
	private float txt_width = 0;
	private float txt_height = 0;
	private float txt_size = 0;
	/**
	 * Colour and alignment are kept as raw strings; nothing here parses or checks them, so
	 * interpreting their format is left to whoever reads them.
	 */
	private String txt_color = "";
	private String txt_align = "";
	private String font = "";
	private float angle = 0;
	private boolean isUnderLined = false;

	public int getTxtViewId() {
		return txtViewId;
	}
	public void setTxtViewId(int txtViewId) {
		this.txtViewId = txtViewId;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public float getTxt_xPos() {
		return txt_xPos;
	}
	public void setTxt_xPos(float txt_xPos) {
		this.txt_xPos = txt_xPos;
	}
	public float getTxt_yPos() {
		return txt_yPos;
	}
	public void setTxt_yPos(float txt_yPos) {
		this.txt_yPos = txt_yPos;
	}
	public float getTxt_width() {
		return txt_width;
	}
	public void setTxt_width(float txt_width) {
		this.txt_width = txt_width;
	}
	public float getTxt_height() {
		return txt_height;
	}
	public void setTxt_height(float txt_height) {
		this.txt_height = txt_height;
	}
	public float getTxt_size() {
		return txt_size;
	}
	public void setTxt_size(float txt_size) {
		this.txt_size = txt_size;
	}
	public String getTxt_color() {
		return txt_color;
	}
	public void setTxt_color(String txt_color) {
		this.txt_color = txt_color;
	}
	public String getTxt_align() {
		return txt_align;
	}
	public void setTxt_align(String txt_align) {
		this.txt_align = txt_align;
	}
	public String getFont() {
		return font;
	}
	public void setFont(String font) {
		this.font = font;
	}
	public float getAngle() {
		return angle;
	}
	public void setAngle(float angle) {
		this.angle = angle;
	}
	public boolean isUnderLined() {
		return isUnderLined;
	}
	public void setUnderLined(boolean isUnderLined) {
		this.isUnderLined = isUnderLined;
	}
}
