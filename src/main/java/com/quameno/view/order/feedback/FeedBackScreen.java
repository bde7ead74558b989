/*
 * Collects a star rating and free text about an order, sends them to the Tronlite service on a
 * background thread, then returns to the category screen. The text, rating, session id and upload
 * thread live in a RetainObject that is handed across configuration changes, so a rotation keeps
 * the typed text and does not start a second upload while one is held. The send button enables
 * once a rating or some text exists, and pressing it copies both into the RetainObject, converts
 * the star count and starts UploadThread. When the service call returns, the thread posts
 * FEEDBACK_FINISH to uploadHandler, which records the best rating in preferences, hides the
 * progress display and navigates back.
 */
package com.quameno.view.order.feedback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.quameno.application.ApplicationMgr;
import com.quameno.service.TronliteService;
import com.quameno.service.dto.NewOrderResponse;
import com.quameno.util.StringUtils;
import com.quameno.util.Utils;
import com.quameno.view.BaseScreen;
import com.quameno.view.makebasket.categories.CategoryScreen;
import com.ephoto.photonew.R;

public class FeedBackScreen extends BaseScreen{
    private static final String PREFS_LOGIN = "ECCE_string_login";
    /**
     * These two constants only serve as the what codes of messages handled by uploadHandler; what
     * matters is that they differ.
     */
    private static final int FEEDBACK_START = android.R.attr.button;
    private static final int FEEDBACK_FINISH = android.R.attr.checked;
    private Button mBackButton;
    private Button mSendButton;
    private EditText mEditFeedBack;
    private RatingBar mOrderFeedbackRating;
    private RetainObject mRetainObject;
    private TextView mCurrentRating;
    /**
     * Holds everything that must outlive a configuration change. onRetainNonConfigurationInstance
     * hands it over and onCreate takes it back with getLastNonConfigurationInstance.
     */
    static class RetainObject {
        private String mFeedback = "";
		private int mRateNumber;
		private String mSessionId;
		/**
		 * Non-null while an upload is held. createProgressDialog starts a thread only when this is
		 * null, and a failed send resets it to null so the user can retry.
		 */
		private Thread mFeedbackThread;
        public Thread getUploadThread() {
			return mFeedbackThread;
		}

		public void setUploadThread(Thread uploadThread) {
			this.mFeedbackThread = uploadThread;
		}

        public String getFeedback() {
			return mFeedback;
		}

		public void setFeedback(String feedback) {
			this.mFeedback = feedback;
		}

		public int getRateNumber() {
			return mRateNumber;
		}

		public void setRateNumber(int i) {
			this.mRateNumber = i;
		}
		
		public String getSessionId() {
			return mSessionId;
		}

		public void setSessionId(String mSessionId) {
			this.mSessionId = mSessionId;
		}

    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
	    Utils.setLocale(this);
	    LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    title = getString(R.string.order_feedback_title);
        mainView = inflater.inflate(R.layout.order_feedback, (ViewGroup)findViewById(R.id.order_feedback));
        super.onCreate(savedInstanceState);
        findViewControl();
		
		// After a rotation this returns the previous instance's RetainObject. On a first start it
		// is null and a fresh one is made.
		mRetainObject = (RetainObject) getLastNonConfigurationInstance();
        if (mRetainObject == null) {
            mRetainObject = new RetainObject();
        }
        
