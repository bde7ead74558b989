/*
 * Shows the registration form, checks fields as focus leaves them, and on submit sends a user
 * record to a remote service on a background thread, then opens the buyer address screen on
 * success. getEditTextRegisterScreen builds the list of visible fields in a fixed order, and a
 * view's position in that list is the only link to its name from TemporaryPhone.initializeEditText
 * and to its config entry from Utils.getItemsConfig, so all three lists must share one order.
 * initEditTexts runs the per-field setup and the focus listeners. validate copies the spinner's
 * state code into the hidden state field before delegating. startNewThread posts what-codes 16 and
 * 17 to dialogHandler, which shows or hides the progress view and raises alerts on the UI thread.
 */
package com.quameno.view.order.register;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.quameno.application.ApplicationMgr;
import com.quameno.application.setting.EcceItemViewProperty;
import com.quameno.bussinesslayer.ETClickableCheckBox;
import com.quameno.bussinesslayer.MyEditText;
import com.quameno.bussinesslayer.User;
import com.quameno.service.TronliteService;
import com.quameno.util.Pref;
import com.quameno.util.TemporaryPhone;
import com.quameno.util.Utils;
import com.quameno.view.order.buyerAddress.BuyerAddressScreen;
import com.ephoto.photonew.R;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class RegisterScreenPhone extends RegisterScreen {
	

    /**
     * Bundle key under which the worker thread passes message text to dialogHandler; validate also
     * passes it to TemporaryPhone.validateEditText as the validation type.
     */
    private static final String REGISTER_TYPE   = "register";		// map key
    
    /* Map key for registration */
    private static final String REGISTER_FALSE  = "register_false";		// map key
	/**
	 * Despite the existing label, this string travels as a value under REGISTER_TYPE, and
	 * dialogHandler answers it with the generic connect-error alert instead of showing the text.
	 */
	private static final String NETWORK_ERR     = "network_err";			// map key 

    /**
     * Bundle keys read only by the ERROR_MES and DISCONNECT cases of dialogHandler.
     */
    private static final String SERVER_ERROR_MESSAGE = "error_message";
    private static final String SERVER_ERROR_CODE = "error_code";

	/**
	 * What-codes for dialogHandler, distinct from the 16 (show progress) and 17 (hide progress)
	 * codes handled in the same switch.
	 */
	private static final int ERROR_MES = 256;
    private static final int DISCONNECT = 257;
    
    /**
     * Field names from initializeEditText, where entry i names view i of
     * getEditTextRegisterScreen; initEditTexts fills it.
     */
    private ArrayList<String>    mEditTextIndex; 
    /**
     * Stays null unless initEditTexts finds a visible MyEditText named register.birthdayInput;
     * setDate writes the picked date into it.
     */
    private MyEditText 			mBirthdayEditText = null;

    
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so any setup the parent class does there happens after the
        // locale has been set.
        Utils.setLocale(this);
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs the per-field setup by walking the names of the visible fields and handling birthday,
     * country, state, the two password fields and the two login fields by name; fields with other
     * names get no extra setup. Each branch finds its view with indexOf on the names list, which
     * returns the first match, so two fields with the same name would both configure the first
     * view.
     */
    @Override
    protected void initEditTexts() {
        ArrayList<String> editTextIndex = new ArrayList<String>();
        TemporaryPhone formFields = new TemporaryPhone(getBaseContext());
        ArrayList<View> editTextRegisterScreen = getEditTextRegisterScreen();
	    // The view for a name is read from editTextRegisterScreen at the name's index, which only
	    // works while both lists come from the same visible fields in the same order.
	    this.mEditTextIndex = formFields.initializeEditText(this, editTextRegisterScreen, "register-screen");	 
        
	    for (String s : this.mEditTextIndex) {	
	    	if (s.equals("register.birthdayInput")) {	    		
	    		int index = this.mEditTextIndex.indexOf(s);
	    		if (editTextRegisterScreen.get(index) instanceof MyEditText) {
		    		mBirthdayEditText = (MyEditText) editTextRegisterScreen.get(index);
		    		mBirthdayEditText.setOnTouchListener(birthdayTouchListener);
			    
		    		// mYear, mMonth and mDay are the picker's starting values held by the parent;
		    		// Calendar.MONTH is zero-based, the same convention setDate receives as
		    		// monthOfYear.
		    		Calendar currentDate = Calendar.getInstance();
			    
		    		// the birthday picker starts at the date 18 years ago
		    		this.mYear = currentDate.get(Calendar.YEAR) - 18; 
		    		// Example: in year Y on the 5th day of month m, the picker opens at year Y-18,
		    		// month m, day 5.
		    		this.mMonth = currentDate.get(Calendar.MONTH);
		    		this.mDay = currentDate.get(Calendar.DAY_OF_MONTH);
	    		}
	    	} else	if (s.equals("register.Country")) {
				int index = this.mEditTextIndex.indexOf(s);
				
	    		if (editTextRegisterScreen.get(index) instanceof MyEditText) {
	    			MyEditText countryEditText = (MyEditText) editTextRegisterScreen.get(index);
	    					
	    			// Shows the configuration locale's country name in the app's locale and
	    			// disables editing; startNewThread does not send this text but the country
	    			// from the general data.
	    			countryEditText.setText(getResources().getConfiguration().locale.getDisplayCountry(Utils.getLocale(this)));
				    countryEditText.setEnabled(false);
	    		}
			} else	if (s.equals("register.State")) {
				int index = this.mEditTextIndex.indexOf(s);
				
	    		if (editTextRegisterScreen.get(index) instanceof MyEditText) {
	    			MyEditText stateEditText = (MyEditText) editTextRegisterScreen.get(index);
	    			
	    			// The edit text stays in the view list and is hidden behind a spinner, so it
	    			// still takes part in validation and submission.
	    			setupStateSpinner(stateEditText);
	    		}
			}
			else	if (s.equals("register.passwordInput1")) {
				int index = this.mEditTextIndex.indexOf(s);
				
	    		if (editTextRegisterScreen.get(index) instanceof MyEditText) {
	    			MyEditText passwordInput1 = (MyEditText) editTextRegisterScreen.get(index);
	    			
	    			// A null flag means the current country value has not been loaded, so it is
	    			// reloaded from Pref before equalsIgnoreCase is called on it below.
	    			if (ApplicationMgr.getInstance().getCurrentCountryValue().getIsDisplayPasswordPolicyButton() == null) {
	    				ApplicationMgr.getInstance().setCurrentCountryValue((new Pref(this)).getCountryValueData());
	    			}
	    			if (ApplicationMgr.getInstance().getCurrentCountryValue().getIsDisplayPasswordPolicyButton().equalsIgnoreCase("true")) {
	    				setUpFocusListener(passwordInput1);
	    			}
	    		    
	    			// Runs whether or not the policy tooltip listener was set above.
	    			setUpFocusListenerForInputCheck(passwordInput1);
	    		}
			} 
			else	if (s.equals("register.passwordInput2")) {
				int index = this.mEditTextIndex.indexOf(s);				
	    		// Unlike the branches above, this one and the two below cast without an instanceof
	    		// check, so a different view type at that index throws ClassCastException.
	    		MyEditText passwordInput2 = (MyEditText) editTextRegisterScreen.get(index);				    			
	    		setUpFocusListenerForInputCheck(passwordInput2);
			} 
			else	if (s.equals("register.userInput")) {
				int index = this.mEditTextIndex.indexOf(s);				
	    		MyEditText userInput = (MyEditText) editTextRegisterScreen.get(index);				    			
	    		setUpFocusListenerForInputCheck(userInput);
			} 
			else	if (s.equals("register.userInput2")) {
				int index = this.mEditTextIndex.indexOf(s);				
	    		MyEditText userInput2 = (MyEditText) editTextRegisterScreen.get(index);
	    		setUpFocusListenerForInputCheck(userInput2);
			} 
		 }
    }
    
	/**
	 * Returns the config entry at the same index the view has in the visible list, or null when
	 * the view is not visible. Both lists are rebuilt on every call, so the result follows current
	 * visibility, and correctness depends on Utils.getItemsConfig returning entries in the same
	 * order and count as the visible views.
	 */
	private EcceItemViewProperty getEcceItemViewPropertyForMyEditText(MyEditText myEditText) {
		ArrayList<EcceItemViewProperty> itemViewProperties = Utils.getItemsConfig(this, ApplicationMgr.getInstance(), "register-screen");
		ArrayList<View> views = getEditTextRegisterScreen();
		int index = views.indexOf(myEditText); 
		if (index > -1) {
			return itemViewProperties.get(index);
		}
		return null;
	}

	/**
	 * Collects every visible MyEditText that currently has focus, in list order; empty when no
	 * text field has focus.
	 */
	private ArrayList<MyEditText> getMyEditTextWithFocus() {
		ArrayList<MyEditText> myEditTexts = new ArrayList<MyEditText>();
		ArrayList<View>views = getEditTextRegisterScreen();
		for(View view : views) {
			if (view instanceof MyEditText) {
				MyEditText myEditText = (MyEditText) view;
				if (myEditText.hasFocus()) {
					EcceItemViewProperty itemViewProperty = getEcceItemViewPropertyForMyEditText(myEditText);
					myEditTexts.add(myEditText);
				}
			}
		}
		return myEditTexts;
	}


	/**
	 * Returns "" when the field passes, otherwise the field's name plus the too-short or too-long
	 * text. The max length is checked as well when a min length is configured. A blank or null limit
	 * skips that check, and a non-numeric limit makes Integer.parseInt throw.
	 */
	private String validateMyEditText(MyEditText myEditText) {
		EcceItemViewProperty itemViewProperty = getEcceItemViewPropertyForMyEditText(myEditText);
		String errorMessage = "";
		// A limit is stored here only when its check fails, so -1 means that check passed or was
		// not configured. Example: minlength "3" and text "ab" give length 2 < 3, so the result is
		// the field name plus the too-short text plus " (3)".
		int minlength = -1;
		int maxlength = -1;
		if (itemViewProperty.getMinlength() != null && ! itemViewProperty.getMinlength().trim().equals("")) {
		     // toString() is used throughout this class as the field's current text.
		     if (myEditText.toString().length() < Integer.parseInt(itemViewProperty.getMinlength().trim())) {
		    	 errorMessage = itemViewProperty.getName() + getResources().getString(R.string.common_validate_msg_tooshort);
		    	 minlength = Integer.parseInt(itemViewProperty.getMinlength().trim());
		     }
		}
		if (itemViewProperty.getMaxlength() != null && ! itemViewProperty.getMaxlength().trim().equals("")) {
		     // If both checks fail, as with min 8, max 4 and text length 5, the too-long message
		     // replaces the too-short one and the suffix becomes "8 - 4".
		     if (myEditText.toString().length() > Integer.parseInt(itemViewProperty.getMaxlength().trim())) {
	    	     errorMessage = itemViewProperty.getName() + getResources().getString(R.string.common_validate_msg_toolong);
	    	     maxlength = Integer.parseInt(itemViewProperty.getMaxlength().trim());
		     }
	 	}
		
		String validationString = "";
		// A failed max of 0 is stored as 0 and skipped by these tests, so it produces the message
		// with no number appended.
		if (minlength > -1 && maxlength > 0) {
			validationString = minlength + " - " + maxlength;
		} else if (minlength > -1) {
			validationString = "" + minlength;
		} else if (maxlength > 0) {
			validationString = "" + maxlength;
		}
		
		// The suffix is added only when a failed limit was recorded, so a passing field returns ""
		// unchanged.
		errorMessage = ( ! "".equals(validationString)) ? errorMessage + " (" + validationString + ")" : errorMessage;
		return errorMessage;
	}


    /**
     * Posting to a Handler of the current thread queues requestFocus until the running
     * focus-change callback has returned, instead of moving focus again while it is still
     * changing.
     */
    private void setFocusToMyEditText(final MyEditText myEditText) {
    	Handler mHandler = new Handler();
    	mHandler.post(new Runnable() {
         public void run() {
        	 myEditText.requestFocus();
        	 }  
    	});
    }
     
	/**
	 * Installs one focus listener chosen by the field's name, case-insensitively; names other than
	 * the two login fields and two password fields get none. On blur each listener shows at most
	 * one alert per rule and then posts focus back to a field so the user corrects it before
	 * leaving.
	 */
	private void setUpFocusListenerForInputCheck(final MyEditText editText) {
		if (editText.getName().equalsIgnoreCase("register.userInput")) {
			// The config entry is looked up once here and reused by every later focus change of
			// this field.
			final EcceItemViewProperty loginProp = getEcceItemViewPropertyForMyEditText(editText);
			final Context context = this;
		    
			editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
		    	   public void onFocusChange(View v, boolean hasFocus) {  
					
					// Trims the text on both focus gain and loss; a field that is empty after
					// trimming gets no checks here, so empty required fields are left to
					// validate().
					if (editText != null && editText.toString() != null) {
					   editText.setText(editText.toString().trim());						
					}
					if ("".equals(editText.toString())) {
						return;
					}
					
					if ( ! hasFocus) {
						EcceItemViewProperty userInputProp = loginProp;
						// Only fields configured with type "email" get the address check.
						if ("email".equalsIgnoreCase(userInputProp.getType()) && ! Utils.isEmailValid(editText.toString())) {
							Utils.showAlert(getResources().getString(R.string.order_register_msg_login_is_email), context, context);
							setFocusToMyEditText(editText);
						}
					}
					
					// There is no return after the email alert above, so this length check still
					// runs on the same blur and may raise a second alert.
					if ( ! hasFocus) {
						
						String errmsg = validateMyEditText(editText).trim();
						if ( ! "".equals(errmsg)) {
							Utils.showAlert(errmsg, context, context);
							setFocusToMyEditText(editText);
							return;
						}
					}					
		      	 }
	     });
		}
		else if (editText.getName().equalsIgnoreCase("register.userInput2")) {
			final Context context = this;
			editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    	   public void onFocusChange(View v, boolean hasFocus) {
		    		   // Looked up on every focus change, so it is null whenever the login field
		    		   // is not visible, and then this listener does nothing.
		    		   MyEditText userInput = getMyEditTextByName("register.userInput");
		    		   
		    		   	if ( ! hasFocus && userInput != null && userInput.hasFocus()) { // focus moved to the login field, it checks itself
		    		   		return;
		    		   	}
		    		   
		    		   // Both login fields are trimmed before comparing, so values differing only
		    		   // in outer spaces match.
		    		   if (editText != null && userInput != null 
		    				  && editText.toString() != null 
		    				  && userInput.toString() != null) {
		    			    editText.setText(editText.toString().trim());						
		    			    userInput.setText(userInput.toString().trim());
		    			    
		    			    EcceItemViewProperty userInput2Prop = getEcceItemViewPropertyForMyEditText(editText);
		    			    
		                 	// The match check runs before the empty check below, so an empty
		                 	// confirm field next to a filled login field is reported as a
		                 	// mismatch; focus goes back to the first login field, not this one.
		                 	if ( ! hasFocus  && ! userInput.toString().equals(editText.toString())) {
		                 		EcceItemViewProperty userInputProp  = getEcceItemViewPropertyForMyEditText(userInput);
		                 		
		                 		final String fieldAndRepeatFieldMisMatch = getResources().getString(R.string.order_register_msg_field_and_repeat_mismatch);
		                		// The mismatch string takes two arguments: the login field's
		                		// configured name first, then the confirm field's.
		                		final String errorMessage = String.format(fieldAndRepeatFieldMisMatch, userInputProp.getName(), userInput2Prop.getName());
		                		
		    					Utils.showAlert(errorMessage, context, context);
		    					setFocusToMyEditText(userInput);
		    					
		                 		return;
		                 	}
		                 	
		                 	if ("".equals(editText.toString())) {
		    					return;
		    				}
		                 	
		                 	if ( ! hasFocus && "email".equalsIgnoreCase(userInput2Prop.getType()) && ! Utils.isEmailValid(editText.toString())) {
		    					Utils.showAlert(getResources().getString(R.string.order_register_msg_login_is_email), context, context);
		    					setFocusToMyEditText(userInput);
		    					return;
		    				}
		                 	
		                 	if ( ! hasFocus) {
			                	 
							String errmsg = validateMyEditText(editText).trim();
							if ( ! "".equals(errmsg)) {
								Utils.showAlert(errmsg, context, context);
								setFocusToMyEditText(userInput);
								return;
							}
		                	 }
		               }
		      	 }
		     });
		} else if (editText.getName().equalsIgnoreCase("register.passwordInput1")) {
			// Checks the first password only on blur and only when it is not blank: first the
			// country's password policy when that country value asks for it, then the configured
			// length limits.
			final Context context = this;
			editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    	   public void onFocusChange(View v, boolean hasFocus) {
		    		   MyEditText passwordInput1 = getMyEditTextByName("register.passwordInput1");
		    		if (passwordInput1 != null  && passwordInput1.toString() != null
		    				&& ! "".equals(passwordInput1.toString().trim())) {
	                 passwordInput1.setText(passwordInput1.toString().trim());						
		    		   
		    		   	// Unlike initEditTexts, this reads the current country value without
		    		   	// reloading it first.
		    		   	if ( ! hasFocus && ApplicationMgr.getInstance().getCurrentCountryValue().isValidatePasswordAgainstPolicy() && ! Utils.isPasswordValid(passwordInput1.toString())) {
		    				Utils.showAlert(getResources().getString(R.string.order_register_password_policy_message), context, context);
		    				setFocusToMyEditText(editText);
		    				return;
		    			}
		    		   
		    			if ( ! hasFocus) {
		    			
		    				String errmsg = validateMyEditText(passwordInput1).trim();
		    				if ( ! "".equals(errmsg)) {
		    					Utils.showAlert(errmsg, context, context);
		    					setFocusToMyEditText(editText);
		    					return;
		    				}
		    			}
		    		}
		      	 }
		       });
			}
			else if (editText.getName().equalsIgnoreCase("register.passwordInput2")) {
			final Context context = this;
			editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    	   public void onFocusChange(View v, boolean hasFocus) {
		    		   // Order on blur: trim, skip if focus went to the first password, compare
		    		   // both passwords, stop if empty, policy check, length check. Each failure
		    		   // sends focus to the first password field.
		    		   MyEditText passwordInput2 = getMyEditTextByName("register.passwordInput2");
		    		   MyEditText passwordInput1 = getMyEditTextByName("register.passwordInput1");

		    		   if (passwordInput2 == null || passwordInput2.toString() == null) {
		    			   return;
		    		   }

		                passwordInput2.setText(passwordInput2.toString().trim());						
		    		  
		               // Returning here stops this field from pulling focus back while the user is
		               // moving into the first password.
		               if ( !hasFocus && passwordInput1 != null && passwordInput1.hasFocus()) { // focus moved to the first password field
		                	return;
		                }
		    		   
		    		   if (!hasFocus && passwordInput1 != null && passwordInput1.toString() != null) {
		                	
			                passwordInput1.setText(passwordInput1.toString().trim());						
			            	 
			                // Compared after trimming both, so "abc " and "abc" count as equal.
			                if (! passwordInput1.toString().equals(passwordInput2.toString())) {
			                	Utils.showAlert(getResources().getString(R.string.password_match_error), context, context);
		    					setFocusToMyEditText(passwordInput1);
			                	return;
			                }
		                 }
		    			
		                // Reads the field this listener was installed on, which is the same view
		                // as passwordInput2 while field names are unique.
		                if ("".equals(editText.toString())) {
		    					return;
		    			}  
		                
		    		   	if ( ! hasFocus && ApplicationMgr.getInstance().getCurrentCountryValue().isValidatePasswordAgainstPolicy() && ! Utils.isPasswordValid(passwordInput2.toString())) {
		    				Utils.showAlert(getResources().getString(R.string.order_register_password_policy_message), context, context);
		    				setFocusToMyEditText(passwordInput1);
		    				return;
		    			}
		    		   
		    			if ( ! hasFocus) {
		    			
		    				String errmsg = validateMyEditText(passwordInput2).trim();
		    				if ( ! "".equals(errmsg)) {
		    					Utils.showAlert(errmsg, context, context);
		    					setFocusToMyEditText(passwordInput1);
		    					return;
		    				}
		    			}

		      	 }
		       });
			}												
		}

	/**
	 * Shows the password-policy tooltip under the field while it has focus and removes every
	 * tooltip of this activity when focus leaves.
	 */
	private void setUpFocusListener( final MyEditText editText) {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
     	     @Override
     	    public void onFocusChange(View v, boolean hasFocus) {
       	     	 if (hasFocus) {
       	     		// Before layout the width is 0, so the tip falls back to three quarters of the
       	     		// screen width: a 1080-pixel-wide screen gives 810.
       	     		int maxWidth = (editText.getWidth() > 0) ? editText.getWidth() : Utils.getDisplayMetrics(RegisterScreenPhone.this).widthPixels * 3 / 4;
       	     				/* build the tip */
       	            Tooltip.make(RegisterScreenPhone.this,
       	                  new Tooltip.Builder(101)
       	                      .anchor(editText, Tooltip.Gravity.BOTTOM)
       	                          .closePolicy(new Tooltip.ClosePolicy()
       	  			                .insidePolicy(true, false)
       	  			                .outsidePolicy(true, false), 0L)
       	                      .activateDelay(800L)
       	                      .showDelay(300L)
       	                      .text(getResources(), R.string.order_register_password_policy_message)
       	                      .maxWidth(maxWidth)
       	                      .withArrow(true)
       	                      .withOverlay(true)
       	                      .floatingAnimation(TOOLTIP_REPEAT_COUNT)
       	                      .withStyleId(R.style.ToolTipLayoutCustomStyle)
       	                      .build()
       	              ).show();
       	         } else {
       	        	 Tooltip.removeAll(RegisterScreenPhone.this);
       	         }
     	     }
     	 });	
	}
	
    /**
     * Overlays the state edit text with a spinner built from state_names; returns early, leaving
     * mStateSpinner null, when either array is empty, and then validate and startNewThread use the
     * edit text's own value. A selected position p is later mapped to state_codes[p], so both
     * arrays must be parallel and equally long.
     */
    private void setupStateSpinner(MyEditText stateEditText) {
		String[] states = getResources().getStringArray(R.array.state_names);
		String[] statecodes = getResources().getStringArray(R.array.state_codes);
    	if (states == null || states.length < 1 || statecodes == null || statecodes.length < 1) return;

    	mStateSpinner = new Spinner(this);
        ArrayAdapter<CharSequence> stateAdapter = ArrayAdapter.createFromResource(this, R.array.state_names, android.R.layout.simple_spinner_item);
        stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mStateSpinner.setAdapter(stateAdapter);
        // The spinner takes the edit text's layout params and is added to the same parent, which
        // must be a RelativeLayout for the cast below.
        mStateSpinner.setLayoutParams(stateEditText.getLayoutParams());
    	RelativeLayout parent = (RelativeLayout) stateEditText.getParent();
    	// Alpha 0 hides the edit text without changing its visibility, so
    	// getEditTextRegisterScreen still lists it and index positions stay unchanged.
    	stateEditText.setAlpha(0f);
    	stateEditText.setFocusable(false);
    	parent.addView(mStateSpinner);
    	mStateSpinner.setId(R.id.order_register_state_spinner);
    }

    /**
     * Copies the selected state code into the hidden state field so TemporaryPhone sees a value,
     * then returns the message from TemporaryPhone.validateEditText for all visible fields.
     */
    @Override
    protected String validate() {
	   String errorMessage;
        
      ArrayList<String>    editTextIndex = new ArrayList<String>(); 
      ArrayList<View> editTextRegisterScreen = getEditTextRegisterScreen();
        TemporaryPhone formFields = new TemporaryPhone(getApplicationContext()); 
        if (mStateSpinner != null) {
           ArrayList<String>    ets = new ArrayList<String>(); 
           // The names list is rebuilt here only to find the index of the state field in the
           // visible list.
           ets = formFields.initializeEditText(this, getEditTextRegisterScreen(), "register-screen");
           for (String s : ets)  {
        	   if (s.equals("register.State")) {
        		int index = ets.indexOf(s);
        		if(getEditTextRegisterScreen().get(index) instanceof MyEditText) {
        		   MyEditText state = (MyEditText) getEditTextRegisterScreen().get(index);
        		   // A spinner with items selects position 0 by default, so the index stays within
        		   // state_codes as long as that array is at least as long as state_names.
        		   String stateValue = getResources().getStringArray(R.array.state_codes)[mStateSpinner.getSelectedItemPosition()];
        		   state.setText(stateValue);
	    		   break;
        		}
        	   }
           }
           
        }
        errorMessage = formFields.validateEditText(editTextRegisterScreen, REGISTER_TYPE, this);  
        return errorMessage;
    }

    
    /**
     * Runs the registration request off the UI thread; all progress and alert changes go back
     * through dialogHandler, which runs on the thread that created the activity.
     */
    @Override
    protected void startNewThread() {
		/* run the registration in the background */
        Thread thread = new Thread() {
			// Wraps a what-code and the text under REGISTER_TYPE; dialogHandler reads the text
			// back with that same key.
			private void sendMessage(int what, String errMessage) {
                Message message = new Message();
                message.what = what;
                
                Bundle bundle = new Bundle();
                bundle.putString(REGISTER_TYPE, errMessage);
                message.setData(bundle);
                dialogHandler.sendMessage(message);
            }
            

            @Override
            public void run() {
            	sendMessage(16, ""); // show connecting
                try {
                	ArrayList<String>    editTextIndex = new ArrayList<String>(); 
                  ArrayList<View> editTextRegisterScreen = getEditTextRegisterScreen();
                	TronliteService tron = new TronliteService(RegisterScreenPhone.this);
                	User user = new User();

                	String value;
                	// Maps each visible field into the User by exact, case-sensitive name, while
                	// check boxes below are matched ignoring case; unnamed views and names not
                	// listed are skipped.
                	for (View view : editTextRegisterScreen) {
                		if (view != null && view instanceof MyEditText) {
                			MyEditText editText = (MyEditText) view;
                			value = editText.toString();
                			
                			if (editText.getName() == null) {
                				continue;
                			} else 	if (editText.getName().equals("register.userInput")) {
	                			user.setLogin(value);
	                		} else   	if (editText.getName().equals("register.passwordInput1")) {
	                			user.setPassword(value);
	                		} else   	if (editText.getName().equals("register.passwordInput2")) {
	                			user.setPassword2(value);
	                		} else   	if (editText.getName().equals("register.mnemonicInput")) {
	                			user.setMnemonic(value);
	                		} else   	if (editText.getName().equals("register.PassQuestion")) {
	                			user.setPassQuestion(value);
	                		} else   	if (editText.getName().equals("register.PassAnswer")) {
	                			user.setPassAnswer(value);
	                		} else   	if (editText.getName().equals("register.ValidUntil")) {
	                			user.setValidUntil(value);
	                		} else   	if (editText.getName().equals("register.Keyaccount")) {
	                			user.setKeyAccount(value);
	                		} else   	if (editText.getName().equals("register.ExternalUserID")) {
	                			user.setExternalUserID1(value);
	                		} else   	if (editText.getName().equals("register.ExternalUserID2")) {
	                			user.setExternalUserID2(value);
	                		} else   	if (editText.getName().equals("register.Title")) {
	                			user.setTitle(value);
	                		} else   	if (editText.getName().equals("register.firstNameInput")) {
	                			user.setFirstName(value);
	                		} else   	if (editText.getName().equals("register.lastNameInput")) {
	                			user.setLastName(value);
	                		} else   	if (editText.getName().equals("register.Street")) {
	                			user.setStreet(value);
	                		} else   	if (editText.getName().equals("register.Company1")) {
	                			user.setCompany1(value);
	                		} else   	if (editText.getName().equals("register.Company2")) {
	                			user.setCompany2(value);
	                		} else   	if (editText.getName().equals("register.PoBox")) {
	                			user.setPoBox(value);
	                		} else   	if (editText.getName().equals("register.city")) {
	                			user.setCity(value);
	                		} else   	if (editText.getName().equals("register.PostalCode")) {
	                			user.setPostalCode(value);
	                		} else   	if (editText.getName().equals("register.Suburb")) {
	                			user.setSuburb(value);
	                		} else   	if (editText.getName().equals("register.State")) {
	                			// With the spinner present the hidden field's text is ignored and
	                			// the code at the selected position is sent.
	                			if (mStateSpinner != null) {
					            	String [] statecodes = getResources().getStringArray(R.array.state_codes);
	                				user.setStateprov(statecodes[mStateSpinner.getSelectedItemPosition()]);                					
	                			} else {
	                				user.setStateprov(value);
	                			}
	                		} else   	if (editText.getName().equals("register.Country")) {
	                			// Sent from the general data, not from the field's text.
	                			user.setCountry(ApplicationMgr.getInstance().getGeneralData().getCountry());
	                		} else   	if (editText.getName().equals("register.Phone")) {
	                			user.setPhone(value);
	                		} else   	if (editText.getName().equals("register.Mobile")) {
	                			user.setMobile(value);
	                		} else   	if (editText.getName().equals("register.Fax")) {
	                			user.setFax(value);
	                		} else   	if (editText.getName().equals("register.Email")) {
	                			user.setEmail(value);
	                		} else   	if (editText.getName().equals("register.birthdayInput")) {
	                			// Converts the shown birthday text, which setDate wrote in the
	                			// configured date format, using the fixed yyyy-MM-dd pattern and
	                			// that configured format.
	                			user.setBirthday(Utils.convertStringToDate(value, "yyyy-MM-dd",
						ApplicationMgr.getInstance().getGeneralData().getDateFormat()));
	                		} 
                		} else if (view != null && view instanceof ETClickableCheckBox) {
                			ETClickableCheckBox checkBox = (ETClickableCheckBox) view;
                			if (checkBox.getName() == null) {
                				continue;
                			}
                			if (checkBox.getName().equalsIgnoreCase("register.newsletter")) {
                			    // Check boxes are sent as 1 when checked and 0 otherwise.
                			    user.setNewsletter(((checkBox.isChecked())?1:0));
                			} else if (checkBox.getName().equalsIgnoreCase("register.privacypolicy")) {
	                			user.setPrivacyPolicyAgreed((checkBox.isChecked())?1:0);
                			} else if (checkBox.getName().equalsIgnoreCase("register.thirdpartytransfer")) {
	                			user.setThirdPartyTransferAgreed((checkBox.isChecked())?1:0);
                			} else if (checkBox.getName().equalsIgnoreCase("register.terms")) {
	                			user.setTermsAgreed((checkBox.isChecked())?1:0);
                			}
                		} 
                	}
                	
                	// Runs after the loop, so the country's key account replaces any value set
                	// from a register.Keyaccount field.
                	user.setKeyAccount(ApplicationMgr.getInstance().getCurrentCountryValue().getKeyAccount());
                	
                	// Blocking call given both the primary and the fallback service URL.
                	User userBack = tron.insertUser(ApplicationMgr.getInstance().getEcceRomaUrl(), ApplicationMgr.getInstance().getFallbackEcceRomaUrl(), user);
                	// An empty text makes dialogHandler only hide the progress view: "" is neither
                	// NETWORK_ERR, REGISTER_FALSE, a non-empty message nor null.
                	sendMessage(17, ""); // hide connecting
                	// The returned user is stored even when it reports an error.
                	ApplicationMgr.getInstance().getOrderRequest().setBuyerUser(userBack);
                	// Error code 0 means success; code 2 sends NETWORK_ERR for the generic connect
                	// alert, and any other code sends the server's error text, which dialogHandler
                	// shows as is.
                	if (userBack.getErrCode() != 0){
						if (userBack.getErrCode() == 2) {
							sendMessage(17, NETWORK_ERR);	
						} else {
							sendMessage(17, userBack.getErrText());
							Log.d("srv", "err_run(): " + userBack.getErrText());
						}
					} else {
						/* registration succeeded, remember the login name */
                    	SharedPreferences appPref = getSharedPreferences("ECCEPreferences", Context.MODE_PRIVATE); 
						SharedPreferences.Editor prefEditor = appPref.edit();
						prefEditor.putString("ECCE_string_login", user.getLogin());
						prefEditor.commit();
						ApplicationMgr.getInstance().getOrderRequest().setBuyerUser(userBack);
								
						// BuyerAddressScreen.buyerScreenForContext picks the activity class to
						// open.
						Intent intent = new Intent(getApplicationContext(), BuyerAddressScreen.buyerScreenForContext(RegisterScreenPhone.this));
				    	intent.putExtra("loginName", userBack.getLogin());
				    	startActivity(intent);
					}
                } catch (Exception e) {
                	// Any exception, including a NullPointerException from a null result of
                	// insertUser, ends in the connect-error alert.
                	e.printStackTrace();
                	// NETWORK_ERR makes the handler hide the progress view and show the
                	// connect error.
                	sendMessage(17, NETWORK_ERR);
                }
            }
        };
        thread.start();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.quameno.view.order.register.RegisterScreen#setDate(int, int, int)
     */
    @Override
    protected void setDate(int year, int monthOfYear, int dayOfMonth) {
        // validate birthday selected by a user
        Date selectedDay = new Date(year - 1900, (monthOfYear), dayOfMonth);
        // The picked day is built at local midnight and compared with the current moment, so
        // picking today is accepted and only later days are rejected. Example: picking today gives
        // midnight, which is earlier than now.
        Date today = new Date();
        // check if selectedDay < today
        if (selectedDay.getTime() < today.getTime()) {
            // Formats with the configured date format, the same format startNewThread converts
            // back from when it builds the User.
            SimpleDateFormat dateFormat = new SimpleDateFormat(ApplicationMgr.getInstance().
                    getGeneralData().getDateFormat());

            mBirthdayEditText.setText(dateFormat.format(selectedDay));
        } else {
            Toast.makeText(getApplicationContext(), 
                    getString(R.string.common_msgerror_birthday), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Looks up 26 text fields and 5 check boxes by id and keeps only those that are VISIBLE, in
     * fixed order: text fields 1 to 26, then check boxes 1 to 5. INVISIBLE and GONE views are both
     * left out. A missing id makes findViewById return null and the visibility check throw, so the
     * layout must contain all 31 ids.
     */
    private ArrayList<View> getEditTextRegisterScreen() {
    	
    	MyEditText menmen1 = (MyEditText)this.findViewById(R.id.order_register_edittext_no1);
    	MyEditText menmen2 = (MyEditText)this.findViewById(R.id.order_register_edittext_no2);
    	MyEditText menmen3 = (MyEditText)this.findViewById(R.id.order_register_edittext_no3);
    	MyEditText menmen4 = (MyEditText)this.findViewById(R.id.order_register_edittext_no4);
    	MyEditText menmen5 = (MyEditText)this.findViewById(R.id.order_register_edittext_no5);
    	MyEditText menmen6 = (MyEditText)this.findViewById(R.id.order_register_edittext_no6);
    	MyEditText menmen7 = (MyEditText)this.findViewById(R.id.order_register_edittext_no7);
    	MyEditText menmen8 = (MyEditText)this.findViewById(R.id.order_register_edittext_no8);
    	MyEditText menmen9 = (MyEditText)this.findViewById(R.id.order_register_edittext_no9);
    	MyEditText menmen10 = (MyEditText)this.findViewById(R.id.order_register_edittext_no10);
    	MyEditText menmen11 = (MyEditText)this.findViewById(R.id.order_register_edittext_no11);
    	MyEditText menmen12 = (MyEditText)this.findViewById(R.id.order_register_edittext_no12);
    	MyEditText menmen13 = (MyEditText)this.findViewById(R.id.order_register_edittext_no13);
    	MyEditText menmen14 = (MyEditText)this.findViewById(R.id.order_register_edittext_no14);
    	MyEditText menmen15 = (MyEditText)this.findViewById(R.id.order_register_edittext_no15);
    	MyEditText menmen16 = (MyEditText)this.findViewById(R.id.order_register_edittext_no16);
    	MyEditText menmen17 = (MyEditText)this.findViewById(R.id.order_register_edittext_no17);
    	MyEditText menmen18 = (MyEditText)this.findViewById(R.id.order_register_edittext_no18);
    	MyEditText menmen19 = (MyEditText)this.findViewById(R.id.order_register_edittext_no19);
    	MyEditText menmen20 = (MyEditText)this.findViewById(R.id.order_register_edittext_no20);
    	MyEditText menmen21 = (MyEditText)this.findViewById(R.id.order_register_edittext_no21);
    	MyEditText menmen22 = (MyEditText)this.findViewById(R.id.order_register_edittext_no22);
    	MyEditText menmen23 = (MyEditText)this.findViewById(R.id.order_register_edittext_no23);
    	MyEditText menmen24 = (MyEditText)this.findViewById(R.id.order_register_edittext_no24);
    	MyEditText menmen25 = (MyEditText)this.findViewById(R.id.order_register_edittext_no25);
    	MyEditText menmen26 = (MyEditText)this.findViewById(R.id.order_register_edittext_no26);
    	
    	
    	ETClickableCheckBox menClick1 = (ETClickableCheckBox)this.findViewById(R.id.order_delivery_ETClickableCheckbox_No1);
    	ETClickableCheckBox menClick2 = (ETClickableCheckBox)this.findViewById(R.id.order_delivery_ETClickableCheckbox_No2);
    	ETClickableCheckBox menClick3 = (ETClickableCheckBox)this.findViewById(R.id.order_delivery_ETClickableCheckbox_No3);
    	ETClickableCheckBox menClick4 = (ETClickableCheckBox)this.findViewById(R.id.order_delivery_ETClickableCheckbox_No4);
    	ETClickableCheckBox menClick5 = (ETClickableCheckBox)this.findViewById(R.id.order_delivery_ETClickableCheckbox_No5);
    	
    	
       // Rebuilt on every call, so callers always see current visibility; positions shift when a
       // field is hidden.
       ArrayList<View> editTextRegisterScreen = new ArrayList<View>();    	

       if (menmen1.getVisibility() == View.VISIBLE) {
    	   editTextRegisterScreen.add(menmen1);
       }
       
       if (menmen2.getVisibility() == View.VISIBLE) {
    	   editTextRegisterScreen.add(menmen2);
       }
       
       if (menmen3.getVisibility() == View.VISIBLE) {
    	   editTextRegisterScreen.add(menmen3);
       }
       
       if (menmen4.getVisibility() == View.VISIBLE) {
    	   editTextRegisterScreen.add(menmen4);
       }
       
       if (menmen5.getVisibility() == View.VISIBLE) {
    	   editTextRegisterScreen.add(menmen5);
       }
       
       if (menmen6.getVisibility() == View.VISIBLE) {
    	   editTextRegisterScreen.add(menmen6);
       }
       
       if (menmen7.getVisibility() == View.VISIBLE) {
    	   editTextRegisterScreen.add(menmen7);
       }
       if (menmen8.getVisibility() == View.VISIBLE) {
    	   editTextRegisterScreen.add(menmen8);
       }
       if (menmen9.getVisibility() == View.VISIBLE) {
    	   editTextRegisterScreen.add(menmen9);
       }
       if (menmen10.getVisibility() == View.VISIBLE) {
    	   editTextRegisterScreen.add(menmen10);
       }
       
       if (menmen11.getVisibility() == View.VISIBLE) {
    	   editTextRegisterScreen.add(menmen11);
       }
       
       if (menmen12.getVisibility() == View.VISIBLE) {
    	   editTextRegisterScreen.add(menmen12);
       }
       if (menmen13.getVisibility() == View.VISIBLE) {
    	   editTextRegisterScreen.add(menmen13);
       }
       if (menmen14.getVisibility() == View.VISIBLE) {
    	   editTextRegisterScreen.add(menmen14);
       }
       
       if (menmen15.getVisibility() == View.VISIBLE) {
    	   editTextRegisterScreen.add(menmen15);
       }
       
       if (menmen16.getVisibility() == View.VISIBLE) {
    	   editTextRegisterScreen.add(menmen16);
       }
       if (menmen17.getVisibility() == View.VISIBLE) {
    	   editTextRegisterScreen.add(menmen17);
       }
       if (menmen18.getVisibility() == View.VISIBLE) {
    	   editTextRegisterScreen.add(menmen18);
       }
       
       if (menmen19.getVisibility() == View.VISIBLE) {
    	   editTextRegisterScreen.add(menmen19);
       }
       
       if (menmen20.getVisibility() == View.VISIBLE) {
    	   editTextRegisterScreen.add(menmen20);
       }
       if (menmen21.getVisibility() == View.VISIBLE) {
    	   editTextRegisterScreen.add(menmen21);
       }
       if (menmen22.getVisibility() == View.VISIBLE) {
    	   editTextRegisterScreen.add(menmen22);
       }
       
       if (menmen23.getVisibility() == View.VISIBLE) {
    	   editTextRegisterScreen.add(menmen23);
       }
       
       if (menmen24.getVisibility() == View.VISIBLE) {
    	   editTextRegisterScreen.add(menmen24);
       }
       if (menmen25.getVisibility() == View.VISIBLE) {
    	   editTextRegisterScreen.add(menmen25);
       }
       if (menmen26.getVisibility() == View.VISIBLE) {
    	   editTextRegisterScreen.add(menmen26);
       }
        
       // Check boxes always come after every visible text field, which keeps text field positions
       // the same however many check boxes are shown.
       if (menClick1.getVisibility() == View.VISIBLE) {
    	   editTextRegisterScreen.add(menClick1);
       }
       
       if (menClick2.getVisibility() == View.VISIBLE) {
    	   editTextRegisterScreen.add(menClick2);
       }
       
       if (menClick3.getVisibility() == View.VISIBLE) {
    	   editTextRegisterScreen.add(menClick3);
       }
       
       if (menClick4.getVisibility() == View.VISIBLE) {
    	   editTextRegisterScreen.add(menClick4);
       }
       
       if (menClick5.getVisibility() == View.VISIBLE) {
    	   editTextRegisterScreen.add(menClick5);
       }
    	
    	return editTextRegisterScreen;
    }
    
    /**
     * Opens the same next screen as the success branch of startNewThread, using the buyer user
     * already stored in the order request.
     */
    private void moveToNextScreen() {
		User user = ApplicationMgr.getInstance().getOrderRequest().getBuyerUser();
    	Intent intent = new Intent(getApplicationContext(), BuyerAddressScreen.buyerScreenForContext(this));
    	intent.putExtra("loginName", user.getLogin());
    	startActivity(intent);    	
    }
    
    /**
     * Returns the first visible MyEditText whose name matches ignoring case, or null when none
     * does; a visible MyEditText with a null name throws at equalsIgnoreCase.
     */
    private MyEditText getMyEditTextByName(String name) {
    	ArrayList<View> editTextRegisterScreen = getEditTextRegisterScreen();
    	for(View view : editTextRegisterScreen) {
    		if (view instanceof MyEditText) {
    			MyEditText myCeditText = (MyEditText) view;
    			if (myCeditText.getName().equalsIgnoreCase(name)) {
    				return myCeditText;
    			}
    		}
    	}
    	return null;
    }
    
    

	/**
	 * Created on the activity's thread when the activity is constructed, so handleMessage runs
	 * there and may touch views.
	 */
	private Handler dialogHandler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle bundle;
            
        	bundle = msg.getData();
            
        	switch (msg.what) {
            case 16: // show connecting
                showInternetConnecting();
               break;
                
            case 17: // hide connecting
	            	hiddenInternetConnecting();	
	                // Outcomes after hiding progress: NETWORK_ERR or a null text shows the connect
	                // error, REGISTER_FALSE shows nothing, "" shows nothing, and any other text is
	                // shown as the alert.
	                if (NETWORK_ERR.equals(bundle.getString(REGISTER_TYPE))) {              	
	                	String message = getString(R.string.common_msgerror_connect);
	                	Utils.showAlert(message, getApplicationContext(), RegisterScreenPhone.this);
	                } else if (REGISTER_FALSE.equals(bundle.getString(REGISTER_TYPE))) {	              	
	                } else {
	                	if (bundle.getString(REGISTER_TYPE) != null && !bundle.getString(REGISTER_TYPE).equals("")) {
	                		Utils.showAlert(bundle.getString(REGISTER_TYPE), getApplicationContext(), RegisterScreenPhone.this);
	                		Log.d("srv","err_handler: " + bundle.getString(REGISTER_TYPE));
	                	} else if (bundle.getString(REGISTER_TYPE) == null) {
	                		String message = getString(R.string.common_msgerror_connect);
		                	Utils.showAlert(message, getApplicationContext(), RegisterScreenPhone.this);
	                	}						
	                }
            		break;
            case ERROR_MES:
            	{
            		String errText = "";
            		int error_code = 0;
            		String error_message = "";
            		
            		hiddenInternetConnecting();
            		
            		Bundle errBundle = msg.getData();
  	             
            		// If parsing the code fails, error_code stays 0 and the message is still
            		// converted and shown.
            		try {
            			error_code = Utils.stringToInt(errBundle.getString(SERVER_ERROR_CODE));
            		} catch(Exception e) {
            			e.printStackTrace();
          		}
            		
            		error_message = errBundle.getString(SERVER_ERROR_MESSAGE);           		
            		// Utils.convertErrorCodeToText builds the alert text from the numeric code and
            		// the server message.
            		errText = Utils.convertErrorCodeToText(error_code, error_message, RegisterScreenPhone.this);
            		Log.d("srv", "" + error_code);
                	Utils.showAlert(errText, getApplicationContext(), RegisterScreenPhone.this); 
            	}
            	break;
            // Shows the server message from the bundle as is, after hiding the progress view.
            case DISCONNECT:
            	String msgString = "";
            	           		
            	hiddenInternetConnecting();
            	
            	Bundle messageBundle = msg.getData();
  	             
            	msgString = messageBundle.getString(SERVER_ERROR_MESSAGE);           		
              	Utils.showAlert(msgString, getApplicationContext(), RegisterScreenPhone.this);
            	break;
        }
    }
            
};
    
}
