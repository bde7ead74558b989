/*
 * A draggable, pinch-scalable, rotatable image that sits inside a FrameLayout workspace. The
 * constructor stores the source bitmap and the workspace size, then calls updateBitmap.
 * updateBitmap reads the pixel size of the image file, rescales the bitmap against the first size
 * it saw, optionally adds a white border, places the view and sends a quality value to the
 * fragment. Touches pass through mOnTouchListener, which first acts on the workspace's pending
 * selection mode (effects or delete), then hands the event to reactOnTouchEvent: one finger drags,
 * two fingers scale and rotate. Position is kept both in the mLeft/mTop/mRight/mBottom fields and
 * in the layout margins, and setPositions updates both together.
 */
package com.quameno.view.makebasket.imageCrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;

import com.quameno.application.ApplicationMgr;
import com.quameno.util.FileUtils;
import com.nostra13.universalimageloader.core.assist.ImageSize;

public class SubImageView extends NLImageView
{
    //@formatter:on
    private double mScale;
    private float mRotationDegree;
    private Bitmap mOriginalBitmap;
    private Bitmap mBitmap;
    private int mOriginalWidth;
    private int mOriginalHeight;
    private float mTranslateX;
    private float mTranslateY;
    private float mX;
    private float mY;
    /**
     * Size of the bitmap passed to the previous updateBitmap call, before rescaling; it is zero
     * before the first call, so that call never counts as rotated or shrunk.
     */
    private int mOriginalFullWidth;
    private int mOriginalFullHeight;
    private CoreWorkspaceFragment coreWorkspaceFragment;
    private float mWorkspaceWidth;
    private float mWorkspaceHeight;
    /**
     * Set from the first bitmap's size; a later bitmap with unchanged dimensions is fitted to it.
     */
    private ImageSize mInitialImageSize;
    /**
     * Ratio of the file's pixel size to the constructor bitmap's size, averaged over width and
     * height.
     */
    private float mShrinkRatio;
    private int mInitialWidth;
    private int mInitialHeight;

    private String mImagePath;
    private boolean mHasEffects = false;
    private String mOriginalImagePath;
    /**
     * Read from the file at mOriginalImagePath; used as the numerator of the quality value.
     */
    private int mOriginalImageOriginalWidth;
    private int mOriginalImageOriginalHeight;
    private boolean mShouldDrawBorder = true;
	/**
	 * True only during the constructor's updateBitmap call, so setImage centers the view once and
	 * keeps the current position on later updates.
	 */
	private boolean firstTime = true;
	private FrameLayout parentFrameLayout;

    public SubImageView( Context context )
    {
	super( context );
    }

    public SubImageView( Context context,FrameLayout parentFrameLayout, CoreWorkspaceFragment coreWorkspaceFragment, Bitmap originalBitmap, float workspaceWidth, float workspaceHeight, String imagePath )
    {
	super( context );
	setImagePath( imagePath );

	mRotationDegree = 0f;
	mMatrix = new Matrix();

	//set members
	this.parentFrameLayout = parentFrameLayout;
	this.coreWorkspaceFragment = coreWorkspaceFragment;
	// mScaledWidth/Height must be set before updateBitmap, because setImage builds the first
	// layout params from them.
	mScale = INITAL_SCALE_MULTIPLIER;

	mOriginalBitmap = originalBitmap;
	mOriginalWidth = mOriginalBitmap.getWidth();
	mOriginalHeight = mOriginalBitmap.getHeight();

	mInitialWidth = originalBitmap.getWidth();
	mInitialHeight = originalBitmap.getHeight();

	mBitmap = originalBitmap;
	mScaledWidth = (int) ( mBitmap.getWidth() * mScale );
	mScaledHeight = (int) ( mBitmap.getHeight() * mScale );

	mWorkspaceWidth = workspaceWidth;
	mWorkspaceHeight = workspaceHeight;

	updateBitmap( mBitmap, imagePath );

	firstTime = false;

	// The pivot stays at the top-left until a pinch moves it to the center.
	setPivotX( 0 );
	setPivotY( 0 );

	setOnTouchListener( mOnTouchListener );
    }

