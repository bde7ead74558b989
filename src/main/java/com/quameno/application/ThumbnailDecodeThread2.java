/*
 * Decodes a thumbnail for each path in a list on a background thread, stores each result in the
 * shared ImageMgr cache and notifies a Handler after every new entry. Subclasses supply the paths,
 * target size, Handler and message identifier through the abstract getters, which run() and
 * getThumbnail read on this thread. Another thread cancels by calling setWantCancel(true). The
 * flag is checked before each file, so a decode already in progress still finishes. Paths already
 * held in ImageMgr are skipped and send no message.
 */
package com.quameno.application;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.quameno.util.ImageUtils;
import com.quameno.view.customview.Photo;

import java.util.ArrayList;

public abstract class ThumbnailDecodeThread2 extends Thread{
	/**
	 * Set when run() begins work, and run() returns immediately if it is already true.
	 */
	private boolean mIsRunning = false;
	/**
	 * Volatile so a cancel request written from another thread is seen by the decode loop.
	 */
	private volatile boolean mIsWantCancel = false;
	/**
	 * One-based position of the current file in the list, sent in each callback message.
	 */
	private int mIndex = 0;
	
	public boolean isRunning() {
		return this.mIsRunning;
	}
	
	public boolean isWantCancel() {
		return this.mIsWantCancel;
	}
	
	public void setWantCancel(boolean aWantCancel) {
		this.mIsWantCancel = aWantCancel;
	}
	
	public abstract ArrayList<String> getDecodesFilePath();
	
	public abstract Handler getHandler();
	
	public abstract int getWidth();
	
	public abstract int getHeigth();
	
	public abstract int getIdentifier();
	
	public abstract ContentResolver getContentResolver();
	
	public abstract String getScreenCreate();
	
	/**
	 * The item position goes under THUMBNAIL_CALLBACK_INDEX in the message data and the task
	 * identifier goes in what, so the receiver can tell which task and which item finished; with
	 * no Handler the message is dropped.
	 */
	private void sendMessage(final int aTaskIdentifier, final int aIndex) {
		
		Message aMessage = new Message();
		aMessage.what = aTaskIdentifier;
		Bundle aBundle = new Bundle();
		aBundle.putInt("THUMBNAIL_CALLBACK_INDEX", aIndex);
		aMessage.setData(aBundle);
		
		if(getHandler() != null) {
			getHandler().sendMessage(aMessage);
		}
	}
	
	/**
	 * Decodes only when ImageMgr has no entry for the path; a path already cached gets neither a
	 * decode nor a message.
	 */
	private void getThumbnail(final String aFilePath, final int aIndex) {
		if(ImageMgr.getInstance().hasDataByPath(aFilePath) == false) {
			Bitmap aThumb = ImageUtils.getThumbnailImageAnFrame(aFilePath, getWidth(), getHeigth());
			if (aThumb != null) {
				Photo photo = new Photo();
				photo.setBitmap(aThumb);
				photo.setFilePath(aFilePath);
				photo.setStatus("not");
				ImageMgr.getInstance().addImage(photo);
			} else {
				// decoding failed: store the placeholder bitmap instead
				Photo photo = new Photo();
				photo.setBitmap(ImageMgr.getInstance().getFailDecodePhoto().getBitmap());
				photo.setFilePath(aFilePath);
				photo.setStatus("load fail");
				ImageMgr.getInstance().addImage(photo);
			}
			// Sent for both success and failure, after addImage, so the entry is already in
			// ImageMgr when the message is queued.
			sendMessage(getIdentifier(), aIndex);
		}
	}
	
	@Override
	public void run() {
		try {
			// A thread cancelled before it starts does no work.
			if(mIsRunning || mIsWantCancel) {
				return;
			}
			mIsRunning = true;
			//preset
			mIndex = 0;
			// Example: with three paths the messages carry indexes 1, 2 and 3; a cancel seen
			// before the second file stops after index 1.
			for(String aFilePath : getDecodesFilePath()) {
				mIndex++;
				//Cancel
				if(mIsWantCancel) {
					return;
				}
				getThumbnail(aFilePath, mIndex);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
