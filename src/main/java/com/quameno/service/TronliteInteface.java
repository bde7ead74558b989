/*
 * Contract for the service calls: product listing, order creation, uploading a file against a
 * NewOrderResponse to get a SetFileResponse, reading, inserting and updating a User, sending order
 * feedback and passing on a payment reply. Only the two product-list methods declare a checked
 * exception. The rest report outcomes through their return values or not at all.
 */
package com.quameno.service;

import com.quameno.bussinesslayer.GeneralData;
import com.quameno.bussinesslayer.Product;
import com.quameno.bussinesslayer.User;
import com.quameno.service.dto.FileUpload;
import com.quameno.service.dto.NewOrderRequest;
import com.quameno.service.dto.NewOrderResponse;
import com.quameno.service.dto.SetFileResponse;

import java.util.ArrayList;

public interface TronliteInteface {
	public String getProductList(String mIdShop, String mIdUser, GeneralData generalData) throws Exception;
	public ArrayList<Product> getProductList(String mIdShop, String mIdUser, GeneralData generalData, String categoryId) throws Exception;
	public NewOrderResponse newOrder(String serverIp, String path, NewOrderRequest request);
	public SetFileResponse setFile(String serverIp, String path, NewOrderResponse response, FileUpload fileUpload);
	public User getUserData(String serverIp, String path, User user);
	public User insertUser(String serverIp, String path, User user);
	public User updateUser(String serverIp, String path, User user);
	public void setFeedBack(String serverIp, String path, String orderId, int feedbackval, String comment);
	public String getPaypalResponse(String idShop, String idUser, String responseData); 
}
