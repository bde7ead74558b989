/*
 * Shows one check box that mirrors and edits the boolean "ECCE_string_use_cellular_data" in the
 * private "ECCEPreferences" store, the same key ETSimpleInfoWebView reads before loading a web
 * page over a mobile network. onCreate fills in the title and body view, runs the base setup,
 * binds the listener, and only then sets the box from the stored value. After that, every toggle
 * is written straight back to the preferences.
 */
package com.quameno.view.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import com.quameno.util.Utils;
import com.quameno.view.BaseScreen;
import com.ephoto.photonew.R;

public class CellularDataScreen extends BaseScreen
{

	private OnCheckedChangeListener checkCellularDataListener = new OnCheckedChangeListener()
	{	
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			setUseCellularData(isChecked);
		}
	};

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// set current application locale
		Utils.setLocale(this);

		// get screen layout
		Context context = getApplicationContext(); 
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// set header title
		title = getString(R.string.menu_cellular_data_title);
		
		// inflate and set main body layout 
		mainView = inflater.inflate(R.layout.use_cellular_data, (ViewGroup) findViewById(R.id.use_cellular_data));

		// title and mainView are assigned before this call, and the views are looked up only after
		// it; keep that order.
		super.onCreate(savedInstanceState);

		((TextView) findViewById(R.id.makebasket_cellular_data_instruction)).setText(getString(R.string.menu_cellular_data_instruction));
		((TextView) findViewById(R.id.makebasket_cellular_data_textview)).setText(getString(R.string.menu_cellular_data_checkboxtext));
		CheckBox checkBox_cellularData = (CheckBox) findViewById(R.id.checkBox_cellular_data);
		// The listener is attached before setChecked below. So when the stored value is true, the
		// initial check fires it and commits the same true again.
		checkBox_cellularData.setOnCheckedChangeListener(checkCellularDataListener);
		
		// below API 24 use the holo style check box
		if (Build.VERSION.SDK_INT < 24)
		{
			// getIdentifier returns 0 when the framework has no drawable by that name.
			int id = Resources.getSystem().getIdentifier("btn_check_holo_light", "drawable", "android");
			checkBox_cellularData.setButtonDrawable(id);
		}
		
		checkBox_cellularData.setChecked(getUseCellularData());
	}
	
	private boolean getUseCellularData()
	{
		// Defaults to false when the key was never written, so a fresh install starts unchecked
		// and the web view screen asks before using mobile data.
		SharedPreferences mPrefs = getSharedPreferences("ECCEPreferences", Context.MODE_PRIVATE);
		return mPrefs.getBoolean("ECCE_string_use_cellular_data",false);
	}
	
	private void setUseCellularData(boolean isUseCellularData)
	{
		SharedPreferences mPrefs = getSharedPreferences("ECCEPreferences", Context.MODE_PRIVATE);
		Editor editor = mPrefs.edit();
		editor.putBoolean("ECCE_string_use_cellular_data", isUseCellularData);
		// commit writes synchronously and returns a success flag, which is ignored here.
		editor.commit(); // apply changes
	}
	
}
