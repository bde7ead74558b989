/*
 * Runnable base whose subclasses supply run() and can read a Bundle given through the constructor
 * or setDataBundle before running.
 */
package com.elsano.flipbook;

import android.os.Bundle;

public abstract class ChangeImageRunnable implements Runnable {
	
	private Bundle mDataBundle;
	
	public ChangeImageRunnable() {
	}
	
	public ChangeImageRunnable(Bundle dataBundle) {
		mDataBundle = dataBundle;
	}
	
	public void setDataBundle(Bundle dataBundle) {
		mDataBundle = dataBundle;
	}
	
	public Bundle getDataBundle() {
		return mDataBundle;
	}

}
