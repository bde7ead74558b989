package com.quameno.host;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowLooper;

import com.ephoto.photonew.R;
import com.quameno.view.BaseScreen;

import standin.StandInServer;

/**
 * The app's host here: Robolectric stands in for the device. Starts the stand-in servers, launches the
 * manifest's launcher activity as a phone or a tablet, and tells what a screen shows.
 */
public final class AppHost {

	public static final String TABLET = "sw800dp-w800dp-h1280dp";
	public static final String PHONE = "sw360dp-w360dp-h640dp";
	private static StandInServer server;
	private static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS = new WeakHashMap<>();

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
		// The heap a device gives the app, at least the 48 MB the app asks for (CategoryScreen.doMemoryCheck),
		// not Robolectric's 16 MB; image caches (Picasso's memory cache) take their size from it.
		Shadows.shadowOf((android.app.ActivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setMemoryClass(48);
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
		return firstRun(tablet, 0);
	}

	/** The first run with the country at the given place of the country list (0 Austria, 1 Germany, 2 Switzerland). */
	public static Activity firstRun(boolean tablet, int country) throws Exception {
		server();
		Activity countries = launch(tablet);
		((Spinner) countries.findViewById(R.id.makebasket_countries_spinner_country)).setSelection(country);
		countries.findViewById(R.id.makebasket_countries_button_OK).performClick();
		Activity welcome = next(countries);
		welcome.findViewById(R.id.makebasket_welcome_ok_button).performClick();
		for (int i = 0; i < 100 && Shadows.shadowOf(welcome).peekNextStartedActivity() == null; i++) {
			idle(100);
		}
		return next(welcome);
	}

	/** The stand-in servers go down, as if unreachable; the next server() brings them up again. */
	public static synchronized void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** The app's process ends: its screens are finished and its list of open screens is empty. */
	public static void restart() {
		for (Activity screen : BaseScreen.sActivities) {
			screen.finish();
		}
		BaseScreen.sActivities.clear();
	}

	/**
	 * Forgets what only lives in the app's memory (the ApplicationMgr singleton, the list of open screens), as a
	 * new process of the app would start; the statics otherwise outlive a test and an app start here.
	 */
	public static void newProcess() throws ReflectiveOperationException {
		java.lang.reflect.Field app = com.quameno.application.ApplicationMgr.class.getDeclaredField("sInstance");
		app.setAccessible(true);
		app.set(null, null);
		com.quameno.view.BaseScreen.sActivities.clear();
	}

	/** The activity started last by the given one, created, started and resumed. */
	public static Activity next(Activity from) {
		Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		try {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
			CONTROLLERS.put(controller.get(), controller);
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Resumes an activity made by next() again, as when the screen it started on top closes. */
	public static void resume(Activity activity) {
		CONTROLLERS.get(activity).pause().resume();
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

	/** Like next, once background work has let the given activity start another (waits at most 10 s). */
	public static Activity nextWhenStarted(Activity from) throws InterruptedException {
		for (int i = 0; i < 100 && Shadows.shadowOf(from).peekNextStartedActivity() == null; i++) {
			idle(100);
		}
		return next(from);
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

	/** A tap (down and up) on a view that listens to touches rather than clicks. */
	public static void tap(View view) {
		long t = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
	}

	/** Puts the catalogue product with this id, made from one new photo, in the basket, as a finished design does. */
	public static com.quameno.bussinesslayer.Product addToBasket(android.content.Context context, int productId) throws IOException {
		File photo = new File(context.getFilesDir(), "photo" + productId + ".jpg");
		Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		com.quameno.bussinesslayer.EcceImage image = new com.quameno.bussinesslayer.EcceImage();
		image.setFilename(photo.getName());
		image.setFilepath(photo.getPath());
		image.setOriginalFilepath(photo.getPath());
		com.quameno.bussinesslayer.Product product = new com.quameno.bussinesslayer.Product(
				new com.quameno.bussinesslayer.BussinessClass(context).getProductById(productId));
		product.setImages(new ArrayList<com.quameno.bussinesslayer.EcceImage>(java.util.Collections.singletonList(image)));
		com.quameno.application.ApplicationMgr.getInstance().getOrderRequest().getOrderProducts().add(product);
		return product;
	}

	/** Runs the main looper until the condition holds or the given time is up; tells whether it holds. */
	public static boolean until(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			idle(50);
		}
		return condition.getAsBoolean();
	}

	/** Drags the clip onto the view as a finger would drop it there: the drag starts, then it drops. */
	public static boolean drop(View target, android.content.ClipData clip) throws ReflectiveOperationException {
		java.lang.reflect.Method obtain = null;
		for (java.lang.reflect.Method method : android.view.DragEvent.class.getDeclaredMethods()) {
			if (method.getName().equals("obtain") && (obtain == null || method.getParameterCount() > obtain.getParameterCount())) {
				obtain = method;
			}
		}
		Class<?>[] types = obtain.getParameterTypes();
		Object[] args = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			args[i] = types[i] == int.class ? (Object) 0 : types[i] == float.class ? (Object) 0f
					: types[i] == boolean.class ? (Object) false : types[i] == android.content.ClipDescription.class
							? clip.getDescription() : types[i] == android.content.ClipData.class ? clip : null;
		}
		obtain.setAccessible(true);
		args[0] = android.view.DragEvent.ACTION_DRAG_STARTED;
		target.dispatchDragEvent((android.view.DragEvent) obtain.invoke(null, args));
		args[0] = android.view.DragEvent.ACTION_DROP;
		return target.dispatchDragEvent((android.view.DragEvent) obtain.invoke(null, args));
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
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		MediaStoreHost.install();
		return photo("DCIM/" + album + "/" + name, width, height, color);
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

	/**
	 * Taps the shown text as a user would: the list or grid item that shows it, else the nearest view
	 * around it that listens for clicks, else a finger's tap on it. Items of a list not laid out yet (a
	 * dialog's) are matched by their text. Returns false when nothing shows the text.
	 */
	private static boolean click(View root, String text) {
		if (root.getVisibility() != View.VISIBLE) {
			return false;
		}
		if (root instanceof AdapterView && ((AdapterView<?>) root).getChildCount() == 0) {
			AdapterView<?> list = (AdapterView<?>) root;
			for (int i = 0; i < list.getCount(); i++) {
				if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
					list.performItemClick(null, i, list.getItemIdAtPosition(i));
					return true;
				}
			}
		}
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			for (View v = root; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
				if (v.getParent() instanceof AdapterView) {
					AdapterView<?> list = (AdapterView<?>) v.getParent();
					int position = list.getPositionForView(v);
					list.performItemClick(v, position, list.getItemIdAtPosition(position));
					return true;
				}
				if (v.hasOnClickListeners()) {
					return v.performClick();
				}
			}
			// A view that reads touches itself (a gesture detector) gets a finger's tap in its middle.
			int[] at = new int[2];
			root.getLocationInWindow(at);
			float x = at[0] + root.getWidth() / 2f;
			float y = at[1] + root.getHeight() / 2f;
			long time = SystemClock.uptimeMillis();
			root.getRootView().dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
			return root.getRootView().dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				if (click(((ViewGroup) root).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Taps the shown text on the activity's screen, scrolling its carousel (RecyclerView) or list item by
	 * item until it shows the text; fails when nothing shows it.
	 */
	public static void click(Activity activity, String text) throws InterruptedException {
		View root = activity.getWindow().getDecorView();
		RecyclerView carousel = find(root, RecyclerView.class);
		AbsListView list = find(root, AbsListView.class);
		for (int p = 0; !click(root, text); p++) {
			if (carousel != null && p < Math.min(50, carousel.getAdapter().getItemCount())) {
				carousel.scrollToPosition(p);
			} else if (list != null && p < list.getCount()) {
				list.setSelection(p);
			} else {
				throw new AssertionError("no \"" + text + "\" on " + texts(root));
			}
			idle(50);
		}
		idle(50);
	}

	/**
	 * Taps the texts in turn as a user would, each on the dialog shown last when it shows it, else on
	 * the screen, and follows every screen of the app a tap starts; returns the screen reached.
	 */
	public static Activity tap(Activity screen, String... texts) throws InterruptedException {
		for (String text : texts) {
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing() && click(dialog.getWindow().getDecorView(), text)) {
				idle(50);
			} else {
				click(screen, text);
			}
			Intent started = Shadows.shadowOf(screen).peekNextStartedActivity();
			screen = started != null && started.getComponent() != null ? next(screen) : screen;
		}
		return screen;
	}

	/** The texts of the dialog shown last, or an empty list when none shows. */
	public static List<String> dialogTexts() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog == null || !dialog.isShowing() ? new ArrayList<String>() : texts(dialog.getWindow().getDecorView());
	}

	/** Runs the main looper until the condition holds (background work done), for at most 20 seconds. */
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			idle(100);
		}
	}

	/** The first view of the type under the root, or null. */
	private static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * A photo as a camera leaves it: a JPEG of the given size at the path under the external storage,
	 * listed in the media store (MediaStoreHost). Returns its absolute path.
	 */
	public static String photo(String path, int width, int height) throws IOException {
		return photo(path, width, height, Color.rgb(path.length() * 40 % 256, 120, 200)).getPath();
	}

	private static File photo(String path, int width, int height, int color) throws IOException {
		File file = new File(Environment.getExternalStorageDirectory(), path);
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, file.getPath());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		return file;
	}

}
