/*
 * Tests the launch path in five cases. A first run passes the country and welcome screens to reach
 * the categories of the downloaded catalogue, while a download with the server down fails and
 * stays on welcome. Later launches skip welcome unless the stored list is old, and two menu routes
 * end with a restart: switching to the test servers and changing the country. Restarts go through
 * AppHost.restart and AppHost.launch, and each test then checks which screen and config the new
 * launch reaches.
 */
package com.quameno.view.makebasket.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Spinner;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import com.ephoto.photonew.R;
import com.quameno.application.ApplicationMgr;
import com.quameno.host.AppHost;
import com.quameno.view.makebasket.categories.CategoryScreen;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirstRunTest {

	@Test
	public void fromTheLauncherToTheCategoriesOfTheDownloadedCatalogue() throws Exception {
		Activity categories = AppHost.firstRun(false);
		List<String> texts = AppHost.show(categories, "categories");

		assertTrue(categories instanceof CategoryScreen);
		// The catalogue is stored under the config folder, so projectList.txt sits in de-rAT
		// inside the files dir.
		assertEquals("de-rAT", ApplicationMgr.getInstance().getGeneralData().getConfigFolder());
		assertTrue(new File(categories.getFilesDir(), "de-rAT/projectList.txt").exists());
		assertTrue(texts.toString(), texts.contains("Fotoabzüge"));
	}

	@Test
	public void withTheServerDownWelcomeTellsSoAndStays() throws Exception {
		AppHost.server();
		// The server runs while the country and welcome screens open and is stopped only after the
		// changelog dialog is captured. The failure therefore happens when OK is pressed.
		Activity country = AppHost.launch(false);
		country.findViewById(R.id.makebasket_countries_button_OK).performClick();
		Activity welcome = AppHost.next(country);
		AlertDialog changelog = ShadowAlertDialog.getLatestAlertDialog();
		AppHost.stopServer();

		welcome.findViewById(R.id.makebasket_welcome_ok_button).performClick();
		AlertDialog shown = changelog;
		// Polls up to 100 times at 100 ms, about ten seconds in all. It skips the changelog and
		// any progress dialog until some other dialog is the latest.
		for (int i = 0; i < 100 && (shown == changelog || shown instanceof ProgressDialog); i++) {
			AppHost.idle(100);
			shown = ShadowAlertDialog.getLatestAlertDialog();
		}

		assertEquals(welcome.getString(R.string.common_msgerror_connectserver), Shadows.shadowOf(shown).getMessage());
		// After the error no screen is started and welcome stays open.
		assertNull(Shadows.shadowOf(welcome).peekNextStartedActivity());
		assertFalse(welcome.isFinishing());
	}

	@Test
	public void aLaterStartGoesToTheCategoriesAndAnOldCatalogueBackThroughWelcome() throws Exception {
		Activity categories = AppHost.firstRun(false);
		AppHost.restart();
		assertTrue(AppHost.next(AppHost.launch(false)) instanceof CategoryScreen);

		File list = new File(categories.getFilesDir(), "de-rAT/projectList.txt");
		// 31L makes the product a long. 31 days is 2,678,400,000 ms, past the int maximum of
		// 2,147,483,647. A list that old sends the next launch back through welcome.
		list.setLastModified(System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000);
		AppHost.restart();
		assertTrue(AppHost.next(AppHost.launch(false)) instanceof WelcomeScreen);
	}

	@Test
	public void holdingTheMenuKeyTenSecondsSwitchesToTheTestServers() throws Exception {
		// the tablet category screen takes the hold on the menu key; the carousel and Welcome on the header logo
		Activity categories = AppHost.firstRun(true);
		// The key is pressed without a release, and the looper runs for ten seconds, which counts
		// as the hold.
		categories.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(categories.getString(R.string.common_testmode_alert_activetestmode), Shadows.shadowOf(confirm).getMessage());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle(100);
		assertTrue(categories.isFinishing());

		AppHost.restart();
		Activity country = AppHost.launch(true);
		AlertDialog remove = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(country.getString(R.string.common_testmode_alert_removetestmode), Shadows.shadowOf(remove).getMessage());
		// The negative button on the relaunch dialog keeps test mode. The tronlite url therefore
		// points at the local test server, and the launch goes on to welcome.
		remove.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.idle(100);
		assertEquals("http://127.0.0.1:8765/test/tronlite", ApplicationMgr.getInstance().getTronliteUrl());
		assertTrue(AppHost.next(country) instanceof WelcomeScreen);
	}

	@Test
	public void changingTheCountryFromTheMenuRestartsIntoTheNewOne() throws Exception {
		Activity categories = AppHost.firstRun(false);
		// Menu item 3 opens the country screen. Spinner position 1 is the country whose config
		// folder, asserted at the end, is de-rDE.
		Shadows.shadowOf(categories).clickMenuItem(3);
		Activity country = AppHost.next(categories);
		((Spinner) country.findViewById(R.id.makebasket_countries_spinner_country)).setSelection(1);
		country.findViewById(R.id.makebasket_countries_button_OK).performClick();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(country.getString(R.string.makebasket_countries_warning_restart), Shadows.shadowOf(warning).getMessage());
		// Confirming the restart warning finishes the category screen, and the next launch goes
		// through welcome into the new config.
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle(100);
		assertTrue(categories.isFinishing());

		AppHost.restart();
		assertTrue(AppHost.next(AppHost.launch(false)) instanceof WelcomeScreen);
		assertEquals("de-rDE", ApplicationMgr.getInstance().getGeneralData().getConfigFolder());
	}
}
