/*
 * Plain holder for a list of TemplateProduct entries and two strings, thumb and download_link.
 * Every field starts null, and each accessor reads or writes its field directly.
 */
package com.quameno.application.setting;

import java.util.ArrayList;

public class TemplateSettings {
	/**
	 * The getter returns this list object itself, so edits to it change this object.
	 */
	private ArrayList<TemplateProduct> templateProducts;
	private String thumb;
	private String download_link;

	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public String getDownload_link() {
		return download_link;
	}

	public void setDownload_link(String download_link) {
		this.download_link = download_link;
	}

	public ArrayList<TemplateProduct> getTemplateProducts() {
		return templateProducts;
	}

	public void setTemplateProducts(ArrayList<TemplateProduct> templateProducts) {
		this.templateProducts = templateProducts;
	}

}