    /**
     * Scales width×height, keeping its aspect ratio, so the result covers the target box. Example:
     * target 400×200 (ratio 2), source 300×300 (ratio 1); 2 > 1, so the widths match and the
     * height becomes 400, giving 400×400.
     */
    private ImageSize getMatchingImageSize( ImageSize targetImageSize, int width, int height )
    {
	ImageSize returnImageSize = new ImageSize( width, height );
	if( ( (float) targetImageSize.getWidth() / targetImageSize.getHeight() ) > ( (float) width / height ) )
	{
	    float multiplier = (float) targetImageSize.getWidth() / (float) width;
	    float newHeight = multiplier * height;

	    returnImageSize = new ImageSize( targetImageSize.getWidth(), (int) newHeight );
	}
	else
	{
	    float multiplier = ( (float) targetImageSize.getHeight() / (float) height );
	    float newWidth = multiplier * width;

	    returnImageSize = new ImageSize( (int) newWidth, targetImageSize.getHeight() );
	}

	return returnImageSize;
    }

    public void updateBitmap( Bitmap bitmap, String imagePath )
    {
	// A null or recycled bitmap leaves every field unchanged.
	if( bitmap == null || bitmap.isRecycled() ) return;

	setImagePath( imagePath );

	BitmapFactory.Options options = new BitmapFactory.Options();
	options.inJustDecodeBounds = true;
	// A bounds-only decode reads the file's size without loading its pixels; it uses
	// mOriginalImagePath, so the size is always that of the first path set.
	BitmapFactory.decodeFile( FileUtils.removeImageLoaderPrefix( mOriginalImagePath ), options );
	int originalImageWidth = options.outWidth;
	int originalImageHeight = options.outHeight;
	mOriginalImageOriginalWidth = originalImageWidth;
	mOriginalImageOriginalHeight = originalImageHeight;

	mOriginalBitmap = bitmap;
	mOriginalWidth = mOriginalBitmap.getWidth();
	mOriginalHeight = mOriginalBitmap.getHeight();

	// Example: file 4000×3000, constructor bitmap 800×600 gives (5 + 5) / 2 = 5.
	mShrinkRatio = ( ( (float) originalImageWidth / (float) mInitialWidth ) + ( (float) originalImageHeight / (float) mInitialHeight ) ) / 2f;

	boolean rotatedOrShrinked = false;
	if( ( mOriginalFullWidth != 0 && mOriginalFullHeight != 0 ) )
	{
	    // A bitmap whose size differs from the previous one is treated as rotated or shrunk.
	    if( ( mOriginalFullWidth != mOriginalWidth ) || ( mOriginalFullHeight != mOriginalHeight ) )
	    {
		rotatedOrShrinked = true;
	    }
	    else
	    {
		rotatedOrShrinked = false;
	    }
	}

	mOriginalFullWidth = mOriginalWidth;
	mOriginalFullHeight = mOriginalHeight;

	mBitmap = bitmap;

	ImageSize imageSize;
	if( mInitialImageSize == null )
	{
	    mInitialImageSize = new ImageSize( mOriginalWidth, mOriginalHeight );
	    imageSize = mInitialImageSize;
	}
	else
	{
	    if( rotatedOrShrinked )
	    {
		// The bitmap is mapped back to view size through mShrinkRatio. Example: 1500×2000 at ratio
		// 5 gives 300×400; its shorter side 300 is below the initial 600, so the multiplier is 2,
		// giving 600×800.
		int newWidth = (int) ( (float) mOriginalWidth / mShrinkRatio );
		int newHeight = (int) ( (float) mOriginalHeight / mShrinkRatio );

		int minInitialSide = Math.min( mInitialWidth, mInitialHeight );
		int minNewSide = Math.min( newWidth, newHeight );

		if( minNewSide < minInitialSide )
		{
		    float newMultiplier = (float) minInitialSide / (float) minNewSide;
		    newWidth = (int) ( (float) newWidth * newMultiplier );
		    newHeight = (int) ( (float) newHeight * newMultiplier );
		}

		imageSize = new ImageSize( newWidth, newHeight );
	    }
	    else
	    {
		// With the same size as before, the bitmap is fitted to cover the initial size.
		imageSize = getMatchingImageSize( mInitialImageSize, mOriginalWidth, mOriginalHeight );
	    }
	}

	// Filtering off means nearest-neighbour scaling; mOriginalBitmap stays without a border, and
	// only mBitmap gets one.
	mOriginalBitmap = Bitmap.createScaledBitmap( bitmap, imageSize.getWidth(), imageSize.getHeight(), false );
	mOriginalWidth = mOriginalBitmap.getWidth();
	mOriginalHeight = mOriginalBitmap.getHeight();

	mBitmap = mOriginalBitmap;

	Log.w( "subimage", "imageSize.getWidth():  " + imageSize.getWidth() );
	Log.w( "subimage", "imageSize.getHeight(): " + imageSize.getHeight() );

	Log.w( "subimage", "w: " + mOriginalWidth );
	Log.w( "subimage", "h: " + mOriginalHeight );

	if( mShouldDrawBorder )
	{
	    mBitmap = createBorderedBitmap( mBitmap );
	}

	boolean resetLayoutParameters = false;
	// Layout params are rebuilt only while no pinch has changed mScale from exactly 1.0.
	if( mScale == INITAL_SCALE_MULTIPLIER ) resetLayoutParameters = true;

	setImage( resetLayoutParameters, firstTime );

	if( rotatedOrShrinked )
	{
	    // A factor of 1 keeps mScale but recomputes the scaled size from the new bitmap and pushes
	    // it into the layout params.
	    scaleImage( 1f );
	}

	calculateSubImageQuality(imageSize.getWidth(), imageSize.getHeight());

    }

