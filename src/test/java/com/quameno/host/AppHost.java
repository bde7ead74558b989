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

	/** Lets the main looper run what is due, and waits a little for background work. */
	public static void idle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		ShadowLooper.idleMainLooper();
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
