/*
 * Builds a form from configured item definitions and later checks what the user entered.
 * initializeEditText reads the item list for a named object, adds one row per item to the given
 * layout, and returns the created checkboxes and edit texts in config order. validateEditText
 * takes such a list, re-reads the edit-text config for the given name, and pairs each config entry
 * with the view at the same position. It checks required fields first, then email and phone
 * formats, then that repeated register fields match, and last that fields meet their minimum
 * lengths, returning "" when everything passes.
 */
package com.quameno.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quameno.application.ApplicationMgr;
import com.quameno.application.setting.EcceItemViewProperty;
import com.quameno.bussinesslayer.ETClickableCheckBox;
import com.quameno.bussinesslayer.MyEditText;
import com.quameno.view.menu.ETSimpleInfoWebView;
import com.ephoto.photonew.R;

import java.util.ArrayList;
import java.util.Locale;

public class TemporaryTablet {
	/**
	 * Context from the constructor; only validateEditText uses it, to load the generic
	 * required-field message.
	 */
	private Context mContext;
	
	public TemporaryTablet(Context c) {
		this.mContext = c;
	}
	
	/**
	 * Adds one row per configured item to myLinearLayout: checkboxes (with optional newsletter
	 * text and link buttons) or a label plus edit text. Returns the checkboxes and edit texts in
	 * config order, which the validation methods rely on for matching by index.
	 */
	public ArrayList<View> initializeEditText (Context context, LinearLayout myLinearLayout, String myObject) {		
		ArrayList<EcceItemViewProperty> xmlViewElements = new ArrayList<EcceItemViewProperty>();
	    xmlViewElements = Utils.getItemsConfig(context, ApplicationMgr.getInstance(), myObject);
	    
        ArrayList<View> outList = new ArrayList<View>();
        
        // Resource ids handed out in order to the edit texts after the loop; only the first twenty
        // edit texts get one.
        int[] myEditTextIds = {R.id.order_delivery_myEditText_No1, R.id.order_delivery_myEditText_No2,
        					R.id.order_delivery_myEditText_No3, R.id.order_delivery_myEditText_No4,
        					R.id.order_delivery_myEditText_No5, R.id.order_delivery_myEditText_No6,
        					R.id.order_delivery_myEditText_No7, R.id.order_delivery_myEditText_No8,
        					R.id.order_delivery_myEditText_No9, R.id.order_delivery_myEditText_No10,
        					R.id.order_delivery_myEditText_No11, R.id.order_delivery_myEditText_No12,
        					R.id.order_delivery_myEditText_No13, R.id.order_delivery_myEditText_No14,
        					R.id.order_delivery_myEditText_No15, R.id.order_delivery_myEditText_No16,
        					R.id.order_delivery_myEditText_No17, R.id.order_delivery_myEditText_No18,
        					R.id.order_delivery_myEditText_No19, R.id.order_delivery_myEditText_No20};
        
        // The first five checkboxes take these ids in order; any later checkbox gets 0 instead.
        int[] myETClickableCheckboxIds = {R.id.order_delivery_ETClickableCheckbox_No1, R.id.order_delivery_ETClickableCheckbox_No2,
        							  R.id.order_delivery_ETClickableCheckbox_No3, R.id.order_delivery_ETClickableCheckbox_No4,
        							  R.id.order_delivery_ETClickableCheckbox_No5};

        // Indexed by the position of an entry in the textButtons list, so that list may hold at
        // most three entries.
        int[] myTextButtonIds = {R.id.order_delivery_textButton1, R.id.order_delivery_textButton2,
				 R.id.order_delivery_textButton3};
        
		TextView myTextView = null;
		int myMyETClickableCheckBoxCounter = 0;
		int myMyEditTextCounter = 0;

        for (EcceItemViewProperty itemViewProperty : xmlViewElements){
        	LinearLayout myLinearLayout_horizontal = new LinearLayout(context);
        	myLinearLayout_horizontal.setOrientation(LinearLayout.HORIZONTAL);
        	myLinearLayout_horizontal.setPadding(5, 0, 5, 0);
        	// Checkbox items get extra views only when the id is register.newsletter: optional
        	// text above, link buttons, then the checkbox row, then optional text below, in that
        	// order.
        	if (itemViewProperty.getType().equalsIgnoreCase("checkbox")) {
        		/**
        		 * Einf√ºgen neuer Views
        		 */
        		if ("register.newsletter".equals(itemViewProperty.getId()) && itemViewProperty.getTextBefore() != null && !"".equals(itemViewProperty.getTextBefore())) {
        			myTextView = new TextView(context);
        			myTextView.setText(itemViewProperty.getTextBefore());
        			myTextView.setTextColor(context.getResources().getColor(R.color.black));
        			myTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
        			myTextView.setId(R.id.order_delivery_textBefore);
        			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        			params.setMargins(0, 20, 0, 10);
        			myTextView.setLayoutParams(params);
        			myLinearLayout.addView(myTextView);
        			myTextView = null;
        		}
        		if ("register.newsletter".equals(itemViewProperty.getId()) && itemViewProperty.getTextButtons() != null && !"".equals(itemViewProperty.getTextButtons())) {
        			// textButtons is a ';'-separated list of "label:file" pairs, e.g.
        			// "Terms:Terms.html;Consent:advertising_consent_declaration.htm" gives two
        			// buttons.
        			String[] textButtons = itemViewProperty.getTextButtons().split("\\;");
        			for (int i = 0; i < textButtons.length; i++) {
        				final String[] textNameAndLink = textButtons[i].split("\\:");
        				// Entries without a ':' are skipped, but i still advances, so the next
        				// button still takes the id at its own position.
        				if (textNameAndLink == null || textNameAndLink.length <= 1)
        					continue;

        				Button button = new Button(context);
        				button.setText(textNameAndLink[0]);
        				button.setId(myTextButtonIds[i]);
        				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
        						ViewGroup.LayoutParams.WRAP_CONTENT,
        						ViewGroup.LayoutParams.WRAP_CONTENT);
        				button.setLayoutParams(params);
        				button.setBackgroundColor(context.getResources().getColor(R.color.transparent));
        				button.setTextColor(context.getResources().getColor(R.color.dialog_accent));
        				button.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
        				button.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_START);
        				button.setOnClickListener(new Button.OnClickListener() {

        					@Override
        					public void onClick(View v) {
        						// Opens the info web view with the file name; for the terms and
        						// consent files, a non-blank country-specific URL is also passed
        						// as "url", otherwise only the file name goes along.
        						Intent dialog = new Intent(v.getContext(), ETSimpleInfoWebView.class);
        						dialog.setAction(Intent.ACTION_MAIN);
        						dialog.putExtra("filename", textNameAndLink[1]);
        						if (textNameAndLink[1].equalsIgnoreCase("Terms.html")) {
        							String termsURL = ApplicationMgr.getInstance().getCurrentCountryValue().getTermsURL();
        							if (termsURL != null && !"".equalsIgnoreCase(termsURL.trim()))
        								dialog.putExtra("url", termsURL);
        						}else if (textNameAndLink[1].equalsIgnoreCase("advertising_consent_declaration.htm")) {
        							String advertisingConsentDeclarationURL = ApplicationMgr.getInstance().getCurrentCountryValue().getAdvertisingConsentDeclarationURL();
        							if (advertisingConsentDeclarationURL != null && !"".equalsIgnoreCase(advertisingConsentDeclarationURL.trim()))
        								dialog.putExtra("url", advertisingConsentDeclarationURL);
        						}
        						v.getContext().startActivity(dialog);
        					}
        				});
        				myLinearLayout.addView(button);
        				button = null;
        			}
        		}
        		/**
        		 * Einf√ºgen neuer Views
        		 */
        		LinearLayout myLinearLayout_horizontalCheckbox = new LinearLayout(context);
        		myLinearLayout_horizontalCheckbox.setOrientation(LinearLayout.HORIZONTAL);
        		myLinearLayout_horizontalCheckbox.setPadding(5, 0, 5, 0);
	        	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	        	params.setMargins(0, 20, 0, 0);
	        	myLinearLayout_horizontalCheckbox.setLayoutParams(params);
        		// Example: the sixth checkbox finds the counter at 5, gets -1, and is then given
        		// id 0 below with a debug log.
        		int myCheckboxId = -1;
        		if (myMyETClickableCheckBoxCounter < myETClickableCheckboxIds.length){
        			myCheckboxId = myETClickableCheckboxIds[myMyETClickableCheckBoxCounter];
        			myMyETClickableCheckBoxCounter++;
        		}else{
        			myCheckboxId = -1;
        		}

        		int editTextId = Color.BLACK;
        		
        		if (myCheckboxId < 0){
        			Log.d("", "Id for ETClickable is not available. Therefor using 0. please fix this!");
        			myCheckboxId = 0;
        		}
        		ETClickableCheckBox myCheckBox = new ETClickableCheckBox(context);
        		myCheckBox.initialize(context, itemViewProperty.getId(), itemViewProperty.isChecked(), Utils.stringToBoolean(itemViewProperty.getMandatory()), itemViewProperty.getName(), itemViewProperty.getFilename(), myCheckboxId, editTextId);
        		myCheckBox.setTextSize(16);
        		myCheckBox.setTypeFace(Typeface.DEFAULT);
        		// Height comes from a dimension resource so every checkbox row has the same fixed
        		// height.
        		int checkbox_height = (int)context.getResources().getDimension(R.dimen.register_agreement_height);
        		LinearLayout.LayoutParams checkboxParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, checkbox_height);
        		myCheckBox.setLayoutParams(checkboxParams);
        		
