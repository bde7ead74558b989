// Stand-in for Crashlytics: the crash reporting kit; being passed to Fabric.with is recorded as crash reporting on.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/** The crash reporting kit. */
public class Crashlytics extends Kit {

	@Override
	public String toString() {
		return "crash reporting";
	}
}
