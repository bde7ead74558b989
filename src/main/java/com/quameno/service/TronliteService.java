package com.quameno.service;

import static com.quameno.util.StringUtils.UrlEncode;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.quameno.application.ApplicationMgr;
import com.quameno.bussinesslayer.Delivery;
import com.quameno.bussinesslayer.EcceImage;
import com.quameno.bussinesslayer.GeneralData;
import com.quameno.bussinesslayer.Payment;
import com.quameno.bussinesslayer.Product;
import com.quameno.bussinesslayer.User;
import com.quameno.service.dto.FileUpload;
import com.quameno.service.dto.NewOrderRequest;
import com.quameno.service.dto.NewOrderResponse;
import com.quameno.service.dto.SetFileResponse;
import com.quameno.util.ConnectionUtils;
import com.quameno.util.Constants;
import com.quameno.util.FileUtils;
import com.quameno.util.NLUtils;
import com.quameno.util.Pref;
import com.quameno.util.StringUtils;
import com.ephoto.photonew.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The only instance state is the Context. The one dependency between calls shown here is that
 * setFile falls back to the session id returned by newOrder when the upload carries none.
 */
public class TronliteService implements TronliteInteface {
    /**
     * Payment type strings are matched exactly and case-sensitively against Payment.getType() in
     * newOrder, to choose which payment detail fields follow payment_type.
     */
    private static final String PAYMENT_TYPE_INVOICE = "invoice";
    private static final String PAYMENT_TYPE_DEBIT = "debit";
    private static final String PAYMENT_TYPE_CREADITCARD = "creditcard";
    private static final String PAYMENT_TYPE_PAYPAL = "paypal";
    private static final String PAYMENT_TYPE_PAYPAL_VERIFY = "paypal_prepare";
    /**
     * These are the mode values for the four-argument getProductList. Only an exact match of
     * "internet" contacts the server; every other string, including "locale", reads the cached
     * file.
     */
    public static final String GET_PRODUCT_LIST_MODE_INTERNET = "internet";
    public static final String GET_PRODUCT_LIST_MODE_LOCAL = "locale";
    /**
     * Used for R.string lookups: the device_type label appended to hardware_model, and the
     * connection-error text put into failed responses. It must be non-null even on the error
     * paths, because the catch blocks call getString on it.
     */
    private Context mContext;

    /**
     * The Context is kept as given and no other setup happens, so every method can be called
     * directly after construction.
     */
    public TronliteService(Context pContext) {
            mContext = pContext;
    }

