/*
 * Builds a horizontal row with a checkbox on the left and a text label beside it. Every
 * constructor creates and adds both child views, and initialize() then sets the name, mandatory
 * flag, text, checked state, checkbox id, and either a link or a plain text color. The label
 * always shows the mandatory marker "* " (or no prefix) followed by mText. setText and
 * setMandatory redraw the label so it stays in step with both fields. When a filename is given,
 * tapping the label opens ETSimpleInfoWebView with that filename, and for two specific files it
 * also passes a country-specific URL.
 */
package com.quameno.bussinesslayer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quameno.application.ApplicationMgr;
import com.quameno.view.menu.ETSimpleInfoWebView;

/**
 * For creating the checkbox links
 *
 */

public class ETClickableCheckBox extends LinearLayout {
	private TextView mTextView;
	private CheckBox mCheckBox;

	private String mName;
	private String mText;
	private boolean mMandatory;
	
	//* Mandatory field marker
	private final String MANDATORY ="* ";
	//* Optional field marker
	private final String OPTIONAL ="";
	
	public ETClickableCheckBox (Context context) {
		super(context);
		initializeViews();
	}

	public ETClickableCheckBox (Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeViews();
	}

	public ETClickableCheckBox (Context context, AttributeSet attrs,
			int defStyle) {
		super (context, attrs, defStyle);
		initializeViews();
	}

	/**
	 * @param pContext
	 * @param name
	 * @param state initial checked state
	 * @param mandatory
	 * @param text
	 * @param pFilename file opened when the text is clicked, or null for no link
	 * @param id id of the checkbox
	 * @param color text color used when there is no link
	 */
	public void initialize (Context pContext, String name, boolean state,boolean mandatory,
			String text, final String pFilename, int id, int color) {
		String link = pFilename;
		mName = name;
		mMandatory = mandatory;
		mText = text;
		// mName, mMandatory and mText must be set before this call, because the label text is
		// built from mMandatory and mText inside it.
		createLayoutAndSubViews(state, link, id, color);
	}

	/**
	 * Runs from every constructor, so both child views exist before initialize() or any accessor
	 * touches them.
	 */
	private void initializeViews() {
		/*** checkbox ***/
		mCheckBox = new CheckBox(getContext());
		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mCheckBox.setLayoutParams(ll);
		
		/*** textview ***/
		mTextView = new TextView(getContext());
		LinearLayout.LayoutParams ll2 = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mTextView.setLayoutParams(ll2);
		
		/*** linearLayout ***/
		LinearLayout.LayoutParams ll3 = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		setLayoutParams(ll3);
		setOrientation(LinearLayout.HORIZONTAL);
		// Adding the checkbox first places it to the left of the label in the horizontal
		// orientation.
		addView(mCheckBox);
		addView(mTextView);
	}

	/**
	 * @param state
	 * @param link
	 * @param id
	 * @param color
	 */
	private void createLayoutAndSubViews(boolean state, final String link,
			int id, int color) {
		/*** textView ***/
		if (mTextView == null) {
			mTextView = new TextView(getContext());
		}
		// With mandatory true and text "Accept" the label reads "* Accept". With mandatory false
		// it reads just "Accept".
		mTextView.setText((mMandatory ? MANDATORY : OPTIONAL) + mText);
		/*** checkbox ***/
		if (mCheckBox == null) {
			mCheckBox = new CheckBox(getContext());
		}

		mCheckBox.setChecked(state);
		// The id is set on the inner checkbox, not on this layout.
		mCheckBox.setId(id);
		// A null or empty link adds no click listener and uses the caller's color. Any other value
		// makes the label blue and clickable.
		if (link != null && !link.isEmpty()) {
			mTextView.setOnClickListener(new OnClickListener() {
				/*
				 * (non-Javadoc)
				 * 
				 * @see android.view.View.OnClickListener#onClick(android.view.
				 * View)
				 */
				public void onClick(View v) {
					Intent intent = new Intent(getContext(),
							ETSimpleInfoWebView.class);
					intent.setAction(Intent.ACTION_MAIN);
					intent.putExtra("filename", link);
					// The filename is matched without regard to case. A "url" extra is added only
					// when the current country value returns a string that is not blank after
					// trimming. Otherwise the web view receives only the filename.
					if (link.equalsIgnoreCase("Terms.html")){
						String termsUrl = ApplicationMgr.getInstance().getCurrentCountryValue().getTermsURL();
						if(termsUrl!=null && !"".equalsIgnoreCase(termsUrl.trim())){
							intent.putExtra("url", termsUrl);
						}
					}
					else if (link.equalsIgnoreCase("advertising_consent_declaration.htm")){
						String termsUrl = ApplicationMgr.getInstance().getCurrentCountryValue().getAdvertisingConsentDeclarationURL();
						if(termsUrl!=null && !"".equalsIgnoreCase(termsUrl.trim())){
							intent.putExtra("url", termsUrl);
						}
					}
										
					// Started from the view's own context, which is the context this layout was
					// built with.
					getContext().startActivity(intent);
				}
			});
			mTextView.setTextColor(Color.BLUE);
		} else {
			mTextView.setTextColor(color);
		}
	}

	public String getName() {
		return mName;
	}

	public void setName(String pName) {
		mName = pName;
	}

	public void setTypeFace(Typeface pTF) {
		mTextView.setTypeface(pTF);
	}

	public Typeface getTypeFace() {
		return mTextView.getTypeface();
	}

	public void setTextSize(float pSize) {
		mTextView.setTextSize(pSize);
	}

	public float getTextSize() {
		return mTextView.getTextSize();
	}

	public void setTextColor(int argb) {
		mTextView.setTextColor(argb);
	}

	public boolean isChecked() {
		return mCheckBox.isChecked();
	}

	public void setChecked(boolean checked) {
		mCheckBox.setChecked(checked);
	}

	public String getText() {
		return mText;
	}

	public void setText(String pText) {
		mText = pText;
		// Rebuilds the label with the current marker, so the prefix is kept when the text changes.
		mTextView.setText((mMandatory ? MANDATORY : OPTIONAL) + mText);
	}

	public boolean isMandatory() {
		return mMandatory;
	}

	public void setMandatory(boolean mandatory) {
		mMandatory = mandatory;
		mTextView.setText((mMandatory ? MANDATORY : OPTIONAL) + mText);
	}

	public boolean requestFocusOnCheckBox() {
		return mCheckBox.requestFocus();
	}

}