    /**
     * Converts the displayed size into the fraction of the workspace it covers, multiplies that by
     * the product's optimal pixel size, and divides the file's pixels by the result. Example:
     * width 500 in a 1000 workspace gives 0.5; optimal width 3000 makes 1500 needed; a 4000 px
     * file gives 2.67. The smaller of the two axis ratios is shown.
     */
    private float calculateSubImageQuality(float width, float height)
    {
    	float widthInMeters = width/mWorkspaceWidth;
    	float heightInMeters = height/mWorkspaceHeight;
    	
    	float correspondingWidth = ApplicationMgr.getInstance().getCurrentProduct().getOptimalWidth() * widthInMeters;
    	float correspondingHeight = ApplicationMgr.getInstance().getCurrentProduct().getOptimalHeight() * heightInMeters;
    	
    	float quality = Math.min( (float) mOriginalImageOriginalWidth/(float) correspondingWidth,(float) mOriginalImageOriginalHeight/ (float) correspondingHeight);
    	Log.d("TEST","SUB IMAGE QUALITY: " + quality);
    	
    	coreWorkspaceFragment.showFadingQualityIndicator(quality,parentFrameLayout);
    	return quality;
	}

	public ImageSize getInitialImageSize()
    {
	return mInitialImageSize;
    }

    /**
     * Needs FrameLayout.LayoutParams already attached; setImage sets them on first placement.
     */
    private void scaleImage( float scale )
    {
	mScale *= scale;
	mScaledWidth = (int) ( mOriginalWidth * mScale );
	mScaledHeight = (int) ( mOriginalHeight * mScale );

	FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
	layoutParams.width = mScaledWidth;
	layoutParams.height = mScaledHeight;
	setLayoutParams( layoutParams );
    }

    //@formatter:on
    private float	mLeft;
    private float	mTop;
    private float	mRight;
    private float	mBottom;
    private int		mScaledWidth;
    private int		mScaledHeight;
    private Matrix	mMatrix;

    @Override
    public Matrix getMatrix()
    {
	return mMatrix;
    }

    //@formatter:on
    public Bitmap getBitmap()
    {
	return mBitmap;
    }

    public float getRotationAngle()
    {
	return mRotationDegree;
    }

    public float getmX()
    {
	return mX;
    }

    public float getmY()
    {
	return mY;
    }

    public Bitmap getmOriginalBitmap()
    {
	return mOriginalBitmap;
    }

    public int getScaledWidth()
    {
	return mScaledWidth;
    }

    public int getScaledHeight()
    {
	return mScaledHeight;
    }

    public double getTranslateX()
    {
	return mTranslateX;
    }

    public double getTranslateY()
    {
	return mTranslateY;
    }

    /**
     * A rotate animation from and to the same angle around the center, held by fill-before and
     * fill-after, keeps the angle as a static transform below Honeycomb, where View.setRotation
     * does not exist.
     */
    public void rotateBitmapForOldDevices( int duration )
    {
	Animation an = new RotateAnimation( mRotationDegree, mRotationDegree, (float) getWidth() / 2, (float) getHeight() / 2 );
	an.setFillBefore( true );
	an.setFillAfter( true );
	an.setDuration( duration );
	this.setAnimation( an );

    }

    /**
     * updateBitmap compares mScale with this by exact equality.
     */
    private static final double INITAL_SCALE_MULTIPLIER = 1.0;
    private float mPreviousDistance;

