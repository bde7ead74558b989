/*
 * Lets the user grant or revoke the usage-data agreement stored as "ECCE_usage_data_agreed" in
 * "ECCEPreferences". The check box is set from the stored flag at creation, but toggling it writes
 * nothing. The stored flag changes only when the user tries to leave by Back or a header tap,
 * through shouldLeave. Granting starts Adjust and Fabric through Utils, stores true, and lets the
 * user leave. Revoking opens a restart dialog: OK stores false and finishes every activity in
 * BaseScreen.sActivities and this one, while Cancel re-checks the box and keeps the screen. The
 * more-information button opens ETSimpleInfoWebView on the policy page.
 */
package com.quameno.view.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.quameno.util.Utils;
import com.quameno.view.BaseScreen;
import com.ephoto.photonew.R;

public class UsageDataAgreementScreen extends BaseScreen
{
	/**
	 * Holds the pending choice; it differs from the stored flag until shouldLeave or the dialog
	 * settles it.
	 */
	private CheckBox usageDataAgreed;

	private OnClickListener moreInfoButtonOnClickListener = new OnClickListener()
	{
		public void onClick(View v)
		{
			openUsageDataPolicy();
		}
	};

	private OnClickListener onClickHeaderListener = new OnClickListener()
	{
		public void onClick(View v)
		{
			if (shouldLeave())
			{
				// Reached only when shouldLeave allows leaving; a revoked box opens the dialog
				// instead.
				gotoCategoryScreen();
			}
		}
	};

	private DialogInterface.OnClickListener restartDialogClickListener = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int which)
		{
			switch (which)
			{
				case DialogInterface.BUTTON_POSITIVE:
					// The dialog appears only when the box is unchecked against a stored true, so
					// this stores false.
					setUsageDataAgreed(usageDataAgreed.isChecked());

					// finish all activities from here, kept in static things
					for (Activity activity : BaseScreen.sActivities)
					{
						activity.finish();
					}

					// and also this one
					finish();

					break;

				// Re-checking the box makes it match the stored true again, so the next Back or
				// header tap passes shouldLeave without a dialog.
				case DialogInterface.BUTTON_NEGATIVE:
					// just dismiss dialog and reset agree check box
					usageDataAgreed.setChecked(true);
					break;
			}

		}
	};

	private void openUsageDataPolicy()
	{
		Intent intent = new Intent(this, ETSimpleInfoWebView.class);
		intent.setAction(Intent.ACTION_MAIN);
		// No "title" or "url" extra is set, so ETSimpleInfoWebView shows no title text and loads
		// only this asset file, whatever the network state.
		intent.putExtra("filename", "usagedatapolicy.html");
		startActivity(intent);
	}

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
		title = getString(R.string.menu_usage_data_agreement_title);

		// inflate and set main body layout
		mainView = inflater.inflate(R.layout.usage_data_agreement, (ViewGroup) findViewById(R.id.usage_data_agreement));

		super.onCreate(savedInstanceState);

		((TextView) findViewById(R.id.makebasket_usage_data_agreement_textview)).setText(getString(R.string.usage_data_short_agreement));

		usageDataAgreed = (CheckBox) findViewById(R.id.checkBox_usage_data_agreement);

		// below API 24 use the holo style check box
		if (Build.VERSION.SDK_INT < 24)
		{
			int id = Resources.getSystem().getIdentifier("btn_check_holo_light", "drawable", "android");
			usageDataAgreed.setButtonDrawable(id);
		}

		// Defaults to false when the user has never agreed.
		boolean bDataAgreed = getUsageDataAgreed();
		usageDataAgreed.setChecked(bDataAgreed);

		((TextView) findViewById(R.id.makebasket_usage_data_agreement_instruction)).setText(getString(R.string.usage_data_short_explanation));

		Button buttonMoreInformation = (Button) findViewById(R.id.makebasket_usage_data_agreement_more_info);
		buttonMoreInformation.setText(getString(R.string.common_more_information));
		buttonMoreInformation.setOnClickListener(moreInfoButtonOnClickListener);

		// remove the Icon on title
		ImageView shoppingCartIcon = (ImageView) findViewById(R.id.title_view_shopping_cart);
		// The shopping cart icon and header view may be absent from the layout, hence the null
		// checks.
		if (shoppingCartIcon != null)
			shoppingCartIcon.setVisibility(View.INVISIBLE);

		// clicking the header leaves to the category screen
		View headerView = findViewById(R.id.header_view);
		if (headerView != null)
			headerView.setOnClickListener(onClickHeaderListener);

	}

	private boolean getUsageDataAgreed()
	{
		SharedPreferences mPrefs = getSharedPreferences("ECCEPreferences", Context.MODE_PRIVATE);
		return mPrefs.getBoolean("ECCE_usage_data_agreed", false);
	}

	private void setUsageDataAgreed(boolean isUseCellularData)
	{
		SharedPreferences mPrefs = getSharedPreferences("ECCEPreferences", Context.MODE_PRIVATE);
		Editor editor = mPrefs.edit();
		editor.putBoolean("ECCE_usage_data_agreed", isUseCellularData);
		editor.commit(); // apply changes
	}

	/**
	 * Back only proceeds when shouldLeave allows it; on a revoke the restart dialog decides
	 * instead.
	 */
	@Override
	public void onBackPressed()
	{
		if (shouldLeave())
		{
			super.onBackPressed();
		}
	}

	private void showAppRestartDialog()
	{
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setMessage(getString(R.string.menu_usage_data_agreement_disable_warning)).setPositiveButton(getString(R.string.common_button_ok), restartDialogClickListener)
				.setNegativeButton(getString(R.string.common_button_cancel), restartDialogClickListener).show();
	}

	/**
	 * Compares the stored flag with the box. Stored false and checked: start tracking, store true,
	 * leave. Stored true and unchecked: ask for a restart, stay. Equal values: leave without
	 * writing anything.
	 */
	private boolean shouldLeave()
	{
		// if not agreed, and agrees now we must start Fabric
		SharedPreferences mPrefs = getSharedPreferences("ECCEPreferences", Context.MODE_PRIVATE);
		mPrefs.getBoolean("ECCE_usage_data_agreed", false);
		if (!mPrefs.getBoolean("ECCE_usage_data_agreed", false) && usageDataAgreed.isChecked())
		{
			// go on and start stuffs
			Utils.initializeAdjust(this);
			// Both libraries are started before the flag is stored, so a later screen sees true
			// only after this initialisation.
			Utils.initializeFabric(this);
			setUsageDataAgreed(usageDataAgreed.isChecked());
		}
		// if agreed, but now CANCELED we must ask for restart
		else if (mPrefs.getBoolean("ECCE_usage_data_agreed", false) && !usageDataAgreed.isChecked())
		{
			// ask for app restart and return false now
			showAppRestartDialog();
			// The screen stays open here; the dialog's OK path finishes it.
			return false;
		}

		return true;
	}

}
