package com.quameno.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import com.ephoto.photonew.R;

import standin.StandInServer;

/**
 * The app's host here: Robolectric stands in for the device. Starts the stand-in servers, launches the
 * manifest's launcher activity as a phone or a tablet, and tells what a screen shows.
 */
public final class AppHost {

	public static final String TABLET = "sw800dp-w800dp-h1280dp";
	public static final String PHONE = "sw360dp-w360dp-h640dp";
	private static StandInServer server;
	private static Object media;

	private AppHost() {
	}

	/** The stand-in order and account servers on the port app-config.xml names (one per test JVM). */
	public static synchronized StandInServer server() throws IOException {
		if (server == null) {
			try {
				server = StandInServer.start(8765, Paths.get("target/server-data"));
			} catch (BindException e) {
				throw new IllegalStateException("port 8765 is taken; stop the other stand-in server", e);
			}
		}
		return server;
	}

	/** Launches the activity that the manifest names for MAIN/LAUNCHER, as a tablet or a phone. */
	public static Activity launch(boolean tablet) throws Exception {
		RuntimeEnvironment.setQualifiers(tablet ? TABLET : PHONE);
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		String name = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)
				.get(0).activityInfo.name;
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				Class.forName(name).asSubclass(Activity.class), main.setClassName(RuntimeEnvironment.getApplication(), name));
		return controller.setup().get();
	}

	/**
	 * The first run as a user makes it: the launcher, Next on the first country (Austria), OK on the welcome
	 * screen, which downloads the catalogue from the stand-in server; returns the category screen.
	 */
	public static Activity firstRun(boolean tablet) throws Exception {
		server();
		Activity country = launch(tablet);
		country.findViewById(R.id.makebasket_countries_button_OK).performClick();
		Activity welcome = next(country);
		welcome.findViewById(R.id.makebasket_welcome_ok_button).performClick();
		for (int i = 0; i < 100 && Shadows.shadowOf(welcome).peekNextStartedActivity() == null; i++) {
			idle(100);
		}
		return next(welcome);
	}

	/** The activity started last by the given one, created, started and resumed. */
	public static Activity next(Activity from) {
		Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		try {
			return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
					.setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Like next, but first lets background work run until the activity has started another. */
	public static Activity await(final Activity from) throws InterruptedException {
		until(() -> Shadows.shadowOf(from).peekNextStartedActivity() != null);
		return next(from);
	}

	/** Lets background work and the main looper, its clock moving on, run until the condition holds (at most 20 s). */
	public static void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			idle(50);
			ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
		}
	}

	/** Hands the result that the finished activity set back to the activity that started it for a result. */
	public static void back(Activity caller, Activity finished) {
		Shadows.shadowOf(caller).receiveResult(finished.getIntent(), Shadows.shadowOf(finished).getResultCode(),
				Shadows.shadowOf(finished).getResultIntent());
	}

	/** A finger put down on the view at the given fractions of its width and height, and lifted. */
	public static void touch(View view, float fx, float fy) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() * fx;
		float y = at[1] + view.getHeight() * fy;
		long now = android.os.SystemClock.uptimeMillis();
		View root = view.getRootView();
		root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Plays the first-use tutorial shown over the activity through to its end; returns the texts of its steps. */
	public static List<String> tour(Activity activity) throws InterruptedException {
		List<String> steps = new ArrayList<String>();
		for (int i = 0; i < 20; i++) {
			idle(100);
			ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
			TextView button = tourButton(activity.getWindow().getDecorView(), false);
			if (button == null) {
				return steps;
			}
			steps.addAll(texts((View) button.getParent()));
			button.performClick();
		}
		return steps;
	}

	private static TextView tourButton(View view, boolean inStep) {
		inStep |= view.getClass().getName().startsWith("uk.co.deanwild.materialshowcaseview.");
		if (inStep && view instanceof android.widget.Button) {
			return (TextView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView button = tourButton(((ViewGroup) view).getChildAt(i), inStep);
			if (button != null) {
				return button;
			}
		}
		return null;
	}

	/** Lets the main looper run what is due, and waits a little for background work. */
	public static void idle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		ShadowLooper.idleMainLooper();
	}

	/** The texts of the shown text views and buttons, in screen order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add((view.isClickable() ? "[" : "") + ((TextView) view).getText() + (view.isClickable() ? "]" : ""));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/**
	 * A JPEG photo of the given size in DCIM/album on the mounted external storage, entered in the media
	 * store as a camera app would.
	 */
	public static File photo(String album, String name, int width, int height, int color) throws IOException {
		android.app.Application app = RuntimeEnvironment.getApplication();
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		if (media != app) {
			Robolectric.setupContentProvider(MediaImages.class, android.provider.MediaStore.AUTHORITY);
			media = app;
		}
		File file = new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/" + album + "/" + name);
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		android.content.ContentValues row = new android.content.ContentValues();
		row.put(android.provider.MediaStore.Images.Media.DATA, file.getPath());
		row.put(android.provider.MediaStore.Images.Media.BUCKET_ID, String.valueOf(album.hashCode()));
		row.put(android.provider.MediaStore.Images.Media.BUCKET_DISPLAY_NAME, album);
		row.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, name);
		row.put(android.provider.MediaStore.Images.Media.DATE_ADDED, file.lastModified() / 1000);
		app.getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		return file;
	}

	/** Taps the named entries of the photo selection grid in turn, as a user opens folders and picks photos. */
	public static void pick(Activity selection, String... names) throws InterruptedException {
		android.widget.GridView grid = (android.widget.GridView) selection.findViewById(R.id.makebasket_image_select_gridView);
		for (String name : names) {
			idle(500);
			int position = 0;
			while (!texts(grid.getAdapter().getView(position, null, grid)).contains(name)) {
				position++;
			}
			grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		}
	}

	/** Prints what the activity shows and saves it as target/screens/NAME.png. */
	public static List<String> show(Activity activity, String name) throws IOException {
		View root = activity.getWindow().getDecorView();
		List<String> texts = texts(root);
		System.out.println("== " + activity.getClass().getSimpleName() + ": " + texts);
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return texts;
	}
}
