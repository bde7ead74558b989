// Stand-in for the Adobe image editor SDK: builds the intent that opens the stand-in editor.
package com.adobe.creativesdk.aviary;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** The intent for {@link EditorActivity}: the image as data, the output under "extra-output-uri". */
public class AdobeImageIntent {

	public static final String EXTRA_OUTPUT = "extra-output-uri";

	public static class Builder {
		private final Context mContext;
		private Uri mData;
		private Uri mOutput;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setData(Uri data) {
			mData = data;
			return this;
		}

		public Builder withOutput(Uri output) {
			mOutput = output;
			return this;
		}

		public Intent build() {
			Intent intent = new Intent(mContext, EditorActivity.class);
			intent.setData(mData);
			intent.putExtra(EXTRA_OUTPUT, mOutput);
			return intent;
		}
	}
}
