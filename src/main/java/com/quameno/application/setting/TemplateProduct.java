package com.quameno.application.setting;

/**
 * A product id a label template applies to.
 */
public class TemplateProduct {
	private int id;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
}