    /**
     * Builds one long Do=newOrder body, posts it once and wraps the reply in a NewOrderResponse.
     * Any exception while building or posting lands in the catch and yields a response with error
     * code 2 instead of propagating; this includes a null buyer, delivery, payment or payment
     * type. The method also changes the request it is given: image lists of photobook lines may be
     * reordered, and repeated print filenames are renamed in place.
     */
    @Override
    public NewOrderResponse newOrder(String pUrl, String httpContext, NewOrderRequest pNewOrderRequest) {
            // Despite the name, this holds the response object; every path through the method
            // assigns it before the return.
            NewOrderResponse xmlString = null;
            try {
                    StringBuffer path = new StringBuffer();
                    GeneralData generalData = pNewOrderRequest.getGeneralData();
                    // The request's encoding drives every UrlEncode call in this method. Client,
                    // clientversion, the device values and hardware_model are appended as they
                    // are, without encoding.
                    String encoding = generalData.getEncoding();
                    User buyerUser = pNewOrderRequest.getBuyerUser();
                    Delivery deliverUser = pNewOrderRequest.getDeliverUser();
                    Payment payment = pNewOrderRequest.getPayment();
                    
                    

                    // Every parameter after Do is added with a leading ampersand, so the body
                    // stays a valid key=value list whichever optional blocks are skipped.
                    path.append("Do=");
                    path.append("newOrder");
                    // Client is optional here, while both product-list requests always send it,
                    // even when empty.
                    if (!StringUtils.isEmpty(generalData.getClient())) {
                            path.append("&client=");
                            path.append(generalData.getClient());
                    }
                    path.append("&clientversion=");
                    path.append(generalData.getClientVersion());
                    // The key account is logged in its encoded form, the same text that is
                    // appended just below.
                    Log.v("request - keyaccount: ", UrlEncode(generalData.getKeyAccount(), encoding));
                    path.append("&keyaccount=");
                    path.append(UrlEncode(generalData.getKeyAccount(), encoding));
                    path.append("&customer=");
                    path.append(UrlEncode(generalData.getCustomer(), encoding));
                    path.append("&language=");
                    path.append(UrlEncode(generalData.getLanguage(), encoding));
                    path.append("&country=");
                    path.append(UrlEncode(generalData.getCountry(), encoding));
                    // Device data is optional as a whole. Each numeric field is sent only when
                    // non-zero and each text field only when non-empty, so a zero or empty value
                    // omits the key entirely.
                    if(pNewOrderRequest.getDeviceData()!= null && pNewOrderRequest.getDeviceData().getCameraResolution() != 0) {
                            path.append("&camera_resolution=");
                            path.append(pNewOrderRequest.getDeviceData().getCameraResolution());
                    }
                    if(pNewOrderRequest.getDeviceData() != null && pNewOrderRequest.getDeviceData().getMemory() != 0) {
                            path.append("&memory=");
                            path.append(pNewOrderRequest.getDeviceData().getMemory());
                    }
                    if(pNewOrderRequest.getDeviceData() != null && !StringUtils.isEmpty(pNewOrderRequest.getDeviceData().getOsName())) {
                            path.append("&os_name=");
                            path.append(pNewOrderRequest.getDeviceData().getOsName());
                    }
                    if(pNewOrderRequest.getDeviceData() != null && !StringUtils.isEmpty(pNewOrderRequest.getDeviceData().getOsVersion())) {
                            path.append("&os_version=");
                            path.append(pNewOrderRequest.getDeviceData().getOsVersion());
                    }
                    if(pNewOrderRequest.getDeviceData() != null && !StringUtils.isEmpty(pNewOrderRequest.getDeviceData().getHardwareVendor())) {
                            path.append("&hardware_vendor=");
                            path.append(pNewOrderRequest.getDeviceData().getHardwareVendor());
                    }
                    // hardware_model combines the device model with the device_type resource in
                    // parentheses. For example, model X1 with device type T gives "X1 (T)", and no
                    // model at all gives just "(T)".
                    String model = "";
                    if(pNewOrderRequest.getDeviceData() != null && !StringUtils.isEmpty(pNewOrderRequest.getDeviceData().getHardwareModel())) {
                        model +=pNewOrderRequest.getDeviceData().getHardwareModel();
                    }
                    if(mContext.getResources().getString(R.string.device_type) != null) {
                            // The separating space is added only after an existing model, so a
                            // device without a model gets no leading space.
                            if(!"".equals(model)) {
                                model = model + " ";
                            }
                            model = model + "(" + mContext.getResources().getString(R.string.device_type) + ")";
                    }
                    // The parameter is sent only when something was assembled, and the combined
                    // value is appended without URL encoding.
                    if(model != null && !"".equals(model)) {
                            path.append("&hardware_model=");
                            path.append(model);
                    }
                    // Login and password are always sent, even when empty. Each other buyer field
                    // below is sent only when non-empty.
                    path.append("&buyer_login=");
                    path.append(UrlEncode(buyerUser.getLogin(), encoding));
                    path.append("&buyer_password=");
                    path.append(UrlEncode(buyerUser.getPassword(), encoding));
                    if (!StringUtils.isEmpty(buyerUser.getTitle())) {
                            path.append("&buyer_title=");
                            path.append(UrlEncode(buyerUser.getTitle(), encoding));
                    }
                    if (!StringUtils.isEmpty(buyerUser.getFirstName())) {
                            path.append("&buyer_firstname=");
                            path.append(UrlEncode(buyerUser.getFirstName(), encoding));
                    }
                    if (!StringUtils.isEmpty(buyerUser.getLastName())) {
                            path.append("&buyer_lastname=");
                            path.append(UrlEncode(buyerUser.getLastName(), encoding));
                    }
                    if (!StringUtils.isEmpty(buyerUser.getStreet())) {
                            path.append("&buyer_street=");
                            path.append(UrlEncode(buyerUser.getStreet(), encoding));
                    }
                    if (!StringUtils.isEmpty(buyerUser.getCompany1())) {
                            path.append("&buyer_company1=");
                            path.append(UrlEncode(buyerUser.getCompany1(), encoding));
                    }
                    if (!StringUtils.isEmpty(buyerUser.getCompany2())) {
                            path.append("&buyer_company2=");
                            path.append(UrlEncode(buyerUser.getCompany2(), encoding));
                    }
                    if (!StringUtils.isEmpty(buyerUser.getPostalCode())) {
                            path.append("&buyer_zip=");
                            path.append(UrlEncode(buyerUser.getPostalCode(), encoding));
                    }
                    if (!StringUtils.isEmpty(buyerUser.getCity())) {
                            path.append("&buyer_city=");
                            path.append(UrlEncode(buyerUser.getCity(), encoding));
                    }
                    if (!StringUtils.isEmpty(buyerUser.getStateprov())) {
                            path.append("&buyer_stateprov=");
                            path.append(UrlEncode(buyerUser.getStateprov(), encoding));
                    }
                    // The buyer country comes from the general data country, not from the buyer
                    // record, and is always sent; delivery_country below uses the same value.
                    path.append("&buyer_country=");
                    path.append(UrlEncode(generalData.getCountry(), encoding));
                    if (!StringUtils.isEmpty(buyerUser.getEmail())) {
                            path.append("&buyer_email=");
                            path.append(UrlEncode(buyerUser.getEmail(), encoding));
                    }
                    if (!StringUtils.isEmpty(buyerUser.getMobile())) {
                            path.append("&buyer_mobile=");
                            path.append(UrlEncode(buyerUser.getMobile(), encoding));
                    }
                    if (!StringUtils.isEmpty(buyerUser.getPhone())) {
                            path.append("&buyer_phone=");
                    path.append(UrlEncode(buyerUser.getPhone(), encoding));
                    }
                    if (!StringUtils.isEmpty(buyerUser.getBirthday())) {
                            path.append("&buyer_birthday=");
                            path.append(UrlEncode(buyerUser.getBirthday(), encoding));
                    }
                    // The buyer's first external user id travels under the key buyer_userid, and
                    // only when set.
                    if (!StringUtils.isEmpty(buyerUser.getExternalUserID1())) {
                                    path.append("&buyer_userid=");
                                    path.append(UrlEncode(buyerUser.getExternalUserID1(), encoding));
                    }

                    // payment_type is always sent, and the exact type then picks a block. Debit
                    // adds five bank fields, creditcard adds five card fields, paypal adds four
                    // PayPal fields, and paypal_prepare adds the same four keys with empty values.
                    // Any other type, such as invoice, adds nothing more. A null type makes equals
                    // throw, which ends in the error-code-2 response.
                    path.append("&payment_type=");
                    path.append(UrlEncode(payment.getType(), encoding));
                    if (payment.getType().equals(PAYMENT_TYPE_DEBIT)) {
                            path.append("&payment_debit_accountowner=");
                            path.append(UrlEncode(payment.getDebitAccountOwner(), encoding));
                            path.append("&payment_debit_accountnumber=");
                            path.append(UrlEncode(payment.getDebitAccountNumber(), encoding));
                            path.append("&payment_debit_bankcode=");
                            path.append(UrlEncode(payment.getDebitBankcode(), encoding));
                            path.append("&payment_debit_bankname=");
                            path.append(UrlEncode(payment.getDebitBankname(), encoding));
                            path.append("&payment_debit_bankcountry=");
                            path.append(UrlEncode(payment.getDebitBankCountry(), encoding));
                    } else if (payment.getType().equals(PAYMENT_TYPE_CREADITCARD)) {
                            path.append("&payment_creditcard_cardowner=");
                            path.append(UrlEncode(payment.getCreditcardCardowner(), encoding));
                            path.append("&payment_creditcard_cardnumber=");
                            path.append(UrlEncode(payment.getCreditcardCardnumber(), encoding));
                            path.append("&payment_creditcard_cardtype=");
                            path.append(UrlEncode(payment.getCreditcardCardtype(), encoding));
                            path.append("&payment_creditcard_validuntil=");
                            path.append(UrlEncode(payment.getCreditcardValiduntil(), encoding));
                            path.append("&payment_creditcard_cvn=");
                            path.append(UrlEncode(payment.getCreditcardCvn(), encoding));
                    } else if (payment.getType().equals(PAYMENT_TYPE_PAYPAL)) {
                            path.append("&payment_paypal_email=");
                            path.append(UrlEncode(payment.getPaypalEmail(), encoding));
                            path.append("&payment_paypal_token=");
                            path.append(UrlEncode(payment.getPaypalToken(), encoding));
                            path.append("&payment_paypal_return_url=");
                            path.append(UrlEncode(payment.getPaypalReturnUrl(), encoding));
                            path.append("&payment_paypal_cancel_url=");
                            path.append(UrlEncode(payment.getPaypalCancelUrl(), encoding));
                    } else if (payment.getType().equals(PAYMENT_TYPE_PAYPAL_VERIFY)) {
                            // The four PayPal keys are present but carry no values, e.g.
                            // "&payment_paypal_email=&payment_paypal_token=".
                            path.append("&payment_paypal_email=");
                            path.append("");
                            path.append("&payment_paypal_token=");
                            path.append("");
                            path.append("&payment_paypal_return_url=");
                            path.append("");
                            path.append("&payment_paypal_cancel_url=");
                            path.append("");
                    } 
                    // Each prepaid card code becomes its own payment_vouchers parameter. A null or
                    // empty list adds nothing.
                    if(payment.getPrepaidCardCode() != null && payment.getPrepaidCardCode().size() > 0) {
                        for (String prepaidCardCode : payment.getPrepaidCardCode()) {
                            path.append("&payment_vouchers=");
                            path.append(UrlEncode(prepaidCardCode, encoding));
                        }
                    }
                    // Vouchers use the same repeated key as the prepaid codes, so the body lists
                    // prepaid codes first and vouchers after them under one name.
                    if(payment.getVouchers() != null && payment.getVouchers().size() > 0) {
                        for (String voucher : payment.getVouchers()) {
                            path.append("&payment_vouchers=");
                            path.append(UrlEncode(voucher, encoding));
                        }
                    }

                    // Every delivery field is optional and skipped when empty, unlike the buyer
                    // block, which always sends login and password.
                    if (!StringUtils.isEmpty(deliverUser.getDeliverType())) {
                            path.append("&delivery_type=");
                            path.append(UrlEncode(deliverUser.getDeliverType(), encoding));
                    }
                    if (!StringUtils.isEmpty(deliverUser.getLogin())) {
                            path.append("&delivery_login=");
                            path.append(UrlEncode(deliverUser.getLogin(), encoding));
                    }
                    if (!StringUtils.isEmpty(deliverUser.getPassword())) {
                            path.append("&delivery_password=");
                            path.append(UrlEncode(deliverUser.getPassword(), encoding));
                    }
                    if (!StringUtils.isEmpty(deliverUser.getTitle())) {
                            path.append("&delivery_title=");
                            path.append(UrlEncode(deliverUser.getTitle(), encoding));
                    }
                    if (!StringUtils.isEmpty(deliverUser.getFirstName())) {
                            path.append("&delivery_firstname=");
                            path.append(UrlEncode(deliverUser.getFirstName(), encoding));
                    }
                    if (!StringUtils.isEmpty(deliverUser.getLastName())) {
                            path.append("&delivery_lastname=");
                            path.append(UrlEncode(deliverUser.getLastName(), encoding));
                    }
                    if (!StringUtils.isEmpty(deliverUser.getStreet())) {
                            path.append("&delivery_street=");
                            path.append(UrlEncode(deliverUser.getStreet(), encoding));
                    }
                    if (!StringUtils.isEmpty(deliverUser.getCompany1())) {
                            path.append("&delivery_company1=");
                            path.append(UrlEncode(deliverUser.getCompany1(), encoding));
                    }
                    if (!StringUtils.isEmpty(deliverUser.getCompany2())) {
                            path.append("&delivery_company2=");
                            path.append(UrlEncode(deliverUser.getCompany2(), encoding));
                    }
                    if (!StringUtils.isEmpty(deliverUser.getPostalCode())) {
                            path.append("&delivery_zip=");
                            path.append(UrlEncode(deliverUser.getPostalCode(), encoding));
                    }
                    if (!StringUtils.isEmpty(deliverUser.getCity())) {
                            path.append("&delivery_city=");
                            path.append(UrlEncode(deliverUser.getCity(), encoding));
                    }
                    if (!StringUtils.isEmpty(deliverUser.getStateprov())) {
                            path.append("&delivery_stateprov=");
                            path.append(UrlEncode(deliverUser.getStateprov(), encoding));
                    }
                    path.append("&delivery_country=");
                    path.append(UrlEncode(generalData.getCountry(), encoding));
                    if (!StringUtils.isEmpty(deliverUser.getEmail())) {
                            path.append("&delivery_email=");
                            path.append(UrlEncode(deliverUser.getEmail(), encoding));
                    }
                    if (!StringUtils.isEmpty(deliverUser.getMobile())) {
                            path.append("&delivery_mobile=");
                            path.append(UrlEncode(deliverUser.getMobile(), encoding));
                    }
                    if (!StringUtils.isEmpty(deliverUser.getPhone())) {
                            path.append("&delivery_phone=");
                            path.append(UrlEncode(deliverUser.getPhone(), encoding));
                    }
                    if (!StringUtils.isEmpty(deliverUser.getBirthday())) {
                            path.append("&delivery_birthday=");
                            path.append(UrlEncode(deliverUser.getBirthday(), encoding));
                    }
                    // count numbers the order lines from 1 and prefixes their keys; for example,
                    // the second product sends ol2_productid, ol2_amount and ol2_filename1. It is
                    // also the suffix used when a duplicate file is renamed.
                    int count = 0;
                    if (pNewOrderRequest.getOrderProducts() != null) {
                            // Collects every filename already sent in this order, across all lines
                            // and after any renaming. The duplicate check below searches it.
                            ArrayList<String> images = new ArrayList<String>();
                            Iterator<Product> it = pNewOrderRequest.getOrderProducts().iterator();
                            while (it.hasNext()) {
                                    Product orderProduct = it.next();
                                    // This per-line file index is incremented before use, so a
                                    // line's first file is sent as filename1 and role1.
                                    int numOfImage = 0;
                                    count++;
                                    path.append("&ol" + count + "_productid=");
                                    path.append(orderProduct.getProductId());
                                    path.append("&ol" + count + "_amount=");
                                    path.append(orderProduct.getAmount());
                                    if (orderProduct.getImages() != null) {
                                            // Only photobooks qualify: the lower-cased category
                                            // must be in CATEGORIES_PHOTOBOOKS and
                                            // NLUtils.hasBackCover must be true. Those lines get
                                            // their cover_back image moved to the front, so it is
                                            // sent as filename1.
                                            boolean bUseBackCover = false;
                                            if (   Constants.CATEGORIES_PHOTOBOOKS.contains(orderProduct.getDisplayCategory().toLowerCase())
                                                && NLUtils.hasBackCover(orderProduct)) {
                                                bUseBackCover = true;
                                            }
                                            if (bUseBackCover) {
                                                for (EcceImage orderImage : orderProduct.getImages()) {
                                                    if ("cover_back".equals(orderImage.getRole())) {
                                                        // If the cover_back image is already first, nothing
                                                        // changes and the loop keeps looking.
                                                        if (orderProduct.getImages().indexOf(orderImage) != 0) {
                                                            // Sort order images
                                                            orderProduct.getImages().remove(orderImage);
                                                            orderProduct.getImages().add(0, orderImage);
                                                            // Leaves the for-each right after the list was
                                                            // changed, since continuing to iterate a list just
                                                            // modified can throw
                                                            // ConcurrentModificationException.
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                            // Iterates the possibly reordered list, so the
                                            // filename indices follow the new order.
                                            Iterator<EcceImage> itImage = orderProduct.getImages().iterator();
                                            while (itImage.hasNext()) {
                                                    EcceImage orderImage = itImage.next();
                                                    // fileName starts as the image's own name and is
                                                    // replaced only when the rename below applies; it is
                                                    // the name that gets sent.
                                                    String fileName = orderImage.getFilename();
                                                    Log.d("order3", orderImage.getFilepath());
                                                    // The category is compared case-sensitively here,
                                                    // unlike the lower-cased photobook check above.
                                                    // Images whose path contains "Acme Photo Orders"
                                                    // are never renamed. A name counts as repeated only
                                                    // if an earlier image in this order, in any line,
                                                    // was sent under it.
                                                    if ((orderProduct.getDisplayCategory().equals("prints") ||
                                                                    orderProduct.getDisplayCategory().equals("saveyourmemories")) &&
                                                                    !orderImage.getFilepath().contains("Acme Photo Orders") &&
                                                                    images.contains(orderImage.getFilename())) {

                                                            String oldFileName = orderImage.getFilename();
                                                            String oldFilePath = orderImage.getFilepath();
                                                            fileName = oldFileName.substring(0, oldFileName.lastIndexOf(".")) + "_" + count + oldFileName.substring(oldFileName.lastIndexOf("."), oldFileName.length());
                                                            // Swaps the old filename at the end of the path for
                                                            // the new one, so /sd/pics/photo.jpg becomes
                                                            // /sd/pics/photo_2.jpg. This relies on the path
                                                            // ending with the filename.
                                                            oldFilePath = oldFilePath.substring(0, oldFilePath.length() - oldFileName.length()) + fileName;
                                                            // Writes the new name and path into the request's
                                                            // image object, so the caller sees the renamed
                                                            // values after this method returns.
                                                            orderImage.setFilename(fileName);
                                                            orderImage.setFilepath(oldFilePath);

                                                    }

                                                    // This check sits inside the image loop, so a line
                                                    // with no images sends no background color.
                                                    if (!TextUtils.isEmpty(orderProduct.getmBackgroundColor())) {
                                                            path.append("&ol" + count + "_backgroundcolor=" + UrlEncode(orderProduct.getmBackgroundColor(), encoding));
                                                    }

                                                // The index grows once per image sent, so within a
                                                // line the images are numbered 1, 2, 3 in list
                                                // order.
                                                numOfImage++;
                                                    path.append("&ol" + count + "_filename" + numOfImage + "=");
                                                    path.append(UrlEncode(fileName, encoding));
                                                    Log.d("order3", "new order append: " + fileName);
                                                    // Records the name as sent, so a later image is
                                                    // compared against the renamed value rather than the
                                                    // original.
                                                    images.add(fileName); 
                                                    // The role uses the same index as the filename just
                                                    // appended, pairing each file with its role.
                                                    path.append("&ol" + count + "_role" + numOfImage + "=");
                                                    path.append(UrlEncode(orderImage.getRole(), encoding));
                                            }
                                    }
                                    // A CSV address file adds one more file entry after the
                                    // images, with role "addresses". It is sent only if the file
                                    // exists on the device.
                                    if(orderProduct.getCvsFilePath() != null && !orderProduct.getCvsFilePath().equals("")) {
                                            numOfImage++;
                                            // Only the file's name goes into the body, not its
                                            // path.
                                            File cvsfile = new File(orderProduct.getCvsFilePath());
                                            if(cvsfile.exists()) {
                                                path.append("&ol" + count + "_filename" + numOfImage + "=");
                                                path.append(UrlEncode(cvsfile.getName(), encoding));
                                                path.append("&ol" + count + "_role" + numOfImage + "=");
                                                path.append(UrlEncode("addresses", encoding));
                                            }
                                    }
                            }
                    }

                    // The request goes out only after the whole body is built. The
                    // NewOrderResponse constructor parses the reply, and any exception it throws
                    // also ends in the catch.
                    String result = ConnectionUtils.postRequest(pUrl, httpContext, path.toString());
                    xmlString = new NewOrderResponse(result);
            } catch (Exception e) {
                    // Error code 2 with the connection-error string is the same failure shape used
                    // by setFile and getProductList.
                    xmlString = new NewOrderResponse();
                    xmlString.setErrorCode(2);
                    xmlString.setErrorText(mContext				
                                    .getString(R.string.common_msgerror_connectserver));
            }
            return xmlString;
    }

    /**
     * In internet mode, posts Do=getProductList and parses the XML into products. It then caches
     * the raw XML as projectList.txt in the config folder and clears carousel.xml and the stored
     * carousel category data. In any other mode it parses the cached file instead. In internet
     * mode, network and parse failures surface as TronliteException; local failures return null.
     */
    public ArrayList<Product> getProductList(String pUrl, String httpContent, GeneralData pGeneralData, String pMode) throws TronliteException, Exception {
            ArrayList<Product> productList = null;
            // A null pMode throws here, outside any try block, so the caller receives the
            // NullPointerException directly.
            if(pMode.equals(GET_PRODUCT_LIST_MODE_INTERNET)) {
                try {
                        StringBuffer path = new StringBuffer();
                        String encoding = pGeneralData.getEncoding();
                        path.append("Do=");
                        path.append("getProductList");
                        path.append("&country=");
                        path.append(UrlEncode(pGeneralData.getCountry(), encoding));
                        path.append("&language=");
                        path.append(UrlEncode(pGeneralData.getLanguage(), encoding));
                        // Unlike newOrder, this request sends the encoding name itself, unencoded.
                        // Client is sent even when empty; customer is sent only when non-empty.
                        path.append("&encoding=");
                        path.append(encoding);
                        path.append("&client=");
                        path.append(UrlEncode(pGeneralData.getClient(), encoding));
                        path.append("&clientversion=");
                        path.append(pGeneralData.getClientVersion());
                        path.append("&keyaccount=");
                        path.append(UrlEncode(pGeneralData.getKeyAccount(), encoding));
                        if (!StringUtils.isEmpty(pGeneralData.getCustomer())) {
                                path.append("&customer=");
                                path.append(UrlEncode(pGeneralData.getCustomer(), encoding));
                        }
                        // The full reply is logged below before parsing.
                        String xmlString = ConnectionUtils.postRequest(pUrl, httpContent, path.toString());
                        Log.d("productList", xmlString);
                        // Parsing happens before the cache write, so a reply that fails to parse
                        // leaves the previous projectList.txt in place.
                        productList = Product.stringToProduct(xmlString);

                        // This is the file the local branch reads back; each successful fetch
                        // replaces it.
                        FileUtils.writeFile(Constants.ROOT_FOLDER_FILE + pGeneralData.getConfigFolder() + "/projectList.txt", xmlString);
                        // After the new list is stored, carousel.xml is deleted and the carousel
                        // categories are nulled in ApplicationMgr and in Pref, so no carousel data
                        // from before the fetch remains.
                        if (new File(Constants.ROOT_FOLDER_FILE + ApplicationMgr.getInstance().getGeneralData().getConfigFolder() + "/carousel.xml").exists()) {
                            FileUtils.deleteFile(Constants.ROOT_FOLDER_FILE + ApplicationMgr.getInstance().getGeneralData().getConfigFolder() + "/carousel.xml");
                        }
                        ApplicationMgr.getInstance().setCarouselConfigCategories(null);   
                        // Pref needs a Context from ApplicationMgr. Without one, the in-memory
                        // reset above still happens; only the Pref reset is skipped, with a log
                        // entry.
                        if (ApplicationMgr.getInstance().hasContext())
                                new Pref(ApplicationMgr.getInstance().getTemporaryContext()).setCategoryListData(null);
                        else
                                Log.e("", "No context available to set carouselConfigCategories to null in Pref");
                } catch (TronliteException ex) {
                        // A TronliteException from parsing or writing keeps its own code and text.
                        // Any other exception is replaced by code "2" and the connection-error
                        // string.
                        throw ex;
                } catch (Exception e) {
                        e.printStackTrace();
                        TronliteException ex = new TronliteException();
                        ex.setErrorCode("2");
                        ex.setErrorText(mContext.getString(R.string.common_msgerror_connectserver));
                        throw ex;
                }
            } else {
                try {
                        // Any failure here, such as a missing or unreadable cache file, is
                        // swallowed and productList stays null, so callers using local mode must
                        // handle a null result.
                        String xmlString = FileUtils.readFileString(Constants.ROOT_FOLDER_FILE + pGeneralData.getConfigFolder() + "/projectList.txt");
                        productList = Product.stringToProduct(xmlString);
                } catch (Exception e) {
                }

            }
            return productList;
    }

    /**
     * Sends the same getProductList body as the internet branch above, but returns the raw XML
     * unparsed and touches neither the cache nor the carousel data. Any exception becomes a
     * TronliteException with code "2".
     */
    public String getProductList(String pUrl, String httpContent, GeneralData pGeneralData) throws Exception {
            try {
                    StringBuffer path = new StringBuffer();
                    String encoding = pGeneralData.getEncoding();
                    path.append("Do=");
                    path.append("getProductList");
                    path.append("&country=");
                    path.append(UrlEncode(pGeneralData.getCountry(), encoding));
                    path.append("&language=");
                    path.append(UrlEncode(pGeneralData.getLanguage(), encoding));
                    path.append("&encoding=");
                    path.append(encoding);
                    path.append("&client=");
                    path.append(UrlEncode(pGeneralData.getClient(), encoding));
                    path.append("&clientversion=");
                    path.append(pGeneralData.getClientVersion());
                    path.append("&keyaccount=");
                    path.append(UrlEncode(pGeneralData.getKeyAccount(), encoding));
                    if (!StringUtils.isEmpty(pGeneralData.getCustomer())) {
                            path.append("&customer=");
                            path.append(UrlEncode(pGeneralData.getCustomer(), encoding));
                    }
                    String xmlString = ConnectionUtils.postRequest(pUrl, httpContent, path.toString());

                    // The caller gets the reply text exactly as postRequest returned it.
                    return xmlString;
            } catch (Exception e) {
                    TronliteException ex = new TronliteException();
                    ex.setErrorCode("2");
                    ex.setErrorText(mContext
                                    .getString(R.string.common_msgerror_connectserver));
                    throw ex;
            }

    }

    /**
     * Uploads one file for an order. The session id stored in the FileUpload is used when it is
     * non-null and non-empty; otherwise the one from the NewOrderResponse is used. If the response
     * is null in that second case, the NullPointerException ends in the error-code-2 response.
     */
    public SetFileResponse setFile(String pUrl, String httpContext,
                    NewOrderResponse pNewOrderResponse, FileUpload pFileUpload) {
            SetFileResponse setFileResponse = null;
            try {
                    String result = "";
                    // Both a null and an empty session id in the upload lead to the fallback
                    // branch.
                    if (pFileUpload.getSessionId() != null
                                    && !pFileUpload.getSessionId().equals("")) {
                            
                    result = ConnectionUtils.setFile(pUrl, httpContext,
                                    pFileUpload.getSessionId(), pFileUpload);
                    } else {
                            result = ConnectionUtils.setFile(pUrl, httpContext,
                                            pNewOrderResponse.getSessionId(), pFileUpload);
                    }
                    // The SetFileResponse constructor parses the reply; an exception there is
                    // caught like a connection failure.
                    setFileResponse = new SetFileResponse(result);
            } catch (Exception e) {
                    setFileResponse = new SetFileResponse();
                    setFileResponse.setErrorCode(2);
                    setFileResponse.setErrorText(mContext
                                    .getString(R.string.common_msgerror_connectserver));
            }

            return setFileResponse;
    }

    /**
     * Sends a rating and a comment for a session, then ignores both the reply and any exception,
     * so the caller learns nothing about success. The session id and rating go in unencoded. The
     * comment is always UTF-8 encoded, independent of any GeneralData encoding.
     */
    public void setFeedBack(String pUrl, String httpContext, String pSessionID,
                    int pRatingScale, String pComment) {
            try {
                    StringBuffer path = new StringBuffer();
                    path.append("Do=");
                    path.append("setFeedback");
                    path.append("&sessionID=");
                    path.append(pSessionID);
                    path.append("&rating=");
                    path.append(pRatingScale);
                    path.append("&comment=");
                    path.append(UrlEncode(pComment, "UTF-8"));
                    // The reply is not read; the method returns nothing either way.
                    ConnectionUtils.postRequest(pUrl, httpContext, path.toString());
            } catch (Exception e) {
            }
    }

    /**
     * Uses the ER_Do key set and names keyvalue.tmpl in ER_NextTemplate, instead of the Do= keys
     * used for orders. Login, password and key account are each sent only when non-empty. The
     * passed User is filled in place and returned: getErrFromResponseString sets its error state
     * first, and fields are parsed only when that leaves code 0.
     */
    public User getUserData(String pUrl, String httpContent, User pUser) {
            try {
                    StringBuffer path = new StringBuffer();
                    path.append("ER_Do=");
                    path.append("getUserData");
                    if (!StringUtils.isEmpty(pUser.getLogin())) {
                            path.append("&ER_AuthLogin=");
                            path.append(UrlEncode(pUser.getLogin(),
                                            "UTF-8"));
                    }
                    if (!StringUtils.isEmpty(pUser.getPassword())) {
                            path.append("&ER_AuthPassword=");
                            path.append(UrlEncode(pUser.getPassword(),
                                            "UTF-8"));
                    }
                    // The key account is optional here, whereas newOrder always sends keyaccount.
                    if (!StringUtils.isEmpty(pUser.getKeyAccount())) {
                            path.append("&ER_KeyAccountID=");
                            path.append(UrlEncode(pUser.getKeyAccount(),
                                            "UTF-8"));
                    }
                    path.append("&ER_NextTemplate=");
                    path.append("keyvalue.tmpl");
                    String xmlString = ConnectionUtils.postRequest(pUrl, httpContent,
                                    path.toString());
                    Log.d("titl", xmlString);
                    // check error

                    pUser.getErrFromResponseString(xmlString, mContext);
                    // Parsing only after a zero error code leaves the user's fields unchanged when
                    // the reply carries an error.
                    if (pUser.getErrCode() == 0) {
                            pUser.parseResponseString(xmlString);
                    }
                    Log.d("titl", pUser.getErrCode() + "");
            } catch (Exception e) {
                    // On an exception the code is 2, but the text is the exception message, which
                    // can be null, rather than the resource string the order calls use.
                    pUser.setErrCode(2);
                    pUser.setErrText(e.getMessage());
                    Log.d("titl", String.valueOf(e.getMessage()));
            }
            return pUser;
    }

    /**
     * Sends every non-empty profile field under Ecom_ShipTo and PTSData keys, authenticated with
     * ER_AuthLogin and ER_AuthPassword. It then handles the reply the way getUserData does,
     * mutating and returning the passed User.
     */
    public User updateUser(String pUrl, String httpContent, User pUser) {
            try {
                    StringBuffer path = new StringBuffer();
                    path.append("ER_Do=");
                    path.append("updateUser");
                    if (!StringUtils.isEmpty(pUser.getLogin())) {
                            path.append("&ER_AuthLogin=");
                            path.append(UrlEncode(pUser.getLogin(),
                                            "UTF-8"));
                    }
                    if (!StringUtils.isEmpty(pUser.getPassword())) {
                            path.append("&ER_AuthPassword=");
                            path.append(UrlEncode(pUser.getPassword(),
                                            "UTF-8"));
                    }
                    if (!StringUtils.isEmpty(pUser.getEmail())) {
                            path.append("&Ecom_ShipTo_Online_Email=");
                            path.append(UrlEncode(pUser.getEmail(),
                                            "UTF-8"));
                    }
                    if (!StringUtils.isEmpty(pUser.getMnemonic())) {
                            path.append("&ER_Mnemonic=");
                            path.append(UrlEncode(pUser.getMnemonic(),
                                            "UTF-8"));
                    }
                    if (!StringUtils.isEmpty(pUser.getFirstName())) {
                            path.append("&Ecom_ShipTo_Postal_Name_First=");
                            path.append(UrlEncode(pUser.getFirstName(),
                                            "UTF-8"));
                    }
                    if (!StringUtils.isEmpty(pUser.getLastName())) {
                            path.append("&Ecom_ShipTo_Postal_Name_Last=");
                            path.append(UrlEncode(pUser.getLastName(),
                                            "UTF-8"));
                    }
                    if (!StringUtils.isEmpty(pUser.getStreet())) {
                            path.append("&Ecom_ShipTo_Postal_Street_Line1=");
                            path.append(UrlEncode(pUser.getStreet(),
                                            "UTF-8"));
                    }
                    if (!StringUtils.isEmpty(pUser.getTitle())) {
                            path.append("&Ecom_ShipTo_Postal_Name_Prefix=");
                            path.append(UrlEncode(pUser.getTitle(),
                                            "UTF-8"));
                    }
                    if (!StringUtils.isEmpty(pUser.getCity())) {
                            path.append("&Ecom_ShipTo_Postal_City=");
                            path.append(UrlEncode(pUser.getCity(),
                                            "UTF-8"));
                    }
                    if (!StringUtils.isEmpty(pUser.getPostalCode())) {
                            path.append("&Ecom_ShipTo_Postal_PostalCode=");
                            path.append(UrlEncode(pUser.getPostalCode(),
                                            "UTF-8"));
                    }
                    if (!StringUtils.isEmpty(pUser.getStateprov())) {
                            path.append("&Ecom_ShipTo_Postal_StateProv=");
                            path.append(UrlEncode(pUser.getStateprov(),
                                            "UTF-8"));
                    }
                    // Country comes from the user record here, unlike newOrder, which takes it
                    // from the general data.
                    if (!StringUtils.isEmpty(pUser.getCountry())) {
                            path.append("&Ecom_ShipTo_Postal_CountryCode=");
                            path.append(UrlEncode(pUser.getCountry(),
                                            "UTF-8"));
                    }
                    if (!StringUtils.isEmpty(pUser.getCompany1())) {
                            path.append("&Ecom_ShipTo_Postal_Street_Company1=");
                            path.append(UrlEncode(pUser.getCompany1(),
                                            "UTF-8"));
                    }
                    if (!StringUtils.isEmpty(pUser.getCompany2())) {
                            path.append("&Ecom_ShipTo_Postal_Street_Company2=");
                            path.append(UrlEncode(pUser.getCompany2(),
                                            "UTF-8"));
                    }
                    if (!StringUtils.isEmpty(pUser.getPoBox())) {
                            path.append("&Ecom_ShipTo_Postal_Street_PoBox=");
                            path.append(UrlEncode(pUser.getPoBox(),
                                            "UTF-8"));
                    }
                    if (!StringUtils.isEmpty(pUser.getSuburb())) {
                            path.append("&Ecom_ShipTo_Postal_Suburb=");
                            path.append(UrlEncode(pUser.getSuburb(),
                                            "UTF-8"));
                    }
                    if (!StringUtils.isEmpty(pUser.getMobile())) {
                            path.append("&Ecom_ShipTo_Telecom_Mobile_Number=");
                            path.append(UrlEncode(pUser.getMobile(),
                                            "UTF-8"));
                    }
                    // Birthday is skipped when empty and also when StringUtils.isBlank reports it
                    // blank.
                    if (!StringUtils.isEmpty(pUser.getBirthday()) && !StringUtils.isBlank(pUser.getBirthday())) {
                            path.append("&PTSData_Birthday=");
                            path.append(UrlEncode(pUser.getBirthday(),
                                            "UTF-8"));
                    }
                    if (!StringUtils.isEmpty(pUser.getPhone())) {
                            path.append("&Ecom_ShipTo_Telecom_Phone_Number=");
                            path.append(UrlEncode(pUser.getPhone(),
                                            "UTF-8"));
                    }
                    if (!StringUtils.isEmpty(pUser.getEmail())) {
                            path.append("&Ecom_ShipTo_Online_Email=");
                            path.append(UrlEncode(pUser.getEmail(),
                                            "UTF-8"));
                    }
                    if (!StringUtils.isEmpty(pUser.getKeyAccount())) {
                            path.append("&ER_KeyAccountID=");
                            path.append(UrlEncode(pUser.getKeyAccount(),
                                            "UTF-8"));
                    }
                    //Check newsletter setting
                    if (pUser.getNewsletter() > -1) {
                        // The consent flags are tri-state ints. Any value of -1 or below sends
                        // nothing, 1 sends y, 0 sends n, and other positive values also send
                        // nothing. For example, a newsletter value of 0 adds
                        // "&PTSData_Newsletter=n".
                        if (pUser.getNewsletter() == 1) {
                            path.append("&PTSData_Newsletter=");
                            path.append(UrlEncode("y", "UTF-8"));
                        } else if (pUser.getNewsletter() == 0) {
                            path.append("&PTSData_Newsletter=");
                            path.append(UrlEncode("n", "UTF-8"));
                        }
                    }
                    //Check privacy policy setting
                    if (pUser.getPrivacyPolicyAgreed() > -1) {
                        // Same tri-state rule as the newsletter flag: 1 gives y, 0 gives n,
                        // anything else is omitted.
                        if (pUser.getPrivacyPolicyAgreed() == 1) {
                            path.append("&PTSData_PrivacyPolicyAgreed=");
                            path.append(UrlEncode("y", "UTF-8"));
                        } else if (pUser.getPrivacyPolicyAgreed() == 0) {
                            path.append("&PTSData_PrivacyPolicyAgreed=");
                            path.append(UrlEncode("n", "UTF-8"));
                        }
                    }
                    //Check third party transfer setting
                    if (pUser.getThirdPartyTransferAgreed() > -1) {
                        // Same tri-state rule again, under the third-party-transfer key.
                        if (pUser.getThirdPartyTransferAgreed() == 1) {
                            path.append("&PTSData_ThirdPartyTransferAgreed=");
                            path.append(UrlEncode("y", "UTF-8"));
                        } else if (pUser.getThirdPartyTransferAgreed() == 0) {
                            path.append("&PTSData_ThirdPartyTransferAgreed=");
                            path.append(UrlEncode("n", "UTF-8"));
                        }
                    }
                    //Check terms agreement
                    if (pUser.getTermsAgreed() > -1) {
                        // Same tri-state rule, for the terms agreement.
                        if (pUser.getTermsAgreed() == 1) {
                            path.append("&PTSData_TermsAgreed=");
                            path.append(UrlEncode("y", "UTF-8"));
                        } else if (pUser.getTermsAgreed() == 0) {
                            path.append("&PTSData_TermsAgreed=");
                            path.append(UrlEncode("n", "UTF-8"));
                        }
                    }
                    
                    // ER_IsFinal=1 and the template name are appended last on every call,
                    // whichever optional fields were skipped.
                    path.append("&ER_IsFinal=");
                    path.append(1);
                    path.append("&ER_NextTemplate=");
                    path.append("keyvalue.tmpl");
                    // The reply is handled as in getUserData: error state first, then field
                    // parsing only on code 0.
                    String xmlString = ConnectionUtils.postRequest(pUrl, httpContent,
                                    path.toString());
                    // check error
                    pUser.getErrFromResponseString(xmlString, mContext);
                    if (pUser.getErrCode() == 0) {
                            pUser.parseResponseString(xmlString);
                    }
            } catch (Exception e) {
                    pUser.setErrCode(2);
                    pUser.setErrText(e.getMessage());
            }
            return pUser;
    }

    /**
     * Creates an account. Login and both password values go under ER_Login, ER_Password1 and
     * ER_Password2 instead of the ER_Auth keys. Profile fields, consent flags, closing parameters
     * and reply handling otherwise follow updateUser, and the passed User is mutated and returned.
     */
    public User insertUser(String pUrl, String httpContent, User pUser) {
            try {
                    StringBuffer path = new StringBuffer();
                    path.append("ER_Do=");
                    path.append("insertUser");
                    if (!StringUtils.isEmpty(pUser.getLogin())) {
                            path.append("&ER_Login=");
                            path.append(UrlEncode(pUser.getLogin(),
                                            "UTF-8"));
                    }
                    if (!StringUtils.isEmpty(pUser.getPassword())) {
                            path.append("&ER_Password1=");
                            path.append(UrlEncode(pUser.getPassword(),
                                            "UTF-8"));
                    }
                    // The second password is sent as its own value; no comparison with the first
                    // happens here.
                    if (!StringUtils.isEmpty(pUser.getPassword2())) {
                            path.append("&ER_Password2=");
                            path.append(UrlEncode(pUser.getPassword2(),
                                            "UTF-8"));
                    }
                    if (!StringUtils.isEmpty(pUser.getEmail())) {
                            path.append("&Ecom_ShipTo_Online_Email=");
                            path.append(UrlEncode(pUser.getEmail(),
                                            "UTF-8"));
                    }
                    if (!StringUtils.isEmpty(pUser.getMnemonic())) {
                            path.append("&ER_Mnemonic=");
                            path.append(UrlEncode(pUser.getMnemonic(),
                                            "UTF-8"));
                    }
                    if (!StringUtils.isEmpty(pUser.getFirstName())) {
                            path.append("&Ecom_ShipTo_Postal_Name_First=");
                            path.append(UrlEncode(pUser.getFirstName(),
                                            "UTF-8"));
                    }
                    if (!StringUtils.isEmpty(pUser.getLastName())) {
                            path.append("&Ecom_ShipTo_Postal_Name_Last=");
                            path.append(UrlEncode(pUser.getLastName(),
                                            "UTF-8"));
                    }
                    if (!StringUtils.isEmpty(pUser.getStreet())) {
                            path.append("&Ecom_ShipTo_Postal_Street_Line1=");
                            path.append(UrlEncode(pUser.getStreet(),
                                            "UTF-8"));
                    }
                    if (!StringUtils.isEmpty(pUser.getTitle())) {
                            path.append("&Ecom_ShipTo_Postal_Name_Prefix=");
                            path.append(UrlEncode(pUser.getTitle(),
                                            "UTF-8"));
                    }
                    if (!StringUtils.isEmpty(pUser.getCity())) {
                            path.append("&Ecom_ShipTo_Postal_City=");
                            path.append(UrlEncode(pUser.getCity(),
                                            "UTF-8"));
                    }
                    if (!StringUtils.isEmpty(pUser.getPostalCode())) {
                            path.append("&Ecom_ShipTo_Postal_PostalCode=");
                            path.append(UrlEncode(pUser.getPostalCode(),
                                            "UTF-8"));
                    }
                    if (!StringUtils.isEmpty(pUser.getStateprov())) {
                            path.append("&Ecom_ShipTo_Postal_StateProv=");
                            path.append(UrlEncode(pUser.getStateprov(),
                                            "UTF-8"));
                    }
                    if (!StringUtils.isEmpty(pUser.getCountry())) {
                            path.append("&Ecom_ShipTo_Postal_CountryCode=");
                            path.append(UrlEncode(pUser.getCountry(),
                                            "UTF-8"));
                    }
                    if (!StringUtils.isEmpty(pUser.getCompany1())) {
                            path.append("&Ecom_ShipTo_Postal_Street_Company1=");
                            path.append(UrlEncode(pUser.getCompany1(),
                                            "UTF-8"));
                    }
                    if (!StringUtils.isEmpty(pUser.getCompany2())) {
                            path.append("&Ecom_ShipTo_Postal_Street_Company2=");
                            path.append(UrlEncode(pUser.getCompany2(),
                                            "UTF-8"));
                    }
                    if (!StringUtils.isEmpty(pUser.getPoBox())) {
                            path.append("&Ecom_ShipTo_Postal_Street_PoBox=");
                            path.append(UrlEncode(pUser.getPoBox(),
                                            "UTF-8"));
                    }
                    if (!StringUtils.isEmpty(pUser.getSuburb())) {
                            path.append("&Ecom_ShipTo_Postal_Suburb=");
                            path.append(UrlEncode(pUser.getSuburb(),
                                            "UTF-8"));
                    }
                    if (!StringUtils.isEmpty(pUser.getMobile())) {
                            path.append("&Ecom_ShipTo_Telecom_Mobile_Number=");
                            path.append(UrlEncode(pUser.getMobile(),
                                            "UTF-8"));
                    }
                    if (!StringUtils.isEmpty(pUser.getBirthday()) && pUser.getBirthday() != "") {
                            path.append("&PTSData_Birthday=");
                            path.append(UrlEncode(pUser.getBirthday(),
                                            "UTF-8"));
                    }
                    if (!StringUtils.isEmpty(pUser.getPhone())) {
                            path.append("&Ecom_ShipTo_Telecom_Phone_Number=");
                            path.append(UrlEncode(pUser.getPhone(),
                                            "UTF-8"));
                    }
                    if (!StringUtils.isEmpty(pUser.getKeyAccount())) {
                            path.append("&ER_KeyAccountID=");
                            path.append(UrlEncode(pUser.getKeyAccount(),
                                            "UTF-8"));
                    }
                    //Check newsletter setting
                    if (pUser.getNewsletter() > -1) {
                        // Same tri-state encoding as in updateUser: below 0 is omitted, 1 is y, 0
                        // is n.
                        if (pUser.getNewsletter() == 1) {
                            path.append("&PTSData_Newsletter=");
                            path.append(UrlEncode("y", "UTF-8"));
                        } else if (pUser.getNewsletter() == 0) {
                            path.append("&PTSData_Newsletter=");
                            path.append(UrlEncode("n", "UTF-8"));
                        }
                    }
                    //Check privacy policy setting
                    if (pUser.getPrivacyPolicyAgreed() > -1) {
                        if (pUser.getPrivacyPolicyAgreed() == 1) {
                            path.append("&PTSData_PrivacyPolicyAgreed=");
                            path.append(UrlEncode("y", "UTF-8"));
                        } else if (pUser.getPrivacyPolicyAgreed() == 0) {
                            path.append("&PTSData_PrivacyPolicyAgreed=");
                            path.append(UrlEncode("n", "UTF-8"));
                        }
                    }
                    //Check third party transfer setting
                    if (pUser.getThirdPartyTransferAgreed() > -1) {
                        if (pUser.getThirdPartyTransferAgreed() == 1) {
                            path.append("&PTSData_ThirdPartyTransferAgreed=");
                            path.append(UrlEncode("y", "UTF-8"));
                        } else if (pUser.getThirdPartyTransferAgreed() == 0) {
                            path.append("&PTSData_ThirdPartyTransferAgreed=");
                            path.append(UrlEncode("n", "UTF-8"));
                        }
                    }
                    //Check terms agreement
                    if (pUser.getTermsAgreed() > -1) {
                        if (pUser.getTermsAgreed() == 1) {
                            path.append("&PTSData_TermsAgreed=");
                            path.append(UrlEncode("y", "UTF-8"));
                        } else if (pUser.getTermsAgreed() == 0) {
                            path.append("&PTSData_TermsAgreed=");
                            path.append(UrlEncode("n", "UTF-8"));
                        }
                    }

                    // The same closing parameters as in updateUser, appended after all the
                    // optional fields.
                    path.append("&ER_IsFinal=");
                    path.append(1);
                    path.append("&ER_NextTemplate=");
                    path.append("keyvalue.tmpl");
                    String xmlString = ConnectionUtils.postRequest(pUrl, httpContent,
                                    path.toString());
                    // check error
                    pUser.getErrFromResponseString(xmlString, mContext);
                    if (pUser.getErrCode() == 0) {
                            pUser.parseResponseString(xmlString);
                    }
            } catch (Exception e) {
                    // On an exception the code is 2 and the text is the exception message, which
                    // may be null.
                    pUser.setErrCode(2);
                    pUser.setErrText(e.getMessage());
            }
            return pUser;

    }

    /**
     * Posts a PayPal express-checkout-mobile request with no HTTP context. The key cmd appears
     * twice, first with a fixed value and then with body. requestDetail and body are appended
     * without encoding, so the caller must pass them ready for the body. Returns the raw reply, or
     * null if anything throws.
     */
    public String getPaypalResponse(String pUrl, String requestDetail, String body) {
            String xmlString = null;
            try {
                    StringBuffer path = new StringBuffer();
                    path.append("cmd");
                    path.append("=");
                    path.append("_express-checkout-mobile");
                    path.append("&drt=");
                    path.append(requestDetail);
                    path.append("&cmd=");
                    path.append(body);
                    // Passes null as the HTTP context, whereas every other call here forwards the
                    // caller's value.
                    xmlString = ConnectionUtils.postRequest(pUrl, null,
                                    path.toString());
            } catch (Exception e) {
            }
            return xmlString;
    }
}
