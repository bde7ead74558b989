// Stand-in for the Adobe image editor SDK: the output size names the app passes by ordinal.
package com.adobe.creativesdk.aviary.internal.headless.utils;

/** Output resolutions in megapixels. */
public enum MegaPixels {
	Mp30
}
