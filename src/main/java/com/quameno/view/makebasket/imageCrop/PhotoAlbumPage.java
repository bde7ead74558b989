/*
 * Holds the state of one album page for the crop workspace: paths to the original, exported and
 * thumbnail images, the background drawing panel, overlaid sub-images, the dice panel, rotation,
 * background colour and an empty flag. It is a plain bean with no logic, so callers set each field
 * and read it back.
 */
package com.quameno.view.makebasket.imageCrop;

import android.graphics.Color;

import java.util.ArrayList;

public class PhotoAlbumPage {
    /**
     * Starts at 0, so a new page has no rotation until setRotationDegree is called.
     */
    private int mRotationDegree = 0;

    private DrawingPanel mBackground;
    /**
     * Null until setmSubImages is called, so callers must check for null before iterating.
     */
    private ArrayList<SubImageView> mSubImages;
    private String mExportedFilepath;

    private String mOriginalImagePath;
    /**
     * Starts as an empty string rather than null, so a page with no thumbnail still returns a
     * non-null path.
     */
    private String mThumbPath = "";
    private boolean diceMode = true;
    private DicePanel mDicePanel;
    /**
     * Holds a colour value itself (white by default), not a resource id, despite the name.
     */
    private int backgroundColorId = Color.WHITE;
    /**
     * Starts true, so a page counts as empty until a caller calls setEmpty(false).
     */
    private boolean isEmpty = true;
    
    public PhotoAlbumPage() {
		super();
	}
   

	public boolean isEmpty() {
		return isEmpty;
	}


	public void setEmpty(boolean isEmpty) {
		this.isEmpty = isEmpty;
	}


	public boolean isDiceMode() {
		return diceMode;
	}


	public void setDiceMode(boolean diceMode) {
		this.diceMode = diceMode;
	}


	public DicePanel getDicePanel() {
		return mDicePanel;
	}


	public int getBackgroundColorId() {
		return backgroundColorId;
	}


	public void setBackgroundColorId(int backgroundColorId) {
		this.backgroundColorId = backgroundColorId;
	}


	public String getThumbPath() {
		return mThumbPath;
	}


	public void setThumbPath(String mThumbPath) {
		this.mThumbPath = mThumbPath;
	}


	public DrawingPanel getmBackground() {
		return mBackground;
	}


	public void setmBackground(DrawingPanel mBackground) {
		this.mBackground = mBackground;
	}


	public ArrayList<SubImageView> getmSubImages() {
		return mSubImages;
	}


	public void setmSubImages(ArrayList<SubImageView> mSubImages) {
		this.mSubImages = mSubImages;
	}


	public String getmExportedFilepath() {
		return mExportedFilepath;
	}


	public void setmExportedFilepath(String mExportedFilepath) {
		this.mExportedFilepath = mExportedFilepath;
	}


	public void setOriginalImagePath(String mOriginalImagePath) {
		this.mOriginalImagePath = mOriginalImagePath;
	}


	public String getOriginalImagePath() {
		return mOriginalImagePath;
	}


	public int getRotationDegree() {
		return mRotationDegree;
	}



	public void setRotationDegree(int mRotationDegree) {
		this.mRotationDegree = mRotationDegree;
	}

	public void setDicePanel(DicePanel dicePanel) {
		mDicePanel = dicePanel;
	}

}
