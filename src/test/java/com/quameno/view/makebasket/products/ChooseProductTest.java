/*
 * Drives the product choice on the German category screens through Robolectric: a category is
 * tapped, the products screen that follows is read, and each product tap is answered through the
 * alert dialogs it raises. The dialog helper checks the latest dialog's title and items before a
 * test clicks one, so every step also asserts what the user was offered. The tests share no state
 * of their own; each starts its own first run and fills its own basket.
 */
package com.quameno.view.makebasket.products;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ListView;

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
import com.quameno.util.FileUtils;
import com.quameno.view.makebasket.basket.BasketScreenTablet;
import com.quameno.view.makebasket.productdetail.ProductDetailScreenPhone;

/** From the categories to a product and its details. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
/** Germany, whose config shows the phone and tablet category screens (Austria has the carousel). */
public class ChooseProductTest {

	/**
	 * Reads whichever alert dialog was shown last, so it must be called right after the action
	 * that raises the expected one. The items are turned into strings because the shadow returns
	 * CharSequences, and the array must match in both count and order.
	 */
	private static AlertDialog dialog(String title, String... items) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(title, Shadows.shadowOf(dialog).getTitle().toString());
		CharSequence[] shown = Shadows.shadowOf(dialog).getItems();
		assertArrayEquals(items, java.util.Arrays.stream(shown).map(CharSequence::toString).toArray());
		return dialog;
	}

	@Test
	public void printsWithSizeAndSurfaceChosenShowTheirDetailsAndNextAsksForThePhotoSource() throws Exception {
		Activity categories = AppHost.firstRun(false, 1);
		// the first big card; child 0 is the list panel off screen to the left
		AppHost.tap(((ViewGroup) categories.findViewById(R.id.main)).getChildAt(1));
		Activity products = AppHost.next(categories);
		assertTrue(AppHost.show(products, "products-phone").contains("[Fotoabzüge]"));

		// Item 0 is the first product. It asks for the format first and the surface second, and
		// clickOnItem(1) picks the second entry each time: 13x18, then matt.
		Shadows.shadowOf((ListView) products.findViewById(R.id.makebasket_products_ListView)).performItemClick(0);
		Shadows.shadowOf(dialog("Format", "10x15", "13x18")).clickOnItem(1);
		Shadows.shadowOf(dialog("Oberfläche", "glänzend", "matt")).clickOnItem(1);
		Activity detail = AppHost.next(products);
		List<String> texts = AppHost.show(detail, "productdetail-phone");
		assertTrue(detail instanceof ProductDetailScreenPhone);
		// The texts go into the failure message, so a mismatch shows what the detail screen
		// actually held.
		assertTrue(texts.toString(), texts.contains("Fotoabzug 13x18 matt") && texts.contains("EUR 0,32*"));

		detail.findViewById(R.id.makebasket_productdetail_NextButton).performClick();
		dialog("Choose a photo from", "Take a photo", "SD card");
	}

	@Test
	public void theSurfaceInTheBasketIsTakenWithoutAsking() throws Exception {
		Activity categories = AppHost.firstRun(false, 1);
		// With product 1001 in the basket, the test answers only the format dialog. It expects the
		// detail title to read glänzend even though no surface was picked.
		AppHost.addToBasket(categories, 1001);
		AppHost.tap(((ViewGroup) categories.findViewById(R.id.main)).getChildAt(1));
		Activity products = AppHost.next(categories);

		Shadows.shadowOf((ListView) products.findViewById(R.id.makebasket_products_ListView)).performItemClick(0);
		Shadows.shadowOf(dialog("Format", "10x15", "13x18")).clickOnItem(1);
		assertTrue(AppHost.texts(AppHost.next(products).getWindow().getDecorView()).contains("Fotoabzug 13x18 glänzend"));
	}

	@Test
	public void aProductOfAnotherGroupThanTheBasketsAsksToGoToTheBasketOrEmptyIt() throws Exception {
		Activity categories = AppHost.firstRun(true, 1);
		AppHost.addToBasket(categories, 9001);
		// On the tablet run, the category is tapped as the view with id 0 rather than as a child
		// of R.id.main.
		AppHost.tap(categories.findViewById(0));
		Activity products = AppHost.next(categories);
		ListView list = products.findViewById(R.id.makebasket_products_ListView);
		String[] choices = { "Cancel", "Empty the basket", "Go to the basket" };

		Shadows.shadowOf(list).performItemClick(0);
		// Of Cancel, Empty and Go, item 2 is Go to the basket. The products screen only starts the
		// basket and stays open, so the same list can be clicked again below.
		Shadows.shadowOf(dialog(products.getString(R.string.makebasket_categories_limitorder_message), choices)).clickOnItem(2);
		assertEquals(BasketScreenTablet.class.getName(),
				Shadows.shadowOf(products).getNextStartedActivity().getComponent().getClassName());

		Shadows.shadowOf(list).performItemClick(0);
		// Item 1 empties the basket. Both the order request and the stored product list are
		// checked, with a missing file counting as empty, and the product choice then carries on
		// with its format dialog.
		Shadows.shadowOf(dialog(products.getString(R.string.makebasket_categories_limitorder_message), choices)).clickOnItem(1);
		assertTrue(ApplicationMgr.getInstance().getOrderRequest().getOrderProducts().isEmpty());
		assertTrue(FileUtils.readFileProductList(products) == null || FileUtils.readFileProductList(products).isEmpty());
		dialog("Format", "10x15", "13x18");
	}
}