        // Restores text typed before a configuration change. A blank value leaves the field empty
        // so the hint shows.
        if(!StringUtils.isBlank(mRetainObject.getFeedback())){
        	mEditFeedBack.setText(mRetainObject.getFeedback());
        }
        mEditFeedBack.setHint(getString(R.string.order_feedback_textarea));
        mEditFeedBack.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        mEditFeedBack.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.edit_text));
        mEditFeedBack.setSingleLine(false);
        mBackButton.setOnClickListener(backButtonClickListener);
        mSendButton.setOnClickListener(sendButtonClickListener);
        mBackButton.setText(getString(R.string.order_feedback_button_back));
        mSendButton.setText(getString(R.string.order_feedback_button_send));
        // Starts disabled; the text watcher and rating listener below enable it once a rating or
        // some text is present.
        mSendButton.setEnabled(false); 
        mOrderFeedbackRating.setEnabled(true);
        mOrderFeedbackRating.setOnRatingBarChangeListener(ratingStarChangeListener);
        mEditFeedBack.addTextChangedListener(textWatcher);
        // This session id is preferred when sending. UploadThread falls back to the order
        // response's session id when it is null or empty.
        mRetainObject.setSessionId(getIntent().getExtras().getString("sessionId"));
		try {
			// Saves the login name under the same key that LoginScreenPhone reads to prefill its
			// username field. Any exception here is only printed, so the screen still opens.
			if (getIntent().getExtras() != null && getIntent().getExtras().getString("loginName") != null && !getIntent().getExtras().getString("loginName").equals("")){
				SharedPreferences preferences = getSharedPreferences("ECCEPreferences", 0);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString(PREFS_LOGIN, getIntent().getExtras().getString("loginName"));
				editor.commit();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	@Override
    public Object onRetainNonConfigurationInstance() {
        return mRetainObject;
    }
	
	/**
	 * Fills mRetainObject from the retained instance only when the field is null; an existing
	 * object is kept.
	 */
	private void checkRetain(){
		if (mRetainObject == null) {
			mRetainObject = (RetainObject) getLastNonConfigurationInstance();
		}
	}

	private View.OnClickListener backButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	backToCategoryScreen();
        }
    };
    
	/**
	 * Finishes each activity in sActivities, then opens the tablet or phone category screen as a
	 * main entry point, so Back does not return into the order flow.
	 */
	private void backToCategoryScreen(){
		for (Activity activity : sActivities) {
			activity.finish();
		}
		Intent intent = new Intent(this, CategoryScreen.categoryScreenForContext(this));
		intent.setAction(Intent.ACTION_MAIN);
		startActivity(intent);
	}

    private void showInternetConnecting(){
		showInternetConnecting(this);
	}

	class UploadThread extends Thread
	{
		private TronliteService service;

		@Override
		public void run() {
			try {
				// The send runs on this worker thread, so the network call stays off the UI
				// thread; exceptions are printed and end the thread.
				checkRetain();
				sendFeedback(mRetainObject.getSessionId());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Sends the rating and text to the primary Tronlite URL, with a fallback URL, then signals
		 * completion to the UI thread.
		 */
		private synchronized void sendFeedback(String sessionId) {
			try{
				checkRetain();
				service = new TronliteService(getApplicationContext());
				// A null or empty session id falls back to the session id of the order response
				// held by ApplicationMgr.
				if (sessionId != null && !sessionId.equals("")){
					service.setFeedBack(ApplicationMgr.getInstance().getTronliteUrl(), ApplicationMgr.getInstance().getFallbackTronliteUrl(),
							sessionId,
							mRetainObject.getRateNumber(),
							mRetainObject.getFeedback());
				}else{
					NewOrderResponse orderResponse = ((ApplicationMgr)ApplicationMgr.getInstance()).getOrderResponse();
					service.setFeedBack(ApplicationMgr.getInstance().getTronliteUrl(), ApplicationMgr.getInstance().getFallbackTronliteUrl(),
							orderResponse.getSessionId(),
							mRetainObject.getRateNumber(),
							mRetainObject.getFeedback());
				}
				// Reached only when setFeedBack returns without throwing.
				showFinalMessage();
			}catch(Exception e){
				e.printStackTrace();
				// Clearing the thread lets a later press of Send start a new upload through
				// createProgressDialog.
				mRetainObject.setUploadThread(null);
			}
		}
		
        private void showFinalMessage() {
            sendMessage(this, FEEDBACK_FINISH, "");
        }

		public void stopUpload() {
			try {
				Thread.currentThread().interrupt();
			} catch (java.lang.Exception ignore) {
			}
		}

	}

	/**
	 * Starts an upload only if none is held in the RetainObject, so repeated taps or a rotation
	 * during the upload do not send twice.
	 */
	private void createProgressDialog(){
		checkRetain();
		if (mRetainObject.mFeedbackThread == null) {
			mRetainObject.setUploadThread(new UploadThread());
			mRetainObject.getUploadThread().start();
		}
	}
	
	/**
	 * Builds a message carrying only the what code. When uploadHandler is null, nothing is sent.
	 */
	private void sendMessage(Thread sender, int what, String param) 
    {
        Message msg = new Message();
        msg.what = what;
        if (uploadHandler != null){
        	uploadHandler.sendMessage(msg);
        }
    }
    
	/**
	 * Created as a field of the activity, so it is bound to the UI thread's looper. This lets
	 * UploadThread hand UI work back to the main thread.
	 */
	private Handler uploadHandler = new Handler()
    {
    	public void handleMessage(Message msg)
        {
    		switch (msg.what)
			{
				case FEEDBACK_START:
					showInternetConnecting();
					break;
				
				case FEEDBACK_FINISH:{
	    			SharedPreferences pref = getSharedPreferences("ECCEPreferences", MODE_PRIVATE);
	    			int currentRate = pref.getInt("ECCE_int_In_App_Feedback_Rating", 0);
	    			SharedPreferences.Editor editor = pref.edit();
	    			// Keeps the higher of the new and stored rating; for example, stored 2 and
	    			// sent 3 stores 3, while stored 4 and sent 3 keeps 4.
	    			editor.putInt("ECCE_int_In_App_Feedback_Rating", Math.max(mRetainObject.getRateNumber(), currentRate)).commit();
					hiddenInternetConnecting();
					backToCategoryScreen();
					break;
				}
			}
			super.handleMessage(msg);
        }
    };
    
	private void sendFeedback(){
		checkRetain();
		mRetainObject.setFeedback(mEditFeedBack.getText().toString());
		// Stars become a zero-based rate: 4 stars sends 3, 1 star sends 0, and no stars (0) sends
		// 99. Fractions are dropped first, so 3.5 stars sends 2.
		int rate = Float.valueOf(mOrderFeedbackRating.getRating()).intValue();
		if (rate > 0){
			rate--;
		}else{
			rate=99;
		}
		mRetainObject.setRateNumber(rate);
		createProgressDialog();
	}

	private View.OnClickListener sendButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
      		sendFeedback();
        }
    };
    
	private void findViewControl() {
        mBackButton = (Button) findViewById(R.id.order_feedback_button_back);
        mSendButton = (Button) findViewById(R.id.order_feedback_button_send);
        mEditFeedBack = (EditText) findViewById(R.id.order_feedback_textarea);
        mOrderFeedbackRating = (RatingBar) findViewById(R.id.order_feedback_rating);
        mCurrentRating = (TextView) findViewById(R.id.order_feedback_rating_header_current);
	}
	
 	private TextWatcher textWatcher = new TextWatcher(){
	        public void afterTextChanged(Editable s) {
	        	// Same enable rule as the rating listener: Send is active when there is at least
	        	// one star or the text is not empty.
	        	if(mOrderFeedbackRating.getRating() > 0 || !mEditFeedBack.getText().toString().equals("")){
	        		mSendButton.setEnabled(true); 	        		
	        	}else{
	        		mSendButton.setEnabled(false); 
	        	}
	        }
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	        }
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	        }
     };
     
     private RatingBar.OnRatingBarChangeListener ratingStarChangeListener = new RatingBar.OnRatingBarChangeListener(){
 		@Override
 		public void onRatingChanged(RatingBar ratingBar, float rating,
 				boolean fromUser) {
        	if(rating > 0 || !mEditFeedBack.getText().toString().equals("")){
        		mSendButton.setEnabled(true); 	        		
        	}else{
        		mSendButton.setEnabled(false); 
        	}
        	
            if(mCurrentRating != null){
            	if(rating < 1){
            		mCurrentRating.setText(getResources().getString(R.string.feedback_rating_undecided));            		
            	}else{
            		// Shows the same zero-based value that is sent, e.g. 3 stars shows "2"; below
            		// one star the undecided text is shown.
            		mCurrentRating.setText(String.valueOf((int)rating -1));
            	}
            }
         }
     };
}
