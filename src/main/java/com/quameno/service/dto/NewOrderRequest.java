package com.quameno.service.dto;

import com.quameno.bussinesslayer.Delivery;
import com.quameno.bussinesslayer.DeviceData;
import com.quameno.bussinesslayer.GeneralData;
import com.quameno.bussinesslayer.Payment;
import com.quameno.bussinesslayer.Product;
import com.quameno.bussinesslayer.User;

import java.util.ArrayList;

/**
 * Everything sent for one new order: general, device, buyer, payment and delivery data plus the
 * ordered products.
 */
public class NewOrderRequest {
	private GeneralData mGeneralData;
	private DeviceData mDeviceData;
	private User mBuyerUser;
	private Payment mPayment;
	private Delivery mDeliverUser;
	private ArrayList<Product> mOrderProducts = new ArrayList<Product>();
	
	/**
	 * Get general data
	 * @return
	 */
	public GeneralData getGeneralData() {
		return mGeneralData;
	}
	
	/**
	 * Set general data
	 * @param generalData
	 */
	public void setGeneralData(GeneralData generalData) {
		mGeneralData = generalData;
	}

	/**
	 * Get device data
	 * @return
	 */
	public DeviceData getDeviceData() {
		return mDeviceData;
	}

	/**
	 * Set device data
	 * @param deviceData
	 */
	public void setDeviceData(DeviceData deviceData) {
		mDeviceData = deviceData;
	}

	/**
	 * Get buyer user information
	 * @return
	 */
	public User getBuyerUser() {
		return mBuyerUser;
	}

	/**
	 * Set buyer user information
	 * @param buyerUser
	 */
	public void setBuyerUser(User buyerUser) {
		mBuyerUser = buyerUser;
	}
	
	/**
	 * Get payment infomation
	 * @return
	 */
	public Payment getPayment() {
		return mPayment;
	}

	/**
	 * Set payment infomation
	 * @param payment
	 */
	public void setPayment(Payment payment) {
		mPayment = payment;
	}

	/**
	 * Get deliver user information
	 * @return
	 */
	public Delivery getDeliverUser() {
		return mDeliverUser;
	}

	/**
	 * Set deliver user information
	 * @param deliverUser
	 */
	public void setDeliverUser(Delivery deliverUser) {
		mDeliverUser = deliverUser;
	}
	
	/**
	 * Get order product list
	 * @return
	 */
	public ArrayList<Product> getOrderProducts() {
		// setOrderProducts(null) is allowed; the getter replaces it with an empty list. It returns
		// the live list, not a copy, so callers may add to it.
		if (mOrderProducts == null) {
			mOrderProducts = new ArrayList<Product>();
		}
		return mOrderProducts;
	}
	
	/**
	 * Set order product list
	 * @param orderProducts
	 */
	public void setOrderProducts(ArrayList<Product> orderProducts) {
		this.mOrderProducts = orderProducts;
	}
}
