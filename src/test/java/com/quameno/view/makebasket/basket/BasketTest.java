/*
 * Tests the basket. basket starts a first run, adds products by id, opens the basket from the cart
 * icon and returns that screen, and row, copies and order then act on it. copies sets the number
 * picker in the dialog that the quantity control opens. order confirms the mobile data question
 * and waits for the offer. The tests check the offer's HTML, the saved product file and its reload
 * after a restart, and a refusal text sent by the server.
 */
package com.quameno.view.makebasket.basket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import com.ephoto.photonew.R;
import com.quameno.application.ApplicationMgr;
import com.quameno.bussinesslayer.Product;
import com.quameno.host.AppHost;
import com.quameno.util.FileUtils;
import com.quameno.view.BaseScreen;
import com.quameno.view.order.login.LoginScreenPhone;

/** The basket and the price offer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BasketTest {

	/**
	 * Products are added in the order given, so row 0 holds the first id; with no ids the basket
	 * opens empty.
	 */
	private static Activity basket(boolean tablet, int... productIds) throws Exception {
		Activity categories = AppHost.firstRun(tablet);
		for (int id : productIds) {
			AppHost.addToBasket(categories, id);
		}
		categories.findViewById(R.id.title_view_shopping_cart).performClick();
		return AppHost.next(categories);
	}

	private static View row(Activity basket, int position) {
		// ListView.getChildAt counts only the rows on screen, so position is a place among the
		// visible rows.
		return ((ListView) basket.findViewById(R.id.makebasket_basket_listview)).getChildAt(position);
	}

	/** Taps the copies of a row and picks the number in the picker. */
	private static void copies(Activity basket, int position, int copies) throws InterruptedException {
		row(basket, position).findViewById(R.id.makebasket_basket_item_quantity).performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// Breadth-first walk of the dialog's views: the list grows while it is read, so children
		// appended at the end are visited in turn, and every NumberPicker found is set.
		List<View> views = new ArrayList<View>();
		views.add(picker.getWindow().getDecorView());
		for (int i = 0; i < views.size(); i++) {
			if (views.get(i) instanceof NumberPicker) {
				((NumberPicker) views.get(i)).setValue(copies);
			} else if (views.get(i) instanceof ViewGroup) {
				for (int c = 0; c < ((ViewGroup) views.get(i)).getChildCount(); c++) {
					views.add(((ViewGroup) views.get(i)).getChildAt(c));
				}
			}
		}
		// The positive button confirms the picked number, and the idle lets the list redraw with
		// it.
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle(0);
	}

	/** Order on mobile data: the first time it asks, and Continue sends the order for an offer. */
	private static void order(Activity basket) throws Exception {
		basket.findViewById(R.id.makebasket_basket_order).performClick();
		// The positive button answers the mobile data question; the test then expects the choice
		// to be stored in the preferences.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits up to 100 rounds of 100 ms, and stops as soon as the dialog has closed or an
		// activity has been started.
		for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& Shadows.shadowOf(basket).peekNextStartedActivity() == null; i++) {
			AppHost.idle(100);
		}
	}

	@Test
	public void twoProductsInTwoAndThreeCopiesGetTheOfferOfTheServerAndTheAcceptedTermsLeadToTheLogin() throws Exception {
		Activity basket = basket(false, 1004, 3001);
		copies(basket, 0, 2);
		copies(basket, 1, 3);
		order(basket);
		assertTrue(basket.getSharedPreferences("ECCEPreferences", 0).getBoolean("ECCE_string_use_cellular_data", false));

		Activity offer = AppHost.next(basket);
		String html = Shadows.shadowOf((WebView) offer.findViewById(R.id.makebasket_offer_webview)).getLastLoadDataWithBaseURL().data;
		// The offer repeats the counts set above, 2 and 3, together with the total the server
		// sent.
		assertTrue(html, html.contains("2 x Fotoabzug") && html.contains("3 x Wandkalender A4") && html.contains("<b>60,61 EUR</b>"));
		View finalize = offer.findViewById(R.id.order_offer_finalize_button);
		// The finalize button stays disabled until the terms checkbox is ticked.
		assertFalse(finalize.isEnabled());
		offer.findViewById(R.id.order_offer_checkbox).performClick();
		finalize.performClick();
		assertEquals(LoginScreenPhone.class.getName(), Shadows.shadowOf(offer).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void changedCopiesAndADeletedRowShowInTheListAndInTheFileAndSurviveARestart() throws Exception {
		Activity basket = basket(true, 1004, 3001);
		copies(basket, 1, 5);
		// Deletes the first product, 1004, after its confirmation, which leaves only 3001 with 5
		// copies.
		row(basket, 0).findViewById(R.id.makebasket_basket_item_changedeletebutton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle(100);
		List<String> texts = AppHost.show(basket, "basket-tablet");
		assertTrue(texts.toString(), texts.contains("[5 ]") && texts.contains("Wandkalender A4, 12 Monate"));
		assertFalse(texts.toString(), texts.toString().contains("Fotoabzug"));
		// Reading the saved file back proves the change was stored, not just shown.
		ArrayList<Product> saved = FileUtils.readFileProductList(basket);
		assertEquals(1, saved.size());
		assertEquals(3001, saved.get(0).getProductId());
		assertEquals(5, saved.get(0).getAmount());

		// the process is lost and the app started again from the launcher
		BaseScreen.sActivities.clear();
		// Clearing the screens and the order in memory leaves only the file, so the basket shown
		// after the launch has to come from it.
		ApplicationMgr.getInstance().getOrderRequest().getOrderProducts().clear();
		Activity categories = AppHost.next(AppHost.launch(true));
		categories.findViewById(R.id.title_view_shopping_cart).performClick();
		texts = AppHost.texts(AppHost.next(categories).getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains("[5 ]") && texts.contains("Wandkalender A4, 12 Monate"));
	}

	@Test
	public void anOrderTheServerRefusesShowsItsText() throws Exception {
		Activity categories = AppHost.firstRun(false);
		// a product that the catalogue no longer has since it was put in the basket
		AppHost.addToBasket(categories, 1001).setProductId(1999);
		categories.findViewById(R.id.title_view_shopping_cart).performClick();
		Activity basket = AppHost.next(categories);
		order(basket);
		AppHost.idle(100);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Unknown product 1999", Shadows.shadowOf(alert).getMessage().toString());
		// A refused order starts no new screen.
		assertEquals(null, Shadows.shadowOf(basket).getNextStartedActivity());
	}
}