    /** Determine the space between the first two fingers */
    private float spacing( MotionEvent event )
    {
	Point pntA = getRawPointForPointer( 0, event );
	Point pntB = getRawPointForPointer( 1, event );

	float x = pntA.x - pntB.x;
	float y = pntA.y - pntB.y;
	return (float) Math.sqrt( ( x * x ) + ( y * y ) );
    }

    private float		mAngle;
    private float		mPreviousAngle;
    private MotionEvent	mMotionEvent;
    private MotionEvent	mPointerDownEvent;

    /**
     * Angle in degrees, -180 to 180, of the line between the two pointers; reactOnTouchEvent adds
     * the change between calls to mRotationDegree.
     */
    private float getTouchAngle( MotionEvent event )
    {
	if( event.getPointerCount() == 2 )
	{
	    Point pntA = getRawPointForPointer( 0, event );
	    Point pntB = getRawPointForPointer( 1, event );

	    float deltaX = pntA.x - pntB.x;
	    float deltaY = pntA.y - pntB.y;
	    float rad = (float) Math.atan2( deltaY, deltaX );
	    float deg = (float) Math.toDegrees( rad );

	    return deg;
	}
	else
	{
	    return 0f;
	}
    }

    public String getImagePath()
    {
	return mImagePath;
    }

    /**
     * The first non-empty path becomes mOriginalImagePath for good; later calls change only
     * mImagePath.
     */
    public void setImagePath( String path )
    {
	if( mOriginalImagePath == null || mOriginalImagePath.isEmpty() )
	{
	    mOriginalImagePath = path;
	}

	mImagePath = path;
    }

    public String getOriginalImagePath()
    {
	return mOriginalImagePath;
    }

    public boolean hasEffects()
    {
	return mHasEffects;
    }

    public void setHasEffects( boolean hasEffects )
    {
	mHasEffects = hasEffects;
    }

    @Override
    public Bitmap getDrawingBitmap()
    {
	// here we will draw the canvas with the current transformation
	Bitmap destBitmap = Bitmap.createBitmap( mBitmap.getWidth(), mBitmap.getHeight(), Bitmap.Config.ARGB_8888 );

	Canvas canvas = new Canvas( destBitmap );
	canvas.drawBitmap( mBitmap, mMatrix, null );

	return destBitmap;
    }

    @Override
    protected void onDraw( Canvas canvas )
    {
	if(	getDrawable() != null &&
		getDrawable() instanceof BitmapDrawable && 
		((BitmapDrawable)getDrawable()).getBitmap() != null && 
		((BitmapDrawable)getDrawable()).getBitmap().isRecycled() )
	{
	    return;
	}
	super.onDraw( canvas );
    }

    @Override
    public boolean reactOnTouchEvent( MotionEvent event )
    {
	this.bringToFront();
	// ACTION_MASK removes the pointer index, so POINTER_DOWN and POINTER_UP match the cases below.
	int action = ( event.getAction() & MotionEvent.ACTION_MASK );

	switch( action )
	{
	    case MotionEvent.ACTION_DOWN:
		{
		    Log.e( "img", "ACTION DOWN" );
		    x = event.getRawX();
		    y = event.getRawY();
		    // Offset of the finger from the view's top-left; ACTION_MOVE subtracts it so the view
		    // stays under the same grab point.
		    dx = x - getmLeft();
		    dy = y - getmTop();
		    mode = DRAG;
		    Log.w( "img", "dx = " + dx );
		    Log.w( "img", "dy = " + dy );

		}
		break;

	    case MotionEvent.ACTION_UP:
		{
		    Log.e( "img", "ACTION/POINTER UP" );
		    mode = NONE;
		}
		break;

	    case MotionEvent.ACTION_MOVE:
		{
		    // The drag runs in every mode, so the first finger still moves the view during a
		    // pinch.
		    mX = event.getRawX() - dx;
		    mY = event.getRawY() - dy;

		    setPositions( mX, mX + getWidth(), mY, mY + getHeight() );

		    if( mode == SCALE )
		    {
			float delta = spacing( event );
			// Ratio of the current to the previous spacing. Example: 220 / 200 = 1.1 grows the
			// view by 10%.
			float dScale = delta / mPreviousDistance;
			mPreviousDistance = delta;

			// A centered pivot makes the scale and the rotation act around the middle of the view.
			setPivotToCenter();
			scaleImage( dScale );

			mAngle = getTouchAngle( event );
			mRotationDegree += mAngle - mPreviousAngle;
			mPreviousAngle = mAngle;
			setRotation( mRotationDegree );
			mMotionEvent = event;
			if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB )
			{
			    rotateBitmapForOldDevices( 0 );
			}
		    }

		}
		break;

	    case MotionEvent.ACTION_POINTER_DOWN:
		{
		    Log.e( "img", "POINTER DOWN" );
		    // The second finger sets the baseline spacing and angle that ACTION_MOVE compares
		    // against.
		    mPreviousDistance = spacing( event );
		    midPoint( mid, event );
		    mode = SCALE;
		    mPreviousAngle = getTouchAngle( event );
			mPointerDownEvent = event;
		}
		break;

	    case MotionEvent.ACTION_POINTER_UP:
		{
		    if( mode == SCALE )
		    {
			// Quality is recomputed from the current view size when a pinch ends.
			calculateSubImageQuality(getWidth(),getHeight());
		    }
		    mode = NONE;
		}
		break;

	}