        		// The checkbox goes into outList before any later item, keeping outList in config
        		// order.
        		outList.add(myCheckBox);
        		myLinearLayout_horizontalCheckbox.addView(myCheckBox);
        		myLinearLayout.addView(myLinearLayout_horizontalCheckbox);
        		myCheckBox = null;
        		/**
        		 * Einf√ºgen neuer Views
        		 */
        		if ("register.newsletter".equals(itemViewProperty.getId()) && itemViewProperty.getTextAfter() != null && !"".equals(itemViewProperty.getTextAfter())) {
        			myTextView = new TextView(context);
        			myTextView.setText(itemViewProperty.getTextAfter());
        			myTextView.setTextColor(context.getResources().getColor(R.color.black));
        			myTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
        			myTextView.setId(R.id.order_delivery_textAfter);
        			myLinearLayout.addView(myTextView);
        			myTextView = null;
        		}
        		/**
        		 * Einf√ºgen neuer Views
        		 */
        	}else{
			    // Label gets a fixed width of 240 px so labels line up; the edit text fills the
			    // rest of the row.
			    LinearLayout.LayoutParams myEditForm = new LinearLayout.LayoutParams(240,LayoutParams.WRAP_CONTENT);
			    myEditForm.gravity=Gravity.CENTER_VERTICAL;
			    LinearLayout.LayoutParams myEditForm2 = new LinearLayout.LayoutParams(160,LayoutParams.WRAP_CONTENT);
	        	myTextView = new TextView(context);
	        	myTextView.setTextSize(16);
	        	myTextView.setTypeface(Typeface.DEFAULT);
	        	myTextView.setLayoutParams(myEditForm);
	        	myTextView.setTextColor(Color.BLACK);
	    		MyEditText myEditText = new MyEditText(context);
	    		myEditText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	    		myEditText.setTextColor(Color.BLACK);
	    		myEditText.setTextSize(16);
	    		myEditText.setBackgroundDrawable(context.getResources().getDrawable(android.R.drawable.edit_text));
	    		myTextView.setTypeface(Typeface.DEFAULT);

	        	if (itemViewProperty != null){
	        		
		    		String key = itemViewProperty.getName();
		    		if (key != null){
		    			myTextView.setText(key);
		    			// The keyboard offers "next" only for fields that have a label name.
		    			myEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		    		}
		    		
		    		// The id must contain a '.', otherwise index 1 does not exist and this throws;
		    		// e.g. "register.postalcode" gives "postalcode".
		    		String inputType = itemViewProperty.getId().split("\\.")[1];
		    		myEditText.setName(itemViewProperty.getId());
			    	if (inputType != null) {
			    		// firstNameInput is matched ignoring case, lastNameInput only exactly;
			    		// both capitalise each word.
			    		if (inputType.equalsIgnoreCase("firstNameInput") || inputType.equals("lastNameInput")){
			    			myEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
			    		} else if (inputType.equalsIgnoreCase("postalcode")) {
			    			// Postal codes are numeric only when the item type is "numbers";
			    			// otherwise letters are allowed and capitalised.
			    			if (itemViewProperty.getType().equalsIgnoreCase("numbers")){
			    				myEditText.setInputType(InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_VARIATION_NORMAL);
			    			} else {
			    				myEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
			    			}
			    		} else {
			    			myEditText.setSingleLine(true);
			    			// Every other field is single-line; userinput keeps the default input
			    			// type, the rest capitalise sentences.
			    			if (!inputType.equalsIgnoreCase("userinput")) {
			    				myEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			    			}
			    		}
			    	}
			    	
			    	String mandatory = itemViewProperty.getMandatory();
		    		if (mandatory != null){
		    			if (mandatory.equals("yes")){
		    				myEditText.setHint(context.getString(R.string.common_hint_require));
		    			} else {
		    				myEditText.setHint(context.getString(R.string.common_hint_notrequire));
		    			}
		    		}
		    		
		    		// maxlength must be a whole number when set; Integer.parseInt throws on
		    		// anything else. The filter then stops typing beyond that many characters.
		    		if (itemViewProperty.getMaxlength() != null) {
		    			int maxLength = Integer.parseInt(itemViewProperty.getMaxlength());
		    			myEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
		    		}
		    		
		    		// Runs after the id-based choice above, so a password, phone or email type
		    		// overrides it.
		    		String type = itemViewProperty.getType();	    		
		    		if (type != null) {
		    			if (type.equalsIgnoreCase("password")){
		    				myEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		    				myEditText.setTransformationMethod(new PasswordTransformationMethod());
		    			}
		    			if (type.equalsIgnoreCase("phone")){
		    				myEditText.setInputType(InputType.TYPE_CLASS_PHONE);
		    			}
		    			if (type.equalsIgnoreCase("date")) {
		    				// Date fields cannot take focus, so the keyboard cannot be used to
		    				// type into them.
		    				myEditText.setFocusable(false);
		    			}
		    			if (type.equalsIgnoreCase("email")){
		    				myEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		    			}
		    		}
		    		
		    		String inputType2 = itemViewProperty.getId().split("\\.")[1];
		    		// A Country field is prefilled with the device locale's country, named in the
		    		// language from Utils.getLocale(), and locked against editing.
		    		if (inputType2 != null && inputType2.equalsIgnoreCase("Country")){		    			
		    			Locale local = Utils.getLocale();
		    			String myCountryName = context.getResources().getConfiguration().locale.getDisplayCountry(local);
		    			//Bug: entferne zeichen "/"
		    			if (myCountryName.contains("/")) {
		    				// Example: a country name "A/B" becomes "A_B".
		    				myCountryName = myCountryName.replace("/", "_");
		    			}
					    myEditText.setText(myCountryName); 
					    myEditText.setEnabled(false);
					    myEditText.setFocusable(false);
		    		}
	        	}
				
				outList.add(myEditText);
				
				// Add the TextView and the Edit Text view
				myLinearLayout_horizontal.addView(myTextView);
				myLinearLayout_horizontal.addView(myEditText);
				myLinearLayout.addView(myLinearLayout_horizontal);
        	}
		}
		
		// Assigns ids only to edit texts, in outList order; e.g. [edit, checkbox, edit] gives the
		// two edit texts the first and second ids.
		if (myMyEditTextCounter < myEditTextIds.length){
			for (int i = 0; (i < outList.size()) && (myMyEditTextCounter < myEditTextIds.length); i++){
				if (outList.get(i) instanceof MyEditText){
					outList.get(i).setId(myEditTextIds[myMyEditTextCounter]);
					myMyEditTextCounter++;
				}
			}
		}
		
		return outList;
	}
	
	/**
	 * Returns "" when all checks pass; otherwise one message, or the bare marker "email" or
	 * "phone" for a format error, left as it is for the caller.
	 */
	public String validateEditText(ArrayList<View> allEditText, String xml, Context context) {
		
		String changeResourcesString = "";
		String errorString = checkMandatory(allEditText, xml);
		if (errorString != "") {
			if (errorString.equals("email") || errorString.equals("phone")){
				changeResourcesString = errorString;
			}else{
				// Example: "First name, Email" followed by the required-field message.
				changeResourcesString = errorString + " " + mContext.getString(R.string.common_msgerror_required);
			}
		}else {
			// Only the register form compares repeated fields; the match check runs after each
			// config entry, so it returns as soon as both fields of a pair have been found.
			if ("register".equals(xml)) {
				ArrayList<EcceItemViewProperty> xmlRegisterViewElement = new ArrayList<EcceItemViewProperty>();
				xmlRegisterViewElement = Utils.getEditTextConfig(ApplicationMgr.getInstance().getXmlObjects(), xml);
				MyEditText userInputEditText = null;
				MyEditText userInputEditText2 = null;
				MyEditText passwordInputEditText1 = null;
				MyEditText passwordInputEditText2 = null;
				String userInputEditTextName = "";
				String userInputEditText2Name = "";
				for (EcceItemViewProperty itemViewProperty : xmlRegisterViewElement) {
					if (itemViewProperty.getId().equalsIgnoreCase("register.userInput")) {
						int index = xmlRegisterViewElement.indexOf(itemViewProperty);
						userInputEditText = getMyEditTextForIndex(allEditText, index);
						userInputEditTextName = itemViewProperty.getName();
					} else if (itemViewProperty.getId().equalsIgnoreCase("register.userInput2")) {
						int index = xmlRegisterViewElement.indexOf(itemViewProperty);
						userInputEditText2 = getMyEditTextForIndex(allEditText, index);
						userInputEditText2Name = itemViewProperty.getName();
					} else if (itemViewProperty.getId().equalsIgnoreCase("register.passwordInput1")) {
						int index = xmlRegisterViewElement.indexOf(itemViewProperty);
						passwordInputEditText1 = getMyEditTextForIndex(allEditText, index);
					} else if (itemViewProperty.getId().equalsIgnoreCase("register.passwordInput2")) {
						int index = xmlRegisterViewElement.indexOf(itemViewProperty);
						passwordInputEditText2 = getMyEditTextForIndex(allEditText, index);
					}
					if (userInputEditText != null && userInputEditText2 != null) {
						// Compares the toString() values of the two fields; on mismatch both field
						// names are put into the mismatch message.
						if (!userInputEditText.toString().equals(userInputEditText2.toString())) {
							return String.format(context.getResources().getString(R.string.order_register_msg_field_and_repeat_mismatch), userInputEditTextName, userInputEditText2Name);
						}
					}
					if (passwordInputEditText1 != null && passwordInputEditText2 != null) {
						if (!passwordInputEditText1.toString().equals(passwordInputEditText2.toString())) {
							return context.getResources().getString(R.string.password_match_error);
						}
					}
				}
			}
			// Reached only when no field is missing and the formats are valid; its result,
			// possibly "", is the final answer.
			changeResourcesString = checkMinLength(allEditText, xml, context);
		}
		
		return changeResourcesString;
	}
	
	/**
	 * Returns the view at index when it is a MyEditText, else null; an index past the end throws,
	 * as ArrayList.get does.
	 */
	private MyEditText getMyEditTextForIndex(ArrayList<View> allEditText, int index) {
		MyEditText myEditText = null;
		View myView = allEditText.get(index);
		if (myView instanceof MyEditText){
			myEditText = (MyEditText)myView;
		}
		return myEditText;
	}

	/**
	 * Same as getMyEditTextForIndex but for checkboxes; exactly one of the two lookups can succeed
	 * for a given index.
	 */
	private ETClickableCheckBox getETClickableCheckBoxForIndex(ArrayList<View> allEditText, int index) {
		ETClickableCheckBox myCheckBox = null;
		View myView = allEditText.get(index);
		if (myView instanceof ETClickableCheckBox){
			myCheckBox = (ETClickableCheckBox)myView;
		}
		return myCheckBox;
	}
	
	/**
	 * Returns the comma-separated names of empty required fields and unticked required checkboxes,
	 * or, if none are missing, "email" or "phone" for a badly formatted field, or "" when
	 * everything passes.
	 */
	private String checkMandatory(ArrayList<View> allEditText, String xml){
		ArrayList<EcceItemViewProperty> xmlViewElementForMandatoyCheck = new ArrayList<EcceItemViewProperty>();
		xmlViewElementForMandatoyCheck = Utils.getEditTextConfig(ApplicationMgr.getInstance().getXmlObjects(), xml);
		String strError = "";
		boolean errorFound = false; //einmal reicht
		boolean checkFormat = false;
		for (EcceItemViewProperty itemViewProperty : xmlViewElementForMandatoyCheck) {
			int index = xmlViewElementForMandatoyCheck.indexOf(itemViewProperty);
			if (index >= 0) {
				// The view at the same position as the config entry is assumed to belong to it, so
				// allEditText must follow this config's order.
				MyEditText temp = getMyEditTextForIndex(allEditText, index);
				ETClickableCheckBox tempETClickableCheckBox = getETClickableCheckBoxForIndex(allEditText, index);
				try{
					if (temp != null){
						if (itemViewProperty.getMandatory() != null){
							// The mandatory text is turned into a boolean by
							// Utils.stringToBoolean; a null value means the item is optional.
							if (Utils.stringToBoolean(itemViewProperty.getMandatory())){
								if (temp.getText() == null || temp.toString().equals("")){
									// Only the first missing field takes focus, so the user lands
									// on the topmost problem.
									if (errorFound == false){
										//setze Fokus auf den ersten unvollst√§ndigen MyEditText
										errorFound = true;
										temp.requestFocus();
									}
									if (strError != ""){
										strError += ", ";
									}
									strError += itemViewProperty.getName();
								}
							}
						}
					}else if (tempETClickableCheckBox != null){
						if (itemViewProperty.getMandatory() != null){
							if (Utils.stringToBoolean(itemViewProperty.getMandatory())){
								if (tempETClickableCheckBox.isChecked() == false){
									if (errorFound == false){
										//setze Fokus auf den ersten freibleibenden ClickableCheckBox
										errorFound = true;
										tempETClickableCheckBox.requestFocusOnCheckBox();
									}
									if (strError != ""){
										strError += ", ";
									}
									strError += itemViewProperty.getName();
								}
							}
						}
					}
				}catch (Exception e) {
				}
			}
		}
		
		//checkUserinput
		if (strError.equals("")) {
			for (EcceItemViewProperty itemViewProperty : xmlViewElementForMandatoyCheck) {
				int index = xmlViewElementForMandatoyCheck.indexOf(itemViewProperty);
				if (index >= 0) {
					MyEditText temp = getMyEditTextForIndex(allEditText, index);
					if (temp != null){
						try{
							if (itemViewProperty.getType() != null){
								if (itemViewProperty.getType().equals("email")){
									if (!temp.toString().equals("")) {
										if (!Utils.isEmailValid(temp.toString())){
											checkFormat = true;
											// Each failing field overwrites strError and takes
											// focus, so with an invalid email followed by an
											// invalid phone, the result is "phone" and the phone
											// field keeps focus.
											strError = "email";
											if (checkFormat == true){
												checkFormat = false;
												temp.requestFocus();
											}
										}
									}
								}else if (itemViewProperty.getType().equals("phone")){
									if (!temp.toString().equals("")){
										// Empty optional fields are skipped; non-empty phone text
										// must satisfy Utils.isNumeric.
										if (!Utils.isNumeric(temp.toString())){
											checkFormat = true;
											strError = "phone";
											if (checkFormat == true){
												checkFormat = false;
												temp.requestFocus();
											}
										}
									}
								}
							}
						} catch (Exception e) {
						}
					}
				}
			}
		}
		return strError;
	}
	
	/**
	 * Builds one line per field whose non-empty text is shorter than its minlength; empty fields
	 * are left to checkMandatory.
	 */
	private String checkMinLength(ArrayList<View> allEditText, String xml, Context context){
		ApplicationMgr myApplicationMgr = ApplicationMgr.getInstance();
		String strError = "";
		boolean statusHintEnabled = false; //einmal reicht
		ArrayList<EcceItemViewProperty> xmlViewElementForMandatoyCheck = new ArrayList<EcceItemViewProperty>();
        xmlViewElementForMandatoyCheck = Utils.getEditTextConfig(myApplicationMgr.getXmlObjects(), xml);
		for (EcceItemViewProperty itemViewProperty : xmlViewElementForMandatoyCheck) {
			int index = xmlViewElementForMandatoyCheck.indexOf(itemViewProperty);
			if (index >= 0) {
				if (itemViewProperty.getMinlength() != null) {
					MyEditText temp = getMyEditTextForIndex(allEditText, index);
					if (temp != null){
						try{
							// minlength must parse as an int; if it does not, the exception is
							// swallowed and that field passes.
							if (temp.toString().length() > 0 && temp.toString().length() < Integer.parseInt(itemViewProperty.getMinlength())){
								strError = strError + itemViewProperty.getName() + " " + context.getResources().getString(R.string.common_validate_msg_tooshort);
								String length;
								// Shows the allowed range when a maxlength is set and differs from
								// minlength; e.g. min 5, max 10 and text "abc" give "Zip <too
								// short> (5 - 10)" and a line break.
								if (itemViewProperty.getMaxlength()!= null && !"".equals(itemViewProperty.getMaxlength().trim()) && !itemViewProperty.getMaxlength().trim().equalsIgnoreCase(itemViewProperty.getMinlength().trim())) {
									length = itemViewProperty.getMinlength().trim() + " - " + itemViewProperty.getMaxlength().trim();
								}else{
									length = itemViewProperty.getMinlength().trim();
								}
								strError = strError + " (" + length + ")" + "\n";
								// Only the first too-short field takes focus.
								if (statusHintEnabled == false){
									allEditText.get(index).requestFocus();
									statusHintEnabled = true;
								}
							}
						}catch (Exception e) {
						}
					}
				}
			}
		}
		return strError;
	}
}
