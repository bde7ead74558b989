/*
 * Puts a SignatureView into the layout container, filling it, and routes the three buttons and
 * Back through finishWithStatus. Done first checks for strokes and then runs saveSignature. That
 * method renders the view into a bitmap, writes it as PNG, and records the path on the product
 * only after the write succeeded. The caller always gets RESULT_OK and must read the status extra
 * to learn the outcome.
 */
package com.quameno.view.makebasket.postcard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.quameno.application.ApplicationMgr;
import com.quameno.bussinesslayer.Product;
import com.quameno.util.FileUtils;
import com.ephoto.photonew.R;

import java.io.FileOutputStream;

/**
 * Lets the user write a signature with a finger. Done saves it as a transparent PNG, stores the
 * path as the current product's signature image and returns status "done"; Cancel and Back
 * return status "canceled".
 */
public class CaptureSignature extends Activity {

	private SignatureView mSignatureView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture_signature);

		mSignatureView = new SignatureView(this);
		((ViewGroup) findViewById(R.id.capture_signature_container)).addView(mSignatureView,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		findViewById(R.id.capture_signature_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithStatus("canceled");
			}
		});
		findViewById(R.id.capture_signature_clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSignatureView.clear();
			}
		});
		findViewById(R.id.capture_signature_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty drawing counts as a cancel.
				if (mSignatureView.isEmpty() || !saveSignature()) {
					// A failed save also ends as "canceled", so the caller sees it just like a
					// cancel.
					finishWithStatus("canceled");
				} else {
					finishWithStatus("done");
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		finishWithStatus("canceled");
	}

	private void finishWithStatus(String status) {
		// The result code is the same in every case; only the "status" extra differs.
		setResult(RESULT_OK, new Intent().putExtra("status", status));
		finish();
	}

	private boolean saveSignature() {
		Product product = ApplicationMgr.getInstance().getCurrentProduct();
		String path = FileUtils.getUniquePngFilePath(product.getProductId(), "Acme Photo Orders");
		// Without a file path nothing is written and the product keeps its old signature.
		if (path == null) {
			return false;
		}
		// The bitmap has the view's size, and ARGB_8888 keeps the alpha; the view sets no
		// background, so only the stroke is opaque.
		Bitmap bitmap = Bitmap.createBitmap(mSignatureView.getWidth(), mSignatureView.getHeight(),
				Bitmap.Config.ARGB_8888);
		mSignatureView.draw(new Canvas(bitmap));
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(path);
			// PNG is lossless, so the quality value of 100 has no effect; a failed compress
			// reports false.
			if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// The bitmap is recycled on every way out of the try block, including the early
			// returns.
			bitmap.recycle();
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
		// Reached only after the PNG was written, so the product never points at a missing file.
		product.setSignatureImage(path);
		return true;
	}

	/**
	 * Records the finger strokes into one path, drawn dark on a transparent background.
	 */
	private static class SignatureView extends View {
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Path mPath = new Path();

		public SignatureView(Context context) {
			super(context);
			mPaint.setColor(Color.BLACK);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			// A 4 dp stroke, for example 8 px at density 2.
			mPaint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
		}

		public boolean isEmpty() {
			// True until the first touch, because every down event adds a short segment to the
			// path.
			return mPath.isEmpty();
		}

		public void clear() {
			mPath.reset();
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawPath(mPath, mPaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mPath.moveTo(x, y);
				// a dot for a tap without movement
				mPath.lineTo(x + 0.1f, y);
				break;
			case MotionEvent.ACTION_MOVE:
				// Points batched between move events are added too, so fast strokes follow the
				// finger instead of cutting straight across.
				for (int i = 0; i < event.getHistorySize(); i++) {
					mPath.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
				}
				mPath.lineTo(x, y);
				break;
			default:
				// Up, cancel and other actions add nothing and skip the redraw; the next down
				// begins a new stroke with moveTo.
				return true;
			}
			invalidate();
			return true;
		}
	}
}
