// Stand-in for Fabric: records which kits, such as crash reporting, are on; nothing is sent.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Keeps the kits turned on for this process. */
public class Fabric {

	private static final String TAG = "Fabric";
	private static Fabric sInstance;

	private final List<Kit> mKits = new ArrayList<Kit>();

	/** Turns the kits on once per process; later calls return the same instance. */
	public static synchronized Fabric with(Context context, Kit... kits) {
		if (sInstance == null) {
			sInstance = new Fabric();
			sInstance.mKits.addAll(Arrays.asList(kits));
			Log.i(TAG, "on: " + sInstance.mKits);
		}
		return sInstance;
	}
}
