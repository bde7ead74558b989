/*
 * Tests the options menu of the category and welcome screens. The choose helper clicks a menu item
 * and returns the screen it started, and the network helper sets the connectivity state the terms
 * page reads. The tests cover four cases: withdrawing usage data consent, which stores false only
 * after a restart confirmation; the terms page falling back to a packaged file offline and asking
 * before mobile data; a cellular setting that outlasts a restart; and the reload item, which
 * deletes the stored catalogue list.
 */
package com.quameno.view.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import com.ephoto.photonew.R;
import com.quameno.host.AppHost;
import com.quameno.view.makebasket.categories.CategoryScreen;
import com.quameno.view.makebasket.welcome.WelcomeScreen;

/** BaseScreen's options menu, chosen on the category screen, and its information and settings screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptionsMenuTest {

	/**
	 * Returns the activity started after the click, so it only suits items that open a screen.
	 */
	private static Activity choose(Activity screen, int item) {
		Shadows.shadowOf(screen).clickMenuItem(item);
		return AppHost.next(screen);
	}

	/**
	 * Registers a NetworkInfo for the type as connected or disconnected, in both the detailed and
	 * plain state; the 0 is the subtype.
	 */
	private static void network(ConnectivityManager manager, int type, boolean connected) {
		Shadows.shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, connected,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	@Test
	public void withdrawingUsageDataConsentAsksToRestartAndStoresTheChoice() throws Exception {
		Activity categories = AppHost.firstRun(false);
		// Both the usage agreement and the cellular data choice live in ECCEPreferences.
		SharedPreferences prefs = categories.getSharedPreferences("ECCEPreferences", Context.MODE_PRIVATE);
		Activity usage = choose(categories, 9);
		usage.findViewById(R.id.checkBox_usage_data_agreement).performClick();
		usage.onBackPressed();
		// Ticking the box and going back stores true at once. The default of false makes the
		// assert fail when nothing was stored.
		assertTrue(prefs.getBoolean("ECCE_usage_data_agreed", false));

		usage = choose(categories, 9);
		CheckBox box = (CheckBox) usage.findViewById(R.id.checkBox_usage_data_agreement);
		assertTrue(box.isChecked());
		box.performClick();
		usage.onBackPressed();
		// Unticking and going back instead shows the restart warning. The screen stays open and
		// the stored value stays true until the choice is confirmed.
		AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(usage.getString(R.string.menu_usage_data_agreement_disable_warning), Shadows.shadowOf(restart).getMessage());
		assertFalse(usage.isFinishing());
		assertTrue(prefs.getBoolean("ECCE_usage_data_agreed", false));

		restart.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle(100);
		// The default of true here means only a stored false passes.
		assertFalse(prefs.getBoolean("ECCE_usage_data_agreed", true));
		assertTrue(usage.isFinishing() && categories.isFinishing());
	}

	@Test
	public void theTermsPageFallsBackToTheLocalFileOfflineAndAsksBeforeMobileData() throws Exception {
		Activity categories = AppHost.firstRun(true, 1);
		ConnectivityManager manager = (ConnectivityManager) categories.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With wifi and mobile both down, the terms page loads the packaged de-rDE file and shows
		// the no-connection toast; the one-second idle lets it do so.
		network(manager, ConnectivityManager.TYPE_WIFI, false);
		network(manager, ConnectivityManager.TYPE_MOBILE, false);

		Activity terms = choose(categories, 1);
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		WebView page = (WebView) terms.findViewById(R.id.simple_info_webview_webview);
		assertEquals("file:///android_asset/de-rDE/htmls/Terms.html", Shadows.shadowOf(page).getLastLoadedUrl());
		assertEquals(terms.getString(R.string.settings_terms_no_connection_warning), ShadowToast.getTextOfLatestToast());

		// Once mobile is up, the page asks before using cellular data. The positive answer loads
		// the server page and stores the cellular setting.
		network(manager, ConnectivityManager.TYPE_MOBILE, true);
		terms = choose(categories, 1);
		AppHost.idle(100);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle(100);
		page = (WebView) terms.findViewById(R.id.simple_info_webview_webview);
		assertEquals("http://127.0.0.1:8765/info/terms.html", Shadows.shadowOf(page).getLastLoadedUrl());
		assertTrue(terms.getSharedPreferences("ECCEPreferences", Context.MODE_PRIVATE).getBoolean("ECCE_string_use_cellular_data", false));
	}

	@Test
	public void theCellularDataSettingHoldsAfterARestart() throws Exception {
		Activity categories = AppHost.firstRun(false);
		// Menu item 5 opens the screen with the cellular data box, which starts unticked on a
		// first run. The click must reach the stored setting, since only that survives the
		// restart.
		CheckBox box = (CheckBox) choose(categories, 5).findViewById(R.id.checkBox_cellular_data);
		assertFalse(box.isChecked());
		box.performClick();

		AppHost.restart();
		categories = AppHost.next(AppHost.launch(false));
		assertTrue(((CheckBox) choose(categories, 5).findViewById(R.id.checkBox_cellular_data)).isChecked());
	}

	@Test
	public void reloadGoesBackThroughWelcomeAndTheLocalListStraightToTheCategories() throws Exception {
		Activity categories = AppHost.firstRun(false);
		File list = new File(categories.getFilesDir(), "de-rAT/projectList.txt");
		// Reload finishes the categories screen and deletes the stored list, so the next launch
		// goes through welcome.
		Shadows.shadowOf(categories).clickMenuItem(7);
		assertTrue(categories.isFinishing());
		assertFalse(list.exists());

		AppHost.restart();
		Activity welcome = AppHost.next(AppHost.launch(false));
		assertTrue(welcome instanceof WelcomeScreen);
		// Item 6 on welcome finishes it and writes the list again, after which a launch goes
		// straight to the categories.
		Shadows.shadowOf(welcome).clickMenuItem(6);
		assertTrue(welcome.isFinishing());
		assertTrue(list.exists());

		AppHost.restart();
		assertTrue(AppHost.next(AppHost.launch(false)) instanceof CategoryScreen);
	}
}
