/*
 * Drives whole orders through the app and checks what reaches the server. Invoice payment uploads
 * both photos under one session and clears the stored basket, and the feedback screen sends its
 * rating and comment. A debit without an account number and a PayPal checkout that ends on its
 * cancel link send no order. An upload cut by Network resumes at the next start with only the
 * missing file, and past an order count and rating a thumb up opens the store listing. Network
 * sits between app and server by replacing both order server URLs in ApplicationMgr, and the
 * @After hook starts a new process.
 */
package com.quameno.view.order.paymentdetail;

import static com.quameno.view.order.OrderPath.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.ephoto.photonew.R;
import com.quameno.application.ApplicationMgr;
import com.quameno.bussinesslayer.Product;
import com.quameno.host.AppHost;
import com.quameno.view.makebasket.categories.CategoryScreen;
import com.quameno.view.order.feedback.FeedBackScreen;

/** Paying, sending the order with its photos, the feedback, and an interrupted upload resumed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderTest {

	/** The basket and the open screens live on in statics here; the next test starts as a new process. */
	@After
	public void endProcess() throws Exception {
		// This runs after every test, failed ones included, so no half-sent order or altered order
		// URL reaches the next test through the process.
		AppHost.newProcess();
	}

	@Test
	public void twoPrintsPaidByInvoiceAreStoredUnderOneSessionThenTheFeedbackIsSent() throws Exception {
		// toPayment runs on a tablet with the first country and stops on the payment screen.
		Activity pay = toPayment(true, 0, "olga@example.org");
		pay.findViewById(R.id.order_payment_detail_radio_invoice).performClick();
		pay.findViewById(R.id.order_payment_detail_button_purchase).performClick();

		// Polling for the "[OK]" label waits until the upload has finished and the completion
		// dialog is up; its texts are title, message and button.
		assertEquals(Arrays.asList("Order complete", "Thank you! Your order has been sent.", "[OK]"), dialogWith("[OK]"));
		String session = ApplicationMgr.getInstance().getOrderResponse().getSessionId();
		// received lists the file names the server stored under that session, in the order they
		// arrived.
		assertEquals(Arrays.asList("IMG_0001.jpg", "IMG_0002.jpg"), AppHost.server().received(session));
		// After success the order products are emptied and the stored basket file is deleted, so a
		// later start finds nothing to resume.
		assertEquals(0, ApplicationMgr.getInstance().getOrderRequest().getOrderProducts().size());
		assertFalse(new File(pay.getFilesDir(), "orderProduct.txt").exists());

		press(AlertDialog.BUTTON_POSITIVE);
		// OK on the completion dialog takes the payment screen on to the feedback screen.
		Activity feedback = until(pay);
		assertTrue(feedback instanceof FeedBackScreen);
		View send = feedback.findViewById(R.id.order_feedback_button_send);
		// Send starts out disabled while no rating has been given.
		assertFalse(send.isEnabled());
		((RatingBar) feedback.findViewById(R.id.order_feedback_rating)).setRating(5);
		AppHost.show(feedback, "order-feedback");
		send.performClick();
		assertTrue(until(feedback) instanceof CategoryScreen);
		// The server appends feedback lines to this file, so the newest line is the last one.
		List<String> feedbacks = Files.readAllLines(Paths.get("target/server-data/feedback.txt"));
		// The line holds the session id, the rating as the server records it (4 for the five stars
		// set above) and an empty comment, separated by semicolons.
		assertEquals(session + ";4;", feedbacks.get(feedbacks.size() - 1));
	}

	@Test
	public void aFeedbackCommentWithAnAmpersandReachesTheServerWhole() throws Exception {
		// The feedback screen is built directly with a session id extra, so no order is needed
		// first.
		Activity categories = AppHost.firstRun(false);
		Activity feedback = Robolectric.buildActivity(FeedBackScreen.class,
				new Intent(categories, FeedBackScreen.class).putExtra("sessionId", "S-7")).setup().get();
		((EditText) feedback.findViewById(R.id.order_feedback_textarea)).setText("Schnell & gut");
		// No rating is set here, only the comment.
		feedback.findViewById(R.id.order_feedback_button_send).performClick();

		assertTrue(until(feedback) instanceof CategoryScreen);
		List<String> feedbacks = Files.readAllLines(Paths.get("target/server-data/feedback.txt"));
		// The middle field holds 99 where no rating was set, and the comment must arrive with the
		// ampersand and everything after it.
		assertEquals("S-7;99;Schnell & gut", feedbacks.get(feedbacks.size() - 1));
	}

	@Test
	public void aDebitWithoutTheAccountNumberIsRefused() throws Exception {
		Activity pay = toPayment(false, 1, "dirk@example.org");
		// Bank code and bank name are filled but the account number is left empty.
		pay.findViewById(R.id.order_payment_detail_radio_debit).performClick();
		((EditText) pay.findViewById(R.id.order_payment_detail_bank_code)).setText("10010010");
		((EditText) pay.findViewById(R.id.order_payment_detail_bank_name)).setText("Stadtbank");
		AppHost.show(pay, "order-debit");
		pay.findViewById(R.id.order_payment_detail_button_purchase).performClick();

		assertEquals(Arrays.asList("Account number is missing.", "[OK]"), dialogWith("missing"));
		// No product has a session id, so no upload session was started for the refused order.
		for (Product product : ApplicationMgr.getInstance().getOrderRequest().getOrderProducts()) {
			assertNull(product.getSessionId());
		}
	}

	@Test
	public void anUploadCutAfterTheFirstFileIsResumedAtTheNextStartWithOnlyTheSecond() throws Exception {
		Activity pay = toPayment(false, 0, "rita@example.org");
		// Created after toPayment, so only the purchase goes through it; with 1, the first file
		// passes and every later one gets a 503.
		Network network = new Network(1);
		pay.findViewById(R.id.order_payment_detail_button_purchase).performClick();
		// The loop waits, for up to 600 idle steps, until the second file has been refused.
		for (int i = 0; i < 600 && network.refused == 0; i++) {
			AppHost.idle(100);
		}
		String session = ApplicationMgr.getInstance().getOrderRequest().getOrderProducts().get(0).getSessionId();
		assertEquals(Collections.singletonList("IMG_0001.jpg"), AppHost.server().received(session));
		// percent gives the first dialog text ending in %, or a text that is not in the dialog, so
		// this requires some progress other than 10% to be shown.
		assertTrue(dialog().toString(), dialog().contains(percent(pay)) && !dialog().contains("10%"));
		// Running the main looper three minutes ahead lets the app's delayed work run, after which
		// the dialog has to offer the retry button.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		assertTrue(dialog().toString(), dialog().contains("[" + pay.getString(R.string.common_button_retry) + "]"));
		// The network is stopped before the restart, so the first one refuses nothing afterwards.
		network.stop();

		AppHost.newProcess();
		Activity start = AppHost.launch(false);
		AppHost.idle(100);
		// At the next start the app finds the unfinished order and asks whether to send it again.
		assertEquals(Arrays.asList(pay.getString(R.string.common_msgerror_orderfail), "[Cancel]", "[OK]"), dialog());
		// This one is made after launch but before OK, so the resumed upload goes through it, and
		// with Integer.MAX_VALUE no file is refused.
		Network again = new Network(Integer.MAX_VALUE);
		press(AlertDialog.BUTTON_POSITIVE);
		until(start);
		assertEquals(Arrays.asList("Order complete", "Thank you! Your order has been sent.", "[OK]"), dialogWith("[OK]"));
		again.stop();
		// Only the second file crossed the network again, and the server holds both under the
		// first session, so the upload was resumed rather than restarted.
		assertEquals(Collections.singletonList("IMG_0002.jpg"), again.files);
		assertEquals(Arrays.asList("IMG_0001.jpg", "IMG_0002.jpg"), AppHost.server().received(session));
	}

	@Test
	public void payPalEndsOnTheCancelPathOfTheStandInCheckoutAndSendsNoOrder() throws Exception {
		Activity pay = toPayment(true, 0, "paul@example.org");
		pay.findViewById(R.id.order_payment_detail_radio_paypal).performClick();
		pay.findViewById(R.id.order_payment_detail_button_purchase).performClick();
		// webView returns the first WebView found depth-first in the window, and the loop waits
		// for it to become visible.
		WebView checkout = webView(pay.getWindow().getDecorView());
		for (int i = 0; i < 600 && checkout.getVisibility() != View.VISIBLE; i++) {
			AppHost.idle(100);
		}
		AppHost.show(pay, "order-paypal");
		// the browser: the stand-in's checkout page takes no payment and sends it on to the cancel link
		String page = Shadows.shadowOf(checkout).getLastLoadedUrl();
		Matcher next = Pattern.compile("url=([^\"]+)\"").matcher(new String(new URL(page).openStream().readAllBytes(), StandardCharsets.UTF_8));
		assertTrue(next.find());
		// The target is resolved against the page URL, since it may be relative, and handed to the
		// app's WebViewClient; true means the app handled it and did not load it.
		assertTrue(Shadows.shadowOf(checkout).getWebViewClient().shouldOverrideUrlLoading(checkout, new URL(new URL(page), next.group(1)).toString()));

		// After the cancel, the checkout is hidden, the buttons are back, and both products remain
		// without a session.
		assertFalse(checkout.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, pay.findViewById(R.id.order_payment_detail_button_layout).getVisibility());
		assertEquals(2, ApplicationMgr.getInstance().getOrderRequest().getOrderProducts().size());
		for (Product product : ApplicationMgr.getInstance().getOrderRequest().getOrderProducts()) {
			assertNull(product.getSessionId());
		}
	}

	@Test
	public void pastTheOrderCountAndRatingAThumbUpLeadsToTheStoreReview() throws Exception {
		Activity pay = toPayment(false, 0, "rea@example.org");
		// two orders before, rated with five stars
		pay.getSharedPreferences("ECCEPreferences", 0).edit().putInt("ECCE_int_Order_Count", 2)
				.putInt("ECCE_int_In_App_Feedback_Rating", 4).commit();
		pay.findViewById(R.id.order_payment_detail_button_purchase).performClick();
		dialogWith("[OK]");
		press(AlertDialog.BUTTON_POSITIVE);
		List<ImageView> thumbs = new ArrayList<ImageView>();
		// thumbs collects clickable images depth-first, parent before children, so index 1 is the
		// second one; its drawable resource must be the thumb up.
		thumbs(ShadowDialog.getLatestDialog().getWindow().getDecorView(), thumbs);
		assertEquals(R.drawable.ic_thumb_up, Shadows.shadowOf(thumbs.get(1).getDrawable()).getCreatedFromResId());
		thumbs.get(1).performClick();
		AppHost.idle(100);
		// The alert that follows the thumb up is confirmed, and that starts the store intent.
		press(AlertDialog.BUTTON_POSITIVE);

		Intent store = Shadows.shadowOf(pay).getNextStartedActivity();
		assertEquals("market://details?id=com.ephoto.photonew", store.getDataString());
		// The order count went from the seeded 2 up to 3 with this order.
		assertEquals(3, pay.getSharedPreferences("ECCEPreferences", 0).getInt("ECCE_int_Order_Count", 0));
	}

	@Test
	public void aTapBesideTheOrderCompleteDialogLeavesItOpenUntilOkLeadsOn() throws Exception {
		Activity pay = toPayment(false, 0, "tina@example.org");
		pay.findViewById(R.id.order_payment_detail_button_purchase).performClick();
		dialogWith("[OK]");
		Dialog complete = ShadowDialog.getLatestDialog();
		long now = SystemClock.uptimeMillis();
		// The touch falls at -100,-100, outside the dialog's window.
		complete.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, -100, -100, 0));
		complete.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, -100, -100, 0));
		AppHost.idle(100);

		// The completion dialog stays open, so only OK leads on to the feedback screen.
		assertTrue(complete.isShowing());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(until(pay) instanceof FeedBackScreen);
	}

	/** The progress of the upload dialog, as it shows it. */
	private static String percent(Activity pay) {
		// Texts are checked in dialog order, and the first one ending in % is the progress.
		for (String text : dialog()) {
			if (text.endsWith("%")) {
				return text;
			}
		}
		return "no progress";
	}

	private static WebView webView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		// The ViewGroup check in the loop condition makes a view without children end the loop at
		// once; null means no WebView anywhere below the view.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = webView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void thumbs(View view, List<ImageView> found) {
		// Only images with a click listener count, so plain icons in the dialog are left out.
		if (view instanceof ImageView && view.hasOnClickListeners()) {
			found.add((ImageView) view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			thumbs(((ViewGroup) view).getChildAt(i), found);
		}
	}

	/**
	 * The phone's way to the order server: passes the requests on to the stand-in, and after the given number of
	 * files refuses the next ones, as when the connection drops. The app goes through it from now on.
	 */
	static class Network {
		final HttpServer http;
		/**
		 * Synchronized because the server's handler threads add names while the test thread reads
		 * them.
		 */
		final List<String> files = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * Volatile so the test's polling loop sees the count raised on a server thread.
		 */
		volatile int refused;

		Network(final int passFiles) throws Exception {
			// Port 0 lets the system choose a free port on loopback, read back below for the URL.
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			http.createContext("/", ex -> {
				String type = ex.getRequestHeaders().getFirst("Content-Type");
				byte[] body = ex.getRequestBody().readAllBytes();
				// Only multipart requests count as files; all other requests are passed on
				// unconditionally.
				if (type.startsWith("multipart/")) {
					// With passFiles 1, the first file sees size 0 and passes, and the second sees
					// size 1 and is refused.
					if (files.size() >= passFiles) {
						refused++;
						// A length of -1 sends the 503 with no body.
						ex.sendResponseHeaders(503, -1);
						ex.close();
						return;
					}
					// ISO_8859_1 maps each byte to one character, so the JPEG bytes in the body do
					// not disturb the search for the first filename.
					Matcher name = Pattern.compile("filename=\"([^\"]+)\"").matcher(new String(body, StandardCharsets.ISO_8859_1));
					files.add(name.find() ? name.group(1) : "?");
				}
				// The request is replayed to port 8765 on the local host with the same path and
				// query and the same body, and its status and answer are copied back.
				HttpURLConnection server = (HttpURLConnection) new URL("http://127.0.0.1:8765" + ex.getRequestURI()).openConnection();
				server.setDoOutput(true);
				server.setRequestProperty("Content-Type", type);
				server.getOutputStream().write(body);
				byte[] answer = server.getInputStream().readAllBytes();
				ex.sendResponseHeaders(server.getResponseCode(), answer.length);
				try (OutputStream out = ex.getResponseBody()) {
					out.write(answer);
				}
			});
			http.start();
			String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/tronlite";
			// Both the main and the fallback URL are set, so the app has no route to the server
			// that bypasses this network.
			ApplicationMgr.getInstance().setTronliteUrl(url);
			ApplicationMgr.getInstance().setFallbackTronliteUrl(url);
		}

		void stop() {
			http.stop(0);
		}
	}
}
