package com.quameno.bussinesslayer;

/**
 * Contains the contact information of a delivery to which a given offer shall be shipped
 */
public class Delivery extends User {

	/**
	 * The delivery type
	 */
	private String mDeliverType;


	/**
	 * @return the deliverType
	 */
	public String getDeliverType() {
		return mDeliverType;
	}


	/**
	 * @param pDeliverType the deliverType to set
	 */
	public void setDeliverType(String pDeliverType) {
		// No validation here: any string, null included, is stored and returned as given.
		mDeliverType = pDeliverType;
	}

}
