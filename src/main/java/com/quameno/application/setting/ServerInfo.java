/*
 * Holds four URL lists, a main and a fallback list for Tronlite and for EcceRoma. The constructor
 * creates each list empty, so a fresh object returns empty lists rather than null until a setter
 * replaces one.
 */
package com.quameno.application.setting;

import java.util.ArrayList;

public class ServerInfo {

	private ArrayList<String> mMainTronliteUrl;
	private ArrayList<String> mMainEcceRomaUrl;
	private ArrayList<String> mFallbackTronliteUrl;
	private ArrayList<String> mFallbackEcceRomaUrl;
	
	/**
	 * Creating the lists here lets callers iterate or add to them on a new object without a null
	 * check.
	 */
	public ServerInfo() {
		mMainTronliteUrl = new ArrayList<String>();
		mMainEcceRomaUrl = new ArrayList<String>();
		mFallbackTronliteUrl = new ArrayList<String>();
		mFallbackEcceRomaUrl = new ArrayList<String>();
	}
	
	public ArrayList<String> getMainTronliteUrl() {
		return mMainTronliteUrl;
	}

	/**
	 * Replaces the list reference, so the constructor's list is discarded, and a null argument is
	 * stored as is.
	 */
	public void setMainTronliteUrl(ArrayList<String> aMainTronliteUrl) {
		this.mMainTronliteUrl = aMainTronliteUrl;
	}

	public ArrayList<String> getMainEcceRomaUrl() {
		return mMainEcceRomaUrl;
	}

	public void setMainEcceRomaUrl(ArrayList<String> aMainEcceRomaUrl) {
		this.mMainEcceRomaUrl = aMainEcceRomaUrl;
	}

	public ArrayList<String> getFallbackTronliteUrl() {
		return mFallbackTronliteUrl;
	}

	public void setFallbackTronliteUrl(ArrayList<String> aFallbackTronliteUrl) {
		this.mFallbackTronliteUrl = aFallbackTronliteUrl;
	}

	public ArrayList<String> getFallbackEcceRomaUrl() {
		return mFallbackEcceRomaUrl;
	}

	public void setFallbackEcceRomaUrl(ArrayList<String> aFallbackEcceRomaUrl) {
		this.mFallbackEcceRomaUrl = aFallbackEcceRomaUrl;
	}
}
