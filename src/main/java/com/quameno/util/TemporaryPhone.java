/*
 * Sets up form fields from a per-page item configuration and then validates what the user typed
 * into them. Both setup methods match configuration entries to views by position. They give each
 * edit text its hint, its name, its input type and its length limit, and they hide fields that
 * received no configuration. They return the ids of the named edit texts. Validation finds views
 * through getViewForId, which matches on the names assigned during setup, so a setup method must
 * run on the same views first. Validation checks mandatory fields first, then email and phone
 * formats, then repeated register fields, then minimum lengths, and returns the first non-empty
 * result.
 */
package com.quameno.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quameno.application.ApplicationMgr;
import com.quameno.application.setting.EcceItemViewProperty;
import com.quameno.bussinesslayer.ETClickableCheckBox;
import com.quameno.bussinesslayer.MyEditText;
import com.quameno.view.menu.ETSimpleInfoWebView;
import com.ephoto.photonew.R;

import java.util.ArrayList;

public class TemporaryPhone {

	/**
	 * Only validateEditText reads this context, to append the localized "required" suffix; the
	 * other methods use the context passed to them.
	 */
	private Context mContext = null;

	public TemporaryPhone(Context context) {
		this.mContext = context;
	}

	/**
	 * Pairs each configured property with the next suitable view, using a cursor i that only moves
	 * forward, and returns the ids of the edit texts that have a name, in configuration order. The
	 * views must be in the same order as the configuration. For a checkbox property the cursor may
	 * jump ahead over views that are not checkboxes.
	 */
	public ArrayList<String> initializeEditText(final Context context,
			ArrayList<View> views, String page) {
		ApplicationMgr data = ApplicationMgr.getInstance();

		// Property list for this page; its order decides which view each property is applied to.
		ArrayList<EcceItemViewProperty> properties = Utils.getItemsConfig(
				context, data, page);
		ArrayList<String> idList = new ArrayList<String>();

		// i walks through the views in step with the configured properties
		int i = 0;
		// Running index among the checkboxes initialized so far, passed to each checkbox's
		// initialize call.
		int checkBoxCount = 0;
		for (EcceItemViewProperty elementAttrObject : properties) {

			// The cursor never goes down, so once it passes the last view, every remaining
			// property is skipped.
			if (i < 0 || i >= views.size())
				continue;
			View v = views.get(i);

			if (elementAttrObject.getType().equalsIgnoreCase("checkbox")) {

				// skip forward to the next checkbox view
				while (!(v instanceof ETClickableCheckBox) && i < views.size() - 1) {
					// The loop stops at the last view, so if no checkbox follows, v ends as the
					// last view and is not a checkbox.
					v = views.get(++i);
				}
				// With no checkbox found, the cursor moves past the end and all later properties
				// are skipped. Example: three views, i=1, views 1 and 2 are plain views; the loop
				// stops at i=2, ++i makes 3, and nothing more is configured.
				if (!(v instanceof ETClickableCheckBox)) {
					++i;
					continue;
				}

				ETClickableCheckBox checkbox = (ETClickableCheckBox) v;
				// The property id passed here becomes the checkbox name, which getViewForId later
				// matches.
				checkbox.initialize(context, elementAttrObject.getId(),
						elementAttrObject.isChecked(), Utils.stringToBoolean(elementAttrObject.getMandatory()),
						elementAttrObject.getName(),
						elementAttrObject.getFilename(), checkBoxCount,
						Color.BLACK);
				checkBoxCount++;

				// set information
				ViewGroup parent = (ViewGroup) checkbox.getParent();
				// textButtons holds "label:filename" entries separated by ";". Example:
				// "Terms:Terms.html;Privacy:privacy.htm" gives two entries. It is null when the
				// value is blank, so no button is set up.
				final String[] textButtons;
				if (elementAttrObject.getTextButtons() == null
						|| "".equals(elementAttrObject.getTextButtons().trim())) {
					textButtons = null;
				} else {
					textButtons = elementAttrObject.getTextButtons().split("\\;");
				}
				for (int j = 0; j < parent.getChildCount(); j++) {
					View child = parent.getChildAt(j);

					if (child == null) {
						continue;
					}
					// the child views are matched by the static ids of the first checkbox layout
					else if (child.getId() == R.id.order_register_textBefore_ETClickableCheckbox_No1) {
						// The text is shown only when the configured value is non-blank; otherwise
						// the view keeps the visibility it has in the layout.
						TextView textBefore = (TextView) child;
						if (textBefore != null && elementAttrObject.getTextBefore() != null
								&& !"".equals(elementAttrObject.getTextBefore().trim())) {
							textBefore.setText(elementAttrObject.getTextBefore());
							textBefore.setVisibility(View.VISIBLE);
						}
					}

					else if (child.getId() == R.id.order_register_textAfter_ETClickableCheckbox_No1) {
						TextView textBefore = (TextView) child;
						if (textBefore != null && elementAttrObject.getTextAfter() != null
								&& !"".equals(elementAttrObject.getTextAfter().trim())) {
							textBefore.setText(elementAttrObject.getTextAfter());
							textBefore.setVisibility(View.VISIBLE);

						}
					} else if (child.getId() == R.id.order_register_textButton1_ETClickableCheckbox_No1) {
						// The first button uses the first entry. Splitting on ":" must give at
						// least two parts: "Terms:Terms.html" gives label "Terms" and file
						// "Terms.html". An entry without ":" leaves the button untouched.
						Button button = (Button) child;
						if (button != null && textButtons != null && textButtons.length > 0) {

							final String[] splitedText = textButtons[0].split("\\:");
							if (splitedText.length > 1) {

								button.setText(splitedText[0]);
								button.setVisibility(View.VISIBLE);

								parent.getContext();
								// The click opens ETSimpleInfoWebView with the file name. For the
								// terms file or the advertising consent file it also adds a "url"
								// extra, taken from the current country's values, but only when
								// that value is non-blank.
								button.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View view) {
										Intent termsIntent = new Intent(view.getContext(), ETSimpleInfoWebView.class);
										termsIntent.setAction("android.intent.action.MAIN");
										termsIntent.putExtra("filename", splitedText[1]);
										if (splitedText[1].equalsIgnoreCase("Terms.html")) {
											String termsUrl = ApplicationMgr.getInstance().getCurrentCountryValue()
													.getTermsURL();
											if (termsUrl != null && !"".equalsIgnoreCase(termsUrl.trim())) {
												termsIntent.putExtra("url", termsUrl);
											}
										} else if (splitedText[1]
												.equalsIgnoreCase("advertising_consent_declaration.htm")) {
											String advertisingConsentDeclarationUrl = ApplicationMgr.getInstance()
													.getCurrentCountryValue().getAdvertisingConsentDeclarationURL();
											if (advertisingConsentDeclarationUrl != null
													&& !"".equalsIgnoreCase(advertisingConsentDeclarationUrl.trim())) {
												termsIntent.putExtra("url", advertisingConsentDeclarationUrl);
											}
										}

										view.getContext().startActivity(termsIntent);
									}
								});

							}
						}
					} else if (child.getId() == R.id.order_register_textButton2_ETClickableCheckbox_No1) {
						// Same handling as the first button, using the second entry.
						Button button = (Button) child;
						if (button != null && textButtons != null && textButtons.length > 1) {
							final String[] splitedText = textButtons[1].split("\\:");
							if (splitedText.length > 1) {
								button.setText(splitedText[0]);
								button.setVisibility(View.VISIBLE);
								button.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View view) {
										Intent termsIntent = new Intent(view.getContext(), ETSimpleInfoWebView.class);
										termsIntent.setAction("android.intent.action.MAIN");
										termsIntent.putExtra("filename", splitedText[1]);
										if (splitedText[1].equalsIgnoreCase("Terms.html")) {
											String termsUrl = ApplicationMgr.getInstance().getCurrentCountryValue()
													.getTermsURL();
											if (termsUrl != null && !"".equalsIgnoreCase(termsUrl.trim())) {
												termsIntent.putExtra("url", termsUrl);
											}
										} else if (splitedText[1]
												.equalsIgnoreCase("advertising_consent_declaration.htm")) {
											String advertisingConsentDeclarationUrl = ApplicationMgr.getInstance()
													.getCurrentCountryValue().getAdvertisingConsentDeclarationURL();
											if (advertisingConsentDeclarationUrl != null
													&& !"".equalsIgnoreCase(advertisingConsentDeclarationUrl.trim())) {
												termsIntent.putExtra("url", advertisingConsentDeclarationUrl);
											}
										}
										view.getContext().startActivity(termsIntent);
									}
								});

							}
						}
					} else if (child.getId() == R.id.order_register_textButton3_ETClickableCheckbox_No1) {
						// Same handling using the third entry; entries after the third have no
						// button and are ignored.
						Button button = (Button) child;
						if (button != null && textButtons != null && textButtons.length > 2) {
							final String[] splitedText = textButtons[2].split("\\:");
							if (splitedText.length > 1) {
								button.setText(splitedText[0]);
								button.setVisibility(View.VISIBLE);
								button.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View view) {
										Intent termsIntent = new Intent(view.getContext(), ETSimpleInfoWebView.class);
										termsIntent.setAction("android.intent.action.MAIN");
										termsIntent.putExtra("filename", splitedText[1]);
										if (splitedText[1].equalsIgnoreCase("Terms.html")) {
											String termsUrl = ApplicationMgr.getInstance().getCurrentCountryValue()
													.getTermsURL();
											if (termsUrl != null && !"".equalsIgnoreCase(termsUrl.trim())) {
												termsIntent.putExtra("url", termsUrl);
											}
										} else if (splitedText[1]
												.equalsIgnoreCase("advertising_consent_declaration.htm")) {
											String advertisingConsentDeclarationUrl = ApplicationMgr.getInstance()
													.getCurrentCountryValue().getAdvertisingConsentDeclarationURL();
											if (advertisingConsentDeclarationUrl != null
													&& !"".equalsIgnoreCase(advertisingConsentDeclarationUrl.trim())) {
												termsIntent.putExtra("url", advertisingConsentDeclarationUrl);
											}
										}
										view.getContext().startActivity(termsIntent);
									}
								});

							}
						}
					}
				}

				// A checkbox property uses up exactly one view.
				++i;
				continue;
			}

			// A property that is not a checkbox, paired with a view that is not an edit text, is
			// dropped, and that view is skipped with it.
			if (!(v instanceof MyEditText)) {
				++i;
				continue;
			}
			MyEditText editText = (MyEditText) v;
			// hint
			try {
				if (editText == null) {
					++i;
					continue;
				}
				// Only properties that have a name get a hint, a name, an input type and a place
				// in the returned id list.
				if (elementAttrObject.getName() != null) {
					editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);

					String hint = elementAttrObject.getName();

					// Mandatory fields get a trailing asterisk, e.g. "Email" becomes "Email*".
					if (Utils.stringToBoolean(elementAttrObject.getMandatory())) {
						hint += "*";

					}

					editText.setHint(hint);

					// getViewForId finds this field during validation through this name.
					editText.setName(elementAttrObject.getId());
					// The id is split on "." and its second part is taken, e.g. "register.Country"
					// gives "Country". An id without a dot throws here; the catch below swallows
					// the error, and the rest of this field's setup is skipped.
					String idValue = elementAttrObject.getId().split("\\.")[1];
					if (idValue != null && idValue.equals("Country")) {
						String countryName = data.getGeneralData().getCountryName();
						if (countryName.contains("/")) {
							countryName.replace("/", "_");
						}
						// The country field shows the device locale's country name, rendered in
						// Utils.getLocale(), and is made read-only.
						editText.setText(context.getResources().getConfiguration().locale
								.getDisplayCountry(Utils.getLocale()));

						editText.setFocusable(false);
						editText.setEnabled(false);
					}

					// input type depends on the last part of the id
					String specialValue = elementAttrObject.getId().split("\\.")[1];
					if (specialValue != null) {
						// Name fields capitalize each word. A postal code gets a numeric keyboard
						// when the type is "numbers" and upper-case letters otherwise. Any other
						// id gets a single line and sentence capitals, except "userinput", which
						// keeps its existing input type.
						if (specialValue.equalsIgnoreCase("firstNameInput")
								|| specialValue.equals("lastNameInput")) {
							editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
						} else if (specialValue.equalsIgnoreCase("postalcode")) {
							if (elementAttrObject.getType().equalsIgnoreCase("numbers")) {
								editText.setInputType(InputType.TYPE_CLASS_NUMBER);
							} else {
								editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
							}
						} else {
							editText.setSingleLine(true);
							if (!specialValue.equalsIgnoreCase("userinput")) {

								editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
							}
						}
					}
					idList.add(elementAttrObject.getId());
				}

				// The max length replaces all filters on the field with a single length filter,
				// e.g. "5" allows at most five characters. A non-numeric value throws and is
				// caught below.
				if (elementAttrObject.getMaxlength() != null) {
					int maxLength = Integer.parseInt(elementAttrObject.getMaxlength());
					InputFilter[] FilterArray = new InputFilter[1];
					FilterArray[0] = new InputFilter.LengthFilter(maxLength);
					editText.setFilters(FilterArray);
				}

				// The type is applied after the id-based input type and overrides it, e.g. an id
				// ending in "userInput" with type "email" ends up with an email keyboard. A "date"
				// field is made non-focusable and gets no input type.
				if (elementAttrObject.getType() != null) {
					if (elementAttrObject.getType().equalsIgnoreCase("password"))
						editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
								| InputType.TYPE_CLASS_TEXT);
					if (elementAttrObject.getType().equalsIgnoreCase("phone"))
						editText.setInputType(InputType.TYPE_CLASS_PHONE);
					if (elementAttrObject.getType().equalsIgnoreCase("date"))
						editText.setFocusable(false);
					if (elementAttrObject.getType().equalsIgnoreCase("email"))
						editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				}
			} catch (Exception e) {
				// The error is only printed; the cursor still moves on below, so the following
				// properties stay aligned with their views.
				e.printStackTrace();
			}
			++i;
		}

		// hide the views that were left without a hint or name
		for (View ve : views) {
			if (ve instanceof MyEditText) {
				MyEditText editText = (MyEditText) ve;
				// An edit text whose property had no name, or that no property reached, has no
				// hint and is hidden.
				if (editText == null || editText.getHint() == null || editText.getHint().equals(""))
					editText.setVisibility(View.GONE);
			}

			else if (ve instanceof ETClickableCheckBox) {
				ETClickableCheckBox checkBox = (ETClickableCheckBox) ve;
				// A checkbox left without a name is hidden in the same way.
				if (checkBox == null || checkBox.getName() == null || checkBox.getName().equals(""))
					checkBox.setVisibility(View.GONE);
			}
		}

		return idList;

	}

	/**
	 * A variant of the setup for delivery forms. Here property k maps directly to views[k],
	 * textViews[k] and relativeLayouts[k], with no skipping ahead. The label goes into the
	 * separate TextView, and the hint is a generic required or optional string.
	 */
	public ArrayList<String> initializeEditTextForDelivery(final Context context,
			ArrayList<View> views, ArrayList<TextView> textViews,
			ArrayList<RelativeLayout> relativeLayouts, String page) {

		ApplicationMgr data = ApplicationMgr.getInstance();

		ArrayList<EcceItemViewProperty> properties = Utils.getItemsConfig(
				context, data, page);
		ArrayList<String> idList = new ArrayList<String>();

		// only the edit texts are set up here

		for (EcceItemViewProperty elementAttrObject : properties) {
			// indexOf returns the first equal element, which for distinct entries is the loop
			// position.
			int i = properties.indexOf(elementAttrObject);

			if (i < 0)
				continue;
			// These lookups run outside the try, so views and textViews shorter than the property
			// list raise an IndexOutOfBoundsException to the caller.
			View v = views.get(i);
			// Properties whose view is not an edit text are ignored here, and checkboxes are not
			// set up by this method.
			if (v == null || (!(v instanceof MyEditText))) {
				continue;
			}

			MyEditText editText = (MyEditText) v;

			TextView textView = textViews.get(i);

			// hint
			try {
				if (editText == null)
					continue;
				if (elementAttrObject.getName() != null) {
					editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);

					if (Utils.stringToBoolean(elementAttrObject.getMandatory())) {
						editText.setHint(context
								.getString(R.string.common_hint_require));

					} else {
						editText.setHint(context
								.getString(R.string.common_hint_notrequire));
					}
					// The configured name appears as the label beside the field instead of inside
					// the hint.
					textView.setText(elementAttrObject.getName());
					// the validators find the field by this name
					editText.setName(elementAttrObject.getId());
					// The second dot-separated part of the id chooses the special cases, as in
					// initializeEditText.
					String idValue = elementAttrObject.getId().split(
							"\\.")[1];
					if (idValue != null
							&& idValue.equalsIgnoreCase("Country")) {
						String countryName = data.getGeneralData()
								.getCountryName();
						if (countryName.contains("/")) {
							countryName.replace("/", "_");
						}
						// The country row shows the locale's country name and cannot be edited.
						editText.setText(context.getResources()
								.getConfiguration().locale
								.getDisplayCountry(Utils.getLocale()));
						editText.setFocusable(false);
						editText.setEnabled(false);
					}

					// input type depends on the last part of the id
					String specialValue = elementAttrObject.getId().split(
							"\\.")[1];
					if (specialValue != null) {
						// Both name ids are compared with case here, and they get word capitals.
						if (specialValue
								.equals("firstNameInput")
								|| specialValue
										.equals("lastNameInput")) {
							editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
						} else if (specialValue
								.equalsIgnoreCase("postalcode")) {
							if (elementAttrObject.getType()
									.equalsIgnoreCase(
											"numbers")) {
								editText.setInputType(InputType.TYPE_CLASS_NUMBER);
							} else {
								editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
							}
						} else {
							editText.setSingleLine(true);
							if (!specialValue
									.equalsIgnoreCase("userinput")) {

								editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
							}
						}
					}
					idList.add(elementAttrObject.getId());
				}

				// A length filter from maxlength replaces any existing filters.
				if (elementAttrObject.getMaxlength() != null) {
					int maxLength = Integer.parseInt(elementAttrObject
							.getMaxlength());
					InputFilter[] FilterArray = new InputFilter[1];
					FilterArray[0] = new InputFilter.LengthFilter(maxLength);
					editText.setFilters(FilterArray);
				}

				// The type overrides the id-based input type chosen above.
				if (elementAttrObject.getType() != null) {
					if (elementAttrObject.getType().equalsIgnoreCase(
							"password"))
						editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
								| InputType.TYPE_CLASS_TEXT);
					if (elementAttrObject.getType().equalsIgnoreCase(
							"phone"))
						editText.setInputType(InputType.TYPE_CLASS_PHONE);
					if (elementAttrObject.getType().equalsIgnoreCase(
							"date"))
						editText.setFocusable(false);
					if (elementAttrObject.getType().equalsIgnoreCase(
							"email"))
						editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				}
			} catch (Exception e) {
			}
		}

		// hide the rows whose edit text was left without a hint
		for (View ve : views) {

			// An edit text with no hint hides its whole row: the layout found at the edit text's
			// own index in views, so relativeLayouts must run parallel to views.
			if (ve != null && ve instanceof MyEditText) {
				MyEditText editText = (MyEditText) ve;
				if (editText == null || editText.getHint() == null
						|| editText.getHint().equals("")) {

					relativeLayouts.get(views.indexOf(editText)).setVisibility(
							View.GONE);
				}
			}
		}

		return idList;

	}

	/**
	 * Returns "" when every check passes, otherwise a message to show. Missing mandatory fields
	 * give their names plus the required suffix, e.g. "Name, Email <required>". A format failure
	 * gives the bare marker "email" or "phone". Otherwise the register repeat checks and then the
	 * minimum-length check produce the message.
	 */
	public String validateEditText(ArrayList<View> views, String page,
			Context context) {

		String message = checkMandatory(views, page);
		if ("".equalsIgnoreCase(message)) {

			if ("register".equals(page)) {

				MyEditText userInput = null;
				MyEditText userInputConfirm = null;
				String userInputLabel = "";
				String userInputConfirmLabel = "";

				MyEditText passwordInput = null;
				MyEditText passwordInputConfirm = null;

				// The register checks read the edit-text configuration from the XML objects, not
				// from getItemsConfig.
				ArrayList<EcceItemViewProperty> itemAttrs = Utils
						.getEditTextConfig(ApplicationMgr.getInstance()
								.getXmlObjects(), page);
				// The four register fields are picked out by their fixed ids. Each pair is
				// compared inside the loop, so a mismatch returns as soon as both fields of that
				// pair have been found.
				for (EcceItemViewProperty elementAttr : itemAttrs) {
					if (elementAttr.getId().equalsIgnoreCase(
							"register.userInput")) {
						View view = getViewForId(views, elementAttr.getId());
						if (view != null && view instanceof MyEditText) {
							userInput = (MyEditText) view;
						} else {
							userInput = null;
						}
						userInputLabel = elementAttr.getName();
					} else if (elementAttr.getId().equalsIgnoreCase(
							"register.userInput2")) {
						View view = getViewForId(views, elementAttr.getId());
						if (view != null && view instanceof MyEditText) {
							userInputConfirm = (MyEditText) view;
						} else {
							userInputConfirm = null;
						}
						userInputConfirmLabel = elementAttr.getName();
					} else if (elementAttr.getId().equalsIgnoreCase(
							"register.passwordInput1")) {
						View view = getViewForId(views, elementAttr.getId());
						if (view != null && view instanceof MyEditText) {
							passwordInput = (MyEditText) view;
						} else {
							passwordInput = null;
						}
					} else if (elementAttr.getId().equalsIgnoreCase(
							"register.passwordInput2")) {
						View view = getViewForId(views, elementAttr.getId());
						if (view != null && view instanceof MyEditText) {
							passwordInputConfirm = (MyEditText) view;
						} else {
							passwordInputConfirm = null;
						}
					}

					if (userInput != null && userInputConfirm != null) {
						if (!userInput.toString().equals(
								userInputConfirm.toString())) {
							// The mismatch message is filled with the labels of both fields. Field
							// contents are compared through toString, as the other checks also
							// read them.
							return String
									.format(context
											.getResources()
											.getString(
													R.string.order_register_msg_field_and_repeat_mismatch),
											userInputLabel,
											userInputConfirmLabel);
						}
					}

					if (passwordInput != null && passwordInputConfirm != null) {
						if (!passwordInput.toString().equals(
								passwordInputConfirm.toString())) {
							return context.getResources().getString(
									R.string.password_match_error);
						}
					}
				}

			}

			// Runs only when no mandatory field is missing and the register checks passed; it
			// returns "" when every length is fine.
			message = checkMinLength(views, page, context);
		} else if ((("email").equals(message) || ("phone").equals(message))) {
			// email and phone errors are returned as they are

		} else {
			message += " " + mContext.getString(R.string.common_msgerror_required);
		}
		return message;
	}

	/**
	 * First collects the names of mandatory fields left empty, separated by commas, and focuses
	 * the first one. If none is missing, a second pass checks the email and phone formats and
	 * returns the marker "email" or "phone". Otherwise it returns "".
	 */
	private String checkMandatory(ArrayList<View> views, String page) {
		ArrayList<EcceItemViewProperty> properties = Utils.getEditTextConfig(
				ApplicationMgr.getInstance().getXmlObjects(), page);
		String message = "";
		boolean isFoucsed = false;
		for (EcceItemViewProperty elementAttrObject : properties) {
			View view = getViewForId(views, elementAttrObject.getId());
			try {
				if (view != null && view instanceof MyEditText) {
					MyEditText editText = (MyEditText) view;
					if (editText == null) {
						continue;
					}

					if (elementAttrObject.getMandatory() != null
							&& Utils.stringToBoolean(
									elementAttrObject.getMandatory())) {
						// Blank or whitespace-only content counts as missing.
						if (editText.toString().equals("")
								|| editText.toString().trim().equals("")
								|| editText.getText() == null) {

							// Focus goes only to the first field found missing.
							if (isFoucsed == false) {
								editText.requestFocus();
								isFoucsed = true;
							}

							if (!"".equalsIgnoreCase(message)) {
								message += ", ";
							}
							message += elementAttrObject.getName();
						}
					}
				} else if (view != null
						&& view instanceof ETClickableCheckBox) {
					ETClickableCheckBox checkBox = (ETClickableCheckBox) view;
					if (elementAttrObject.getMandatory() != null
							&& Utils.stringToBoolean(
									elementAttrObject.getMandatory())) {
						// An unchecked mandatory checkbox counts as missing, just like an empty
						// field.
						if (!checkBox.isChecked()) {
							if (isFoucsed == false) {
								checkBox.requestFocusOnCheckBox();
								isFoucsed = true;
							}

							if (message != "") {
								message += ", ";
							}
							message += elementAttrObject.getName();
						}
					}
				}
			} catch (Exception e) {
			}
		}

		// with all mandatory fields filled, check the email and phone formats
		if (message.equals("")) {
			// A later format failure overwrites the message and takes the focus. With both an
			// invalid email and an invalid phone, the field checked last decides the result.
			for (EcceItemViewProperty elementAttrObject : properties) {
				View view = getViewForId(views, elementAttrObject.getId());
				if (view != null && view instanceof MyEditText) {
					MyEditText editText = (MyEditText) view;
					if (editText == null) {
						continue;
					}
					try {
						if (elementAttrObject.getType() == null) {
							continue;
						} else if (elementAttrObject.getType().equals(
								"email")) {
							// An empty email field passes here, so format is only checked on
							// content that was entered.
							if (!editText.toString().equals("")
									&& !Utils.isEmailValid(editText.toString())) {
								message = "email";
								editText.requestFocus();
							}
						} else if (elementAttrObject.getType().equals(
								"phone")) {
							if (!editText.toString().equals("")
									&& !Utils.isNumeric(editText.toString())) {
								message = "phone";
								editText.requestFocus();
							}
						}
					} catch (Exception e) {
						continue;
					}
				}
			}
		}

		return message;
	}

	/**
	 * A linear search for the first edit text or checkbox whose name equals the id, ignoring case.
	 * The names come from setName or the checkbox initialize call during setup. Returns null when
	 * no view matches.
	 */
	private View getViewForId(ArrayList<View> views, String id) {

		for (View v : views) {
			if (v instanceof MyEditText) {
				MyEditText editText = (MyEditText) v;

				if (editText != null && editText.getName() != null
						&& id.equalsIgnoreCase(editText.getName())) {
					return v;
				}
			} else if (v instanceof ETClickableCheckBox) {
				ETClickableCheckBox checkBox = (ETClickableCheckBox) v;
				if (id.equalsIgnoreCase(checkBox.getName())
						&& checkBox != null && checkBox.getName() != null
						&& id.equalsIgnoreCase(checkBox.getName())) {
					return v;
				}
			}
		}
		return null;
	}

	/**
	 * Returns one line per field whose non-empty content is shorter than its configured minimum,
	 * e.g. min "5", max "10", content "abc" gives "Zip <too short> (5 - 10)". Empty content passes
	 * here because the mandatory check covers it.
	 */
	private String checkMinLength(ArrayList<View> views, String page,
			Context context) {
		ApplicationMgr data = ApplicationMgr.getInstance();
		ArrayList<EcceItemViewProperty> properties = Utils.getEditTextConfig(
				data.getXmlObjects(), page);
		String message = "";
		boolean isFoucsed = false;
		for (EcceItemViewProperty elementAttrObject : properties) {
			View view = getViewForId(views, elementAttrObject.getId());
			// Fields without a view, views that are not edit texts, and fields without a minlength
			// are not checked.
			if (view == null || !(view instanceof MyEditText) || elementAttrObject.getMinlength() == null) {
				continue;
			}
			MyEditText editText = (MyEditText) view;
			if (editText == null) {
				continue;
			}
			try {
				if (editText.toString().length() > 0 && editText.toString().length() < Integer
						.parseInt(elementAttrObject.getMinlength())) {
					// Only the first short field gets focus, but every short field adds a line.
					if (isFoucsed == false) {
						editText.requestFocus();
						isFoucsed = true;
					}

					// The range shows only the minimum when max is blank or equal to the minimum,
					// e.g. "(5)".
					String minMaxLengthString = elementAttrObject.getMinlength().trim();
					if (elementAttrObject.getMaxlength() != null
							&& !"".equals(elementAttrObject.getMaxlength().trim())
							&& !elementAttrObject.getMaxlength().trim().equalsIgnoreCase(elementAttrObject.getMinlength().trim())) {
						minMaxLengthString = elementAttrObject.getMinlength().trim() + " - "
								+ elementAttrObject.getMaxlength().trim();
					}
					message += elementAttrObject.getName()
							+ " "
							+ context.getResources()
									.getString(
											R.string.common_validate_msg_tooshort)
							+ " (" + minMaxLengthString + ")"
							+ "\n";
				}
			} catch (Exception e) {
			}
		}
		// Lines end with "\n", so a non-empty result has a trailing newline; a non-numeric
		// minlength is skipped silently.
		return message;
	}
}