	this.invalidate();
	((View)this.getParent()).invalidate();
	return true;
    }

    private void setPivotToCenter()
    {
	setPivotX( getWidth() / 2 );
	setPivotY( getHeight() / 2 );
    }

    //@formatter:off
    float dx = 0;
    float dy = 0;
    float x = 0;
    float y = 0;

    int NONE = 0;
    int DRAG = 1;
    int SCALE = 2;

    PointF mid = new PointF( 0, 0 );

    int mode = NONE;
    //@formatter:on
    private void midPoint( PointF point, MotionEvent event )
    {
	Point poiA = getRawPointForPointer( 0, event );
	Point poiB = getRawPointForPointer( 1, event );

	float x = (float) ( poiA.x + poiB.x ) / 2;
	float y = (float) ( poiA.y + poiB.y ) / 2;
	point.set( x, y );
    }

    /**
     * Converts a pointer's view-local position to screen coordinates by adding the view's screen
     * location, truncated to int.
     */
    private Point getRawPointForPointer( int pointerIndex, MotionEvent event )
    {
	int[] location = new int[] { 0, 0 };

	this.getLocationOnScreen( location );
	int xPos = (int) event.getX( pointerIndex ) + location[0];
	int yPos = (int) event.getY( pointerIndex ) + location[1];

	return new Point( xPos, yPos );
    }

    /**
     * The argument order is left, right, top, bottom; only left and top reach the layout margins.
     */
    private void setPositions( float l, float r, float t, float b )
    {
	this.setmTop( t );
	this.setmBottom( b );
	this.setmLeft( l );
	this.setmRight( r );

	setImagePosition( new PointF( l, t ) );
    }

    /**
     * Changes the existing layout params in place, so they must already be attached.
     */
    private void setImagePosition( PointF xy )
    {
	FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.getLayoutParams();
	layoutParams.leftMargin = (int) xy.x;
	layoutParams.topMargin = (int) xy.y;
	this.setLayoutParams( layoutParams );

	mX = xy.x;
	mY = xy.y;
    }

    private void setImage( boolean updateLayoutParams, boolean firstTime )
    {
	this.setImageBitmap( mBitmap );

	if( updateLayoutParams )
	{
	    // New params reset the margins to zero until setPositions runs below.
	    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams( mScaledWidth, mScaledHeight );
	    this.setLayoutParams( layoutParams );
	}

	// centered in the workspace on first placement, otherwise the current position is kept
	PointF xy = new PointF( mWorkspaceWidth / 2 - mScaledWidth / 2, mWorkspaceHeight / 2 - mScaledHeight / 2 );
	if( firstTime )
	{
	    Log.w( "subimage", "setting pos for the first time" );
	}
	else if( !firstTime )
	{
	    Log.w( "subimage", "updating bitmap and keeping current pos" );
	    xy = new PointF( getmLeft(), getmTop() );
	}
	float l = xy.x;
	// getWidth/getHeight reflect the last layout pass, not the params just set.
	float r = xy.x + this.getWidth();
	float t = xy.y;
	float b = xy.y + this.getHeight();

	setPositions( l, r, t, b );

	setRotation( mRotationDegree );
	this.bringToFront();
    }

    public MotionEvent getPointerDownEvent()
    {
    	return mPointerDownEvent;
    }
    
    public MotionEvent getMotionEvent()
    {
		return mMotionEvent;
	}

    /**
     * Scales the size and the position about the parent's origin by the same factor. Example: left
     * 100 at scale 0.5 moves to 50.
     */
    public void updateSubImageTransformationValues( float scale )
    {
	scaleImage( scale );

	//translate x and y accordingly
	float newLeft = getmLeft() * scale;
	float newRight = getmRight() * scale;

	float newTop = getmTop() * scale;
	float newBottom = getmBottom() * scale;

	setPositions( newLeft, newRight, newTop, newBottom );
    }

    private OnTouchListener	mOnTouchListener	= new OnTouchListener()
						{
    	@Override
    	public boolean onTouch( View v, MotionEvent event )
    	{
    		try
    		{
    	// Requires the context to be an ImageWorkspace. Any exception is caught, so the touch
    	// still reaches reactOnTouchEvent.
    	int waitForImageSelection = ((ImageWorkspace) getContext() ).getWaitForImageSelection();

    	// 1: effects, 3: frame effects, 2: remove effects
    	if( waitForImageSelection == 1 )
    	{
    	    ( (ImageWorkspace) getContext() ).startAviaryIntent( SubImageView.this, "sub" );
    	}else if( waitForImageSelection == 3 ) {
    		((ImageWorkspace) getContext() ).startAviaryIntent( SubImageView.this, "sub-frame" );
    	}else if( waitForImageSelection == 2 )
    	{
    	    ((ImageWorkspace) getContext() ).removeEffects( SubImageView.this,"sub" );
    	}
    	
    	// The effect modes above act on every event action; the delete modes act only on
    	// ACTION_DOWN.
    	if( event.getAction() == MotionEvent.ACTION_DOWN )
    	{
    		// 4 and 5: delete the element
    		if( waitForImageSelection == 4 )
    		{
    			Log.d( "TEST", "DELETING ELEMENT, SKIPING REACT" );
    			((ImageWorkspace)getContext()).mWorkspaceBottomControlsFragment.deleteFreeLayoutElement( SubImageView.this,true );
    			removed = true;
    		}

    		if( waitForImageSelection == 5 )
    		{
    			Log.d( "TEST", "DELETING ELEMENT, SKIPING REACT" );
    			((ImageWorkspace) getContext() ).mWorkspaceBottomControlsFragment.deleteFreeLayoutElement( SubImageView.this,false );
    			removed = true;
    		}
    	}
    }catch( Exception ex )
    {
	ex.printStackTrace();
    }
    	// removed is only ever set to true, so once the view is deleted every later touch skips
    	// reactOnTouchEvent.
    	if( !removed )
    	{
    	    reactOnTouchEvent( event );
    	}
    	return true;
    }
						};

    /**
     * x and y are in the parent's coordinates, like the rectangle from getHitRect.
     */
    public boolean isTouched( float x, float y )
    {
	Rect hitRect = new Rect();
	getHitRect( hitRect );

	return hitRect.contains( (int) x, (int) y );
    }

    public Bitmap createBorderedBitmap( Bitmap bitmap )
    {
	// The border is 1/40 of the shorter side, using integer division. Example: 800×600 gives
	// min(20, 15) = 15. A side under 40 px gives no border.
	int minimumSide = Math.min( bitmap.getWidth() / 40, bitmap.getHeight() / 40 );

	RectF frameRect = new RectF( minimumSide, minimumSide, bitmap.getWidth() - minimumSide, bitmap.getHeight() - minimumSide );

	Bitmap newBitmap = Bitmap.createBitmap( bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig() );

	Canvas canvas = new Canvas( newBitmap );
	canvas.drawColor( Color.WHITE );

	// The whole image is shrunk into the inset rectangle over white, so the output keeps the
	// input's size.
	canvas.drawBitmap( bitmap, null, frameRect, null );

	return newBitmap;
    }

    public float getmTop()
    {
	return mTop;
    }

    public void setmTop( float mTop )
    {
	this.mTop = mTop;
    }

    public float getmBottom()
    {
	return mBottom;
    }

    public void setmBottom( float mBottom )
    {
	this.mBottom = mBottom;
    }

    public float getmLeft()
    {
	return mLeft;
    }

    public void setmLeft( float mLeft )
    {
	this.mLeft = mLeft;
    }

    public float getmRight()
    {
	return mRight;
    }

    public void setmRight( float mRight )
    {
	this.mRight = mRight;
    }

    public boolean shouldDrawBorder()
    {
	return mShouldDrawBorder;
    }

    public void setShouldDrawBorder( boolean mShouldDrawBorder )
    {
	this.mShouldDrawBorder = mShouldDrawBorder;
    }
    
    public double getBitmapScale()
    {
    	return mScale;
    }
    
	/**
	 * Set by the delete modes in mOnTouchListener.
	 */
	private boolean removed = false;
}
