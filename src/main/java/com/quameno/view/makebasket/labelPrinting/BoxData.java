package com.quameno.view.makebasket.labelPrinting;

import android.graphics.Bitmap;

/**
 * Holds one photo box of a template: layer position, position, size and angle, and the photo
 * placed into it with its quarter-turn rotation.
 */
public class BoxData {

	private int layerposition = 0;
	private float width = 0;
	private float height = 0;
	private float xpos = 0;
	private float ypos = 0;
	private float angle = 0;
	private int boxID = 0;
	/**
	 * An empty string means no photo was placed yet.
	 */
	private String imagePath = "";
	/**
	 * Stays null until a photo was placed, so the first edit can keep the original path.
	 */
	private String imgPathInterrmidiate = null;
	private int rotation = 0;
	private Bitmap sourceBitmap = null;

	public int getLayerposition() {
		return layerposition;
	}
	public void setLayerposition(int layerposition) {
		this.layerposition = layerposition;
	}
	public float getWidth() {
		return width;
	}
	public void setWidth(float width) {
		this.width = width;
	}
	public float getHeight() {
		return height;
	}
	public void setHeight(float height) {
		this.height = height;
	}
	public float getXpos() {
		return xpos;
	}
	public void setXpos(float xpos) {
		this.xpos = xpos;
	}
	public float getYpos() {
		return ypos;
	}
	public void setYpos(float ypos) {
		this.ypos = ypos;
	}
	public float getAngle() {
		return angle;
	}
	public void setAngle(float angle) {
		this.angle = angle;
	}
	public int getBoxID() {
		return boxID;
	}
	public void setBoxID(int boxID) {
		this.boxID = boxID;
	}
	public String getImagePath() {
		return imagePath;
	}
	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
	public String getImgPathInterrmidiate() {
		return imgPathInterrmidiate;
	}
	public void setImgPathInterrmidiate(String imgPathInterrmidiate) {
		this.imgPathInterrmidiate = imgPathInterrmidiate;
	}
	public int getRotation() {
		return rotation;
	}
	public void setRotation(int rotation) {
		this.rotation = rotation;
	}
	public Bitmap getSourceBitmap() {
		return sourceBitmap;
	}
	public void setSourceBitmap(Bitmap sourceBitmap) {
		this.sourceBitmap = sourceBitmap;
	}
}
