/*
 * Setup steps and a business-object accessor that a workspace screen implements.
 */
package com.quameno.view.makebasket.imageCrop;

import com.quameno.bussinesslayer.BussinessClass;

public interface WorkspaceInterface
{
	void setupWorkspace();
	void setupHeader();
	void setupViews();
	BussinessClass getBusinessClass();
}
