/*
 * Runs a photo-crop workspace screen. A left CoreWorkspaceFragment frame, and in some layouts a
 * right one, holds a DrawingPanel background as child 0 with SubImageView overlays above it;
 * bottom-control and, for mType 1, top-thumbnail fragments sit beside it. Photos arrive from the
 * camera, the image-selection screen or the album dialog, and onActivityResult routes each one
 * into a frame as a background, an overlay or a dice-layout image. Exporting renders the frame
 * through NLUtils.exportImage, attaches the file as an EcceImage to the current product and adds
 * it through BussinessClass; CropImageTask then calls loadNextImage, which either loads the next
 * image or, after the last one, leaves for the basket, an overview or the postcard screen. Image
 * edits go out through startAviaryIntent and come back through handleAviaryResult and
 * aviaryHDProcess, while the static mEffectsCount counts edited views to show or hide the
 * remove-effects button.
 */
package com.quameno.view.makebasket.imageCrop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.adobe.creativesdk.aviary.AdobeImageIntent;
import com.adobe.creativesdk.aviary.internal.headless.utils.MegaPixels;
import com.capricorn.ArcMenu;
import com.quameno.application.ApplicationMgr;
import com.quameno.application.ImageMgr;
import com.quameno.application.PermissionHelper;
import com.quameno.bussinesslayer.BussinessClass;
import com.quameno.bussinesslayer.EcceImage;
import com.quameno.bussinesslayer.Product;
import com.quameno.util.Constants;
import com.quameno.util.FileUtils;
import com.quameno.util.MediaStoreBucket;
import com.quameno.util.NLUtils;
import com.quameno.util.Utils;
import com.quameno.view.BaseScreen;
import com.quameno.view.makebasket.basket.BasketScreenPhone;
import com.quameno.view.makebasket.basket.BasketScreenTablet;
import com.quameno.view.makebasket.categories.CategoryScreen;
import com.quameno.view.makebasket.pageoverview.CalendarOverviewScreenPhone;
import com.quameno.view.makebasket.pageoverview.PageOverViewScreenPhone;
import com.quameno.view.makebasket.postcard.PostcardScreen;
import com.quameno.view.makebasket.productdetail.selectImage.SelectImageScreen;
import com.quameno.view.roomPreview.RoomPreview;
import com.quameno.view3d.Preview3DSFile;
import com.ephoto.photonew.R;
import com.elsano.flipbook.FlipBookActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

/**
 * Each instance joins BaseScreen.sActivities in onCreate and leaves it in onDestroy, which lets
 * gotoCategoryScreen finish every tracked screen except the category screen. The class is also the
 * OnClickListener for the buttons wired in setUpViews and setUpHeader.
 */
public class ImageWorkspace extends FragmentActivity implements OnClickListener
{
  private static final String TAG = "ImageWorkspace";

  
  private static final int AVIARY_REQUEST_CODE = 1;
  /**
   * Modes for setWaitForImageSelection: 0 removes the bottom overlay, and each other listed value
   * shows it with its own message. Both delete-element modes use the same message.
   */
  public static final int WAIT_FOR_IMAGE_SELECTION_HIDE_UI = 0;
  public static final int WAIT_FOR_IMAGE_SELECTION_ADD_EFFECTS = 1;
  public static final int WAIT_FOR_IMAGE_SELECTION_REMOVE_EFFECTS = 2;
  public static final int WAIT_FOR_IMAGE_SELECTION_ADD_FRAME = 3;
  public static final int WAIT_FOR_IMAGE_SELECTION_DELETE_ELEMENT_LEFT = 4;
  public static final int WAIT_FOR_IMAGE_SELECTION_DELETE_ELEMENT_RIGHT = 5;
  private ImageButton mTakePhotoButtonRight;
  private ImageButton mSpecialEffectsButtonLeft;
  protected Uri mTakenImageUri;
  /**
   * One slot per image path. For mType 1, setUpViews fills it with empty strings,
   * exportAndAddToArray overwrites a slot by index with an exported file, and addProductsToBasket
   * skips null or empty slots.
   */
  public ArrayList<String> mCroppedImages;
  private ImageButton mRotateWorkspaceButtonLeft;
  private ImageButton mRotateWorkspaceButtonRight;
  private ImageButton mRotateBackgroundButtonLeft;
  private ImageButton mRotateBackgroundButtonRight;
  private ImageButton mClearWorkspaceButtonRight;
  private ImageButton mPreviewButton;
  private RelativeLayout mHeaderBar;
  private ImageView mBasketButton;
  protected int mCategoryNumber;
  private FragmentManager mFragmentManager;
  protected CoreWorkspaceFragment mLeftWorkspaceFragment;
  protected CoreWorkspaceFragment mRightWorkspaceFragment;
  protected WorkspaceBottomControlsFragment mWorkspaceBottomControlsFragment;
  protected WorkspaceTopThumbsFragment mWorkspaceTopThumbsFragment;
  protected Product mCurrentProduct;
  /**
   * Index into Constants.textSizeitems that getTitleFontSize reads; the screen starts at index 8.
   */
  protected int mTextSizePosition = 8;
  /**
   * When false, onBackPressed ignores the back press. loadNextImage clears it as soon as a
   * following image is loaded, and setShouldGoBack can set it either way.
   */
  protected boolean mShouldGoBack = true;
  private Product mSelectedProduct;
  private boolean mIsPhoneProOrder;
  private int mWaitForImageSelection = WAIT_FOR_IMAGE_SELECTION_HIDE_UI;
  /**
   * Static count of views that currently show an edited image, shared by every instance.
   * aviaryHDProcess adds one per view that had no edit yet, removeEffects and clearWorkspace
   * subtract, loadNextImage resets it to 0, and updateRemoveEffectsButtonState hides the button
   * for any value of 0 or below.
   */
  public static int mEffectsCount;

  /**
   * Request codes sent with startActivityForResult. onActivityResult uses the two capture codes to
   * send the taken photo to the left or the right fragment, and the sub-image code for results
   * from the image-selection screen.
   */
  public static final int ADD_SUBIMAGE_REQUEST_CODE = 4096;
  public static final int LEFT_CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 4113;
  protected static final int RIGHT_CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 4369;
  /**
   * Static page-number-to-bitmap table read by getBitmapFromMap, which calls containsKey on it
   * directly, so it must hold a map before that call.
   */
  public static HashMap<Integer, Bitmap> mPageBitmapMap;

  private TextView mCounterText;
  private RelativeLayout mArcMenuContainer;
  /**
   * Holds one of "bg-left", "bg-right", "sub" or "sub-frame". startAviaryIntent and removeEffects
   * store it, and aviaryHDProcess reads it when the editor returns to pick the fragment or view
   * that gets the edited file.
   */
  private String mWhichBackgroundToBeUpdated;
  /**
   * The view handed to the editor. It must stay set between startAviaryIntent and the editor's
   * result, because aviaryHDProcess applies the new file to it.
   */
  private NLImageView mLastTouchedSurfaceView;
  private static final int AVIARY_REQUEST_CODE_SUB = 4115;
  private RelativeLayout overlayContainer;
  /**
   * Set to 1 only for tablet category 110 in onCreate. setUpWorkspace and setUpViews then look up
   * and fill the top-thumbnails fragment, which otherwise stays null.
   */
  private int mType = 0;
  protected BussinessClass mBusinessClass;
  private static final int AVIARY_REQUEST_CODE_FRAMES = 4116;
  /**
   * Static flag. When it is set on a tablet in category 110, addProductsToBasket first removes one
   * stored product per entry in the "images" extra and then clears the flag; onBackPressed also
   * clears it.
   */
  public static boolean shouldRemoveLastItems;
  /**
   * Static flag that exportImage sets after it adds a product, except in categories 110, 10, 113
   * and 111. getCorrectProduct reads it to drop that product when the spinner selection changes,
   * and onBackPressed clears it.
   */
  private static boolean mShouldRemoveLastProduct;

  public static void setShouldRemoveLastProduct(boolean shouldRemove) {
    mShouldRemoveLastProduct = shouldRemove;
  }



  public static boolean getShouldRemoveLastProduct() {
    return mShouldRemoveLastProduct;
  }

  public  int getType() {
    return mType;
  }

  /**
   * Holds at most one entry, built from the "variantName" and "variantValue" extras. When present,
   * it is set as the global variants on each product this screen adds.
   */
  protected HashMap<String,String> mVariantMap;

  /**
   * Besides leaving the shared activity list, resets WorkspaceTopThumbsFragment's static dice
   * default background to -1; being static, it would otherwise keep this session's value.
   */
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    BaseScreen.sActivities.remove(this);
    WorkspaceTopThumbsFragment.setDiceModeDefaultBackground(-1);
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Utils.setLocale(this);
    final Intent callingIntent = getIntent();
    BaseScreen.sActivities.add(this);
    mCroppedImages = new ArrayList<>();
    // Extras are read without a null check, so the starting intent must carry an extras bundle.
    // "categoriesNum" defaults to 0 when absent.
    mCategoryNumber = callingIntent.getExtras().getInt("categoriesNum");
    getWindow().setFormat(PixelFormat.RGB_565);
    mBusinessClass = new BussinessClass(this);
    mIsPhoneProOrder = getIntent().getBooleanExtra("phonePhotobookProOrder", false);
    // Variant extras are only read when "variantName" is present; a missing "variantValue" stores
    // a null value under that name.
    if(getIntent().hasExtra("variantName")) {
      mVariantMap = new HashMap<>();
      mVariantMap.put(getIntent().getExtras().getString("variantName"), getIntent().getExtras().getString("variantValue"));
    }
    Log.d("IMAGEWORKSPACE", "onCREATE");

    // Phone pro orders, and tablet categories 110, 113 and 111, get no layout or views here (the
    // calendar workspace sets up its own). Category 110 only sets mType to 1, which later enables
    // the top thumbnails.
    if (!Utils.isTablet(this)) {
      if(!mIsPhoneProOrder) {
        setContentView(R.layout.image_workspace_container);
        setUpWorkspace();
        setUpViews();
      }
    } else {
      if(mCategoryNumber == 110) {
        mType = 1;

      }else if(mCategoryNumber == 113 || mCategoryNumber == 111) {

      } else {
        setContentView(R.layout.image_workspace_container);
        setUpWorkspace();
        setUpViews();
      }
    }

  }

  /**
   * Handles the buttons registered in setUpViews and setUpHeader. Ids without a case fall to
   * default and are not acted on here, and the rotate and capture actions listed here target the
   * left side.
   */
  @Override
  public void onClick(final View v)
  {
    final int id = v.getId();
    Log.e(TAG, "onClick");
    switch (id)
    {
    case R.id.rotate_workspace:
      // -1 tells rotateWorkspace to advance the current rotation by 90 degrees instead of setting
      // a fixed angle.
      rotateWorkspace(mLeftWorkspaceFragment, mLeftWorkspaceFragment.getmWorkspaceFrame(), -1);
      break;
    case R.id.rotate_image:
      rotateBackgroundImage(mLeftWorkspaceFragment, mLeftWorkspaceFragment.getmWorkspaceFrame());
      break;
    case R.id.take_photo:
        takePictureIntent(LEFT_CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
      break;
    case R.id.workspace_button_3d:
      goToPreviewScreen();
      break;
    case R.id.title_bar_basket:
      goToBasketScreen();
      break;
    default:
      break;
    }
  }

  /**
   * Results other than RESULT_OK skip every branch, so a canceled camera or picker leaves the
   * workspace unchanged. Each image result becomes an overlay when the target frame already has a
   * background; otherwise it becomes the background.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    Log.e("arcmenu", resultCode == RESULT_OK ? "result is ok" : "result is not ok");
    if (resultCode == RESULT_OK)
    {
      Log.e(TAG + "request code: ", "" + requestCode);
      String imagePath;
      switch (requestCode)
      {
      // The selection screen returns the chosen file in the "subimage_path" extra, and it is
      // applied to the left frame.
      case ADD_SUBIMAGE_REQUEST_CODE:
        imagePath = data.getExtras().getString("subimage_path");
        Log.w("arcmenu", "path is: " + imagePath);
        if (CoreWorkspaceFragment
            .workspaceHasBackgroundImage(mLeftWorkspaceFragment.getmWorkspaceFrame()))
        {
          Log.d("IMAGE WORKSPACE", "ADDING SUBIMAGE");
          FrameLayout currentFrame = mLeftWorkspaceFragment.getmWorkspaceFrame();
          mLeftWorkspaceFragment.addImageOverlay(currentFrame, imagePath);
        }
        else
        {
          mLeftWorkspaceFragment.createBackgroundImageForWorkspace(imagePath,
              mLeftWorkspaceFragment.getmWorkspaceFrame());
        }
        break;
      case LEFT_CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
        // Maps the selected page pair to an album index; the right-capture case passes false for
        // the same pair. The photo is the file that takePictureIntent stored in mTakenImageUri
        // before launching the camera.
        int actualPosition = NLUtils.getActualPageNumber(WorkspaceTopThumbsFragment.getSelectedPagePair(), true);
        ArrayList<PhotoAlbumPage> photoAlbum = WorkspaceTopThumbsFragment.getPhotoAlbum();
        PhotoAlbumPage currentPage = null;

        // With no album, currentPage stays null and the dice branch is skipped, so the
        // overlay-or-background choice applies.
        if(photoAlbum != null && !photoAlbum.isEmpty()) {
          currentPage = WorkspaceTopThumbsFragment.getPhotoAlbum().get(actualPosition);
        }

        // On a dice-mode page the photo goes into the dice layout of frame_layout. It uses a file
        // path with the image-loader prefix stripped, not the URI string.
        if(currentPage != null && currentPage.isDiceMode()) {
          FrameLayout currentFrame = (FrameLayout) findViewById(R.id.frame_layout);
          ImageView diceIcon = (ImageView) findViewById(R.id.frame_layout_preview);
          String filesPath = FileUtils.removeImageLoaderPrefix(mTakenImageUri.toString());
          mLeftWorkspaceFragment.addImageToDiceLayout(currentFrame,diceIcon,filesPath,actualPosition, currentPage);
        }
        else if (CoreWorkspaceFragment
                .workspaceHasBackgroundImage(mLeftWorkspaceFragment.getmWorkspaceFrame())) {
          FrameLayout currentFrame = mLeftWorkspaceFragment.getmWorkspaceFrame();
          Log.d("TEST","ADDING OVERLAY");
          mLeftWorkspaceFragment.addImageOverlay(currentFrame, mTakenImageUri.toString());
        }
        else {
          mLeftWorkspaceFragment.createBackgroundImageForWorkspace(mTakenImageUri.toString(),
              mLeftWorkspaceFragment.getmWorkspaceFrame());
        }
        break;
      // Mirrors the left case, using the right page index, the right frame and the _right view
      // ids.
      case RIGHT_CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE :
        int actualPagePair = NLUtils.getActualPageNumber(WorkspaceTopThumbsFragment.getSelectedPagePair(), false);
        ArrayList<PhotoAlbumPage> photoAlbumRight = WorkspaceTopThumbsFragment.getPhotoAlbum();
        PhotoAlbumPage currentPageRight = null;

        if(photoAlbumRight != null && !photoAlbumRight.isEmpty())
          currentPageRight = WorkspaceTopThumbsFragment.getPhotoAlbum().get(actualPagePair);

        if(currentPageRight != null && currentPageRight.isDiceMode()) {
          FrameLayout currentFrame = (FrameLayout) findViewById(R.id.frame_layout_right);
          ImageView diceIcon = (ImageView) findViewById(R.id.frame_layout_preview_right);
          String filesPath = FileUtils.removeImageLoaderPrefix(mTakenImageUri.toString());
          mRightWorkspaceFragment.addImageToDiceLayout(currentFrame,diceIcon,filesPath,actualPagePair, currentPageRight);
        }
        else if (CoreWorkspaceFragment
                .workspaceHasBackgroundImage(mRightWorkspaceFragment.getmWorkspaceFrameRight())) {
          mRightWorkspaceFragment.addImageOverlay(mRightWorkspaceFragment.getmWorkspaceFrameRight(),
                  mTakenImageUri.toString());
        }
        else {
          mRightWorkspaceFragment.createBackgroundImageForWorkspace(mTakenImageUri.toString(),
                  mRightWorkspaceFragment.getmWorkspaceFrameRight());
        }
        break;
      case AVIARY_REQUEST_CODE:
        handleAviaryResult(data);
        break;
      case AVIARY_REQUEST_CODE_FRAMES:
        handleAviaryResult(data);
        // falls through to the canceled message
      default:
        Toast.makeText(this, getString(R.string.common_msgerror_canceled), Toast.LENGTH_SHORT)
            .show();
        break;
      }
    }
  }

  /**
   * Hands the left frame to the top-thumbnails fragment, which is only looked up when mType is 1.
   */
  public void printsNext() {
      mWorkspaceTopThumbsFragment.cropAll(mLeftWorkspaceFragment.getmWorkspaceFrame());
  }



    /**
     * Turns every non-empty entry of mCroppedImages into one stored product holding that image,
     * then opens the basket. Each loop pass calls getCorrectProduct again, and in category 110
     * that call replaces the current product with a fresh clone every time.
     */
    public void addProductsToBasket() {
        // Example: with the flag set on a tablet in category 110 and three paths in the "images"
        // extra, removeLastProduct runs three times before any new product is added.
        if(Utils.isTablet(this) && shouldRemoveLastItems && mCategoryNumber == 110) {
            int amountToRemove = getIntent().getStringArrayListExtra("images").size();
            for(int i = 0; i < amountToRemove; i++) {
                mBusinessClass.removeLastProduct();
            }
            Log.d("prints","should remove " + amountToRemove + " products");
            shouldRemoveLastItems = false;
        }



        for(String croparray: mCroppedImages) {
            if(croparray == null || croparray.isEmpty())
                continue;

            int productId = getProductIDFromSpinner();
            Product newProduct = getCorrectProduct();

            ArrayList<EcceImage> images = new ArrayList<>();

            // For category 113 the new image is appended to the image list of the stored product
            // with the spinner's id; in other categories the product gets a new one-element list.
            if(getCategoryNumber() == 113) {
                images = mBusinessClass.getProductById(productId).getImages();
            }

            EcceImage newImage = new EcceImage();
            newImage.setFilepath(croparray);
            newImage.setFilename(FileUtils.getFileName(croparray));
            images.add(newImage);
            newProduct.setImages(images);
            if(mVariantMap != null) {
              newProduct.setGlobalVariants(mVariantMap);
            }


            mBusinessClass.addNewProduct();
        }
        goToBasketScreen();
    }

    /**
     * Returns null for a page with no stored bitmap.
     */
    public static Bitmap getBitmapFromMap(int pageNumber) {
        if(!mPageBitmapMap.containsKey(pageNumber))
            return null;
        else
            return mPageBitmapMap.get(pageNumber);
    }

  /**
   * Category 113 exports every album page for the flip book. Other categories need a background in
   * the left frame before Prepare3DTask exports it for the 3D preview.
   */
  public void goToPreviewScreen() {
      if(mCategoryNumber == 113 /* book*/) {
        System.out.println("GO TO PREVIEW");
        StartPhotoBookPreviewTask task = new StartPhotoBookPreviewTask();
        task.execute(0);

      }

      else if (CoreWorkspaceFragment
            .workspaceHasBackgroundImage(mLeftWorkspaceFragment.getmWorkspaceFrame()))
    {
    new Prepare3DTask(this).execute("");
    }
    else
    {
    Toast.makeText(this, "Please load an image first.", Toast.LENGTH_LONG).show();
    }
  }

  public void showAlbumListDialog(View view)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setTitle(getString(R.string.album_dialog_title));
    builder.setIcon(R.drawable.select_album);

    // CODE is set to 102 either way; the album dialog is only built and shown when
    // checkCameraPermission returns true.
    CODE = 102;
    final PermissionHelper permissionHelper = new PermissionHelper(this);
    if (permissionHelper.checkCameraPermission()) {
      final ArrayList<MediaStoreBucket> buckets = MediaStoreBucket.getAlbumList(this);
      ArrayAdapter<String> arrayAdapter =
          new ArrayAdapter<>(ImageWorkspace.this, android.R.layout.select_dialog_singlechoice);
      Log.d("bucket", "size: " + buckets.size());
      for (MediaStoreBucket bucket : buckets) {
        arrayAdapter.add(bucket.getBucketDisplayName());
      }

      builder.setNegativeButton(getString(R.string.common_button_cancel),
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                  dialogInterface.dismiss();
                }
              });
      builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Row 0 loads images from every bucket combined, and any other row loads only the bucket
          // at that index. Both paths replace the bottom thumbnails and the fragment's thumbnail
          // list.
          if (which == 0) {
            ArrayList<String> list = new ArrayList<String>();
            for (MediaStoreBucket bucket : buckets) {
              ArrayList<String> images = MediaStoreBucket.listImagePaths(getBaseContext(), bucket.getBucketId());
              list.addAll(images);
            }
            mWorkspaceBottomControlsFragment.updateBottomThumbnails(list);
            mWorkspaceBottomControlsFragment.setThumbsList(list);
          } else {
            ArrayList<String> list = MediaStoreBucket.listImagePaths(getBaseContext(),
                    buckets.get(which).getBucketId());
            mWorkspaceBottomControlsFragment.updateBottomThumbnails(list);
            mWorkspaceBottomControlsFragment.setThumbsList(list);
          }
          dialog.dismiss();
        }
      });
      builder.show();
    }
  }

  // ****************************************************
  // BEGIN AVIARY
  // ****************************************************


  public void showFrameOnBackgroundDialog()
  {
    // OK-only warning dialog; the null listener lets the button simply close it.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getResources().getString(R.string.makebasket_saveyourmemories_warning));
    builder.setMessage(getResources().getString(R.string.editor_aviary_frame_on_background_message));
    builder.setPositiveButton(
        getResources().getString(R.string.common_button_ok), null);
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Example: /a/b/pic.jpg gives folder /a/b, extension .jpg and name /pic, because lastIndexOf
   * keeps the slash. The result is /a/b//pic_hd.jpg, which java.io.File normalizes to
   * /a/b/pic_hd.jpg. The path must contain both a slash and a dot, or substring throws.
   */
  private File generateHDImageFileName(File imgFile)
  {
    String filePath = imgFile.getAbsolutePath();
    String folder = imgFile.getAbsolutePath().substring(0,
        imgFile.getAbsolutePath().lastIndexOf("/"));
    String extension = filePath.substring(filePath.lastIndexOf("."), filePath.length());
    String imageName = filePath.substring(filePath.lastIndexOf("/"), filePath.lastIndexOf("."));
    return new File(folder + "/" + imageName + "_hd" + extension);
  }

  /**
   * Leaves the selection overlay, then restores the unedited image of the given view. A background
   * is reloaded from the fragment's recorded original path, and a sub-image from its original path
   * at its initial size. In each case mEffectsCount drops by one only when hasEffects reports an
   * edit.
   */
  public void removeEffects(NLImageView lastTouchedSurfaceView, String whichBackgroundToBeUpdated)
  {
    setWaitForImageSelection(WAIT_FOR_IMAGE_SELECTION_HIDE_UI);
      this.mLastTouchedSurfaceView = lastTouchedSurfaceView;
      this.mWhichBackgroundToBeUpdated = whichBackgroundToBeUpdated;
      // Takes the background branch when the view's class passes the DrawingPanel check explained
      // in hasEffects; any other view is treated as a SubImageView.
      if (mLastTouchedSurfaceView.getClass().isAssignableFrom(DrawingPanel.class))
      {
        if (mWhichBackgroundToBeUpdated.equals("bg-left"))
        {
          if (hasEffects(mLastTouchedSurfaceView, mLeftWorkspaceFragment,
              "bg-left"))
          {
            mEffectsCount--;
            String leftImagePath = mLeftWorkspaceFragment.getOriginalImagePathLeft();
            // The side flag and frame size are set before the background is rebuilt, in the same
            // order rotateBackgroundImage uses.
            mLeftWorkspaceFragment.setIsLeftSide(true);
            mLeftWorkspaceFragment.setFrameSize(leftImagePath);
            mLeftWorkspaceFragment.createBackgroundImageForWorkspace(leftImagePath,
                mLeftWorkspaceFragment.getmWorkspaceFrame());
          }
        }
        else if (mWhichBackgroundToBeUpdated.equals("bg-right"))
        {
          if (hasEffects(mLastTouchedSurfaceView, mRightWorkspaceFragment,
              "bg-right"))
          {
            mEffectsCount--;
            String rightImagePath = mRightWorkspaceFragment.getOriginalImagePathRight();
            mRightWorkspaceFragment.setIsLeftSide(false);
            mRightWorkspaceFragment.setFrameSize(rightImagePath);
            mRightWorkspaceFragment.createBackgroundImageForWorkspace(rightImagePath,
                    mLeftWorkspaceFragment.getmWorkspaceFrameRight());
          }
        }
      }
      else
      {
        if (hasEffects(mLastTouchedSurfaceView, null, "sub"))
        {
          mEffectsCount--;
          ((SubImageView) mLastTouchedSurfaceView).setShouldDrawBorder(true);
          final String imgPath = ((SubImageView) mLastTouchedSurfaceView).getOriginalImagePath();
          ImageSize bitmapSize =((SubImageView)mLastTouchedSurfaceView).getInitialImageSize();
          // Loads synchronously on the calling thread, at the size the sub-image was first shown
          // with.
          Bitmap bitmap =
              ImageLoader.getInstance().loadImageSync(imgPath, bitmapSize,
                  ApplicationMgr.getImageDisplayOptions());
          // A null or recycled bitmap ends the method here, without swapping the image or
          // refreshing the button state.
          if (bitmap == null || bitmap.isRecycled()) {
            return;
          }
          ((SubImageView) mLastTouchedSurfaceView).updateBitmap(bitmap, imgPath);
          ((SubImageView) mLastTouchedSurfaceView).setHasEffects(false);
        }
      }
    updateRemoveEffectsButtonState();
  }
  
  public void updateRemoveEffectsButtonState()
  {

    Log.d("mEffectsCount", "mEffectsCount: " + mEffectsCount);

    // Negative counts also hide the button, since the test is <= 0.
    if (mEffectsCount <= 0)
    {
      mWorkspaceBottomControlsFragment.hideRemoveEffectsButton();
    }
    else
    {
      mWorkspaceBottomControlsFragment.showRemoveEffectsButton();
    }
  }

  private void showEffectsLimitDialog()
  {
    AlertDialog.Builder adb = new AlertDialog.Builder(ImageWorkspace.this);
    adb.setMessage(getString(R.string.editor_aviary_effects_mp_limit_message));
    adb.setPositiveButton(getString(R.string.common_button_ok), null);
    adb.create().show();

  }

  // ****************************************************
  // END AVIARY
  // ****************************************************

  // ****************************************************
  // BEGIN PUBLIC METHODS
  // ****************************************************

  public void exportAndAddToBasket()
  {
    // Without a background in the left frame there is nothing to export, and the call does
    // nothing.
    if (!CoreWorkspaceFragment.workspaceHasBackgroundImage(
        mLeftWorkspaceFragment.getmWorkspaceFrame()))
    {
      return;
    }
    final Activity currentActivity = this;
    // A quality position of 3 or more makes the user confirm first; lower positions export
    // straight away through CropImageTask.
    if (mLeftWorkspaceFragment.getQualityIndicatorLeft().getCheckPosition() >= 3)
    {
      String mQualityErrorMessage = getString(R.string.makebasket_imagecrop_popup);
      AlertDialog.Builder qualityNotificationDialogBuilder = new AlertDialog.Builder(this);
      qualityNotificationDialogBuilder.setMessage(mQualityErrorMessage);
      qualityNotificationDialogBuilder.setCancelable(false);
      Log.d("dialog quality", "show");
      String mStrBtnNo = getResources().getString(R.string.common_button_cancel);
      if (mCategoryNumber == 110) {
        mStrBtnNo = getResources().getString(
            R.string.makebasket_imageselection_needcropping_button_skip);
      }

      // The positive button is labelled cancel, or skip in category 110. Only in category 110 does
      // it move on to the next image without exporting; in other categories it just closes the
      // dialog.
      qualityNotificationDialogBuilder.setPositiveButton(mStrBtnNo,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

              // Tablets in category 110 take the position from the top thumbnails; other cases use
              // the left fragment's current image index. The inner test repeats the 110 check.
              if (mCategoryNumber == 110) {
                if (Utils.isTablet(getBaseContext()) && 110 == mCategoryNumber) {
                  loadNextImage(currentActivity, mWorkspaceTopThumbsFragment.getLastClickedPz());
                } else {
                  loadNextImage(currentActivity, mLeftWorkspaceFragment.getImageIndex());
                }
              }
              dialog.dismiss();
            }
          });
      qualityNotificationDialogBuilder.setNegativeButton(
          getString(R.string.makebasket_imagecrop_order), new DialogInterface.OnClickListener() {

            // Exports despite the quality warning.
            @Override
            public void onClick(DialogInterface dialog, int which) {
              Log.d("asynctask", "cropping: " + mLeftWorkspaceFragment.getImageIndex());
              new CropImageTask(currentActivity).execute("");
              dialog.dismiss();
            }
          });
      AlertDialog qualityNotificationDialog = qualityNotificationDialogBuilder.create();
      qualityNotificationDialog.show();
    }
    else
    {
      new CropImageTask(this).execute("");
    }
  }

  public ImageButton getRotateWorkspaceButtonLeft()
  {
    return mRotateWorkspaceButtonLeft;
  }

  public ImageButton getRotateWorkspaceButtonRight()
  {
    return mRotateWorkspaceButtonRight;
  }

  public BussinessClass getBusinessClass()
  {
    return mBusinessClass;
  }

  public int getCategoryNumber()
  {
    return mCategoryNumber;
  }

  public Product getCurrentProduct()
  {
    return mCurrentProduct;
  }

  // ****************************************************
  // END PUBLIC METHODS
  // ****************************************************

  protected void setUpWorkspace()
  {
    Log.d("IMAGEWORKSPACE", "setupWOrkspace");
    // The fragments come from the inflated image_workspace_container layout, so setContentView
    // must run before this method.
    mFragmentManager = getSupportFragmentManager();
    mLeftWorkspaceFragment =
        (CoreWorkspaceFragment) mFragmentManager.findFragmentById(R.id.left_workspace);
    // Clears the recorded original, so hasEffects reports no background edit until a new original
    // is recorded.
    mLeftWorkspaceFragment.setOriginalImagePathLeft(null);
    mWorkspaceBottomControlsFragment =
        (WorkspaceBottomControlsFragment) mFragmentManager
            .findFragmentById(R.id.workspace_bottom_controls);


    // The top-thumbnails fragment is only fetched for mType 1; in other cases the field stays
    // null.
    if(mType == 1) {
      mWorkspaceTopThumbsFragment = (WorkspaceTopThumbsFragment) mFragmentManager
              .findFragmentById(R.id.workspace_top_thumbs);
    }



    // Shows the fragments in one transaction only when both main fragments were found; the
    // thumbnails fragment joins it for mType 1.
    if (mLeftWorkspaceFragment != null && mWorkspaceBottomControlsFragment != null)
    {
      FragmentTransaction ft = mFragmentManager.beginTransaction();
      ft.show(mLeftWorkspaceFragment);
      ft.show(mWorkspaceBottomControlsFragment);
      if(mType == 1) {
        ft.show(mWorkspaceTopThumbsFragment);
      }
      ft.commit();
    }

  }

  protected void setUpHeader()
  {
    // Rebuilds the header. Called from setUpViews and again from onResume.
    mHeaderBar = (RelativeLayout) findViewById(R.id.header_bar);
    // Clearing first keeps repeated calls from stacking several header bars.
    mHeaderBar.removeAllViews();
    mHeaderBar.addView(Utils.getLocalizedHeaderBar(this));
    // A tap anywhere on the header asks for confirmation before leaving for the category screen.
    mHeaderBar.setOnClickListener(new OnClickListener()
    {

      @Override
      public void onClick(final View v)
      {
        showLoseWorkDialog(true);
      }
    });
    mBasketButton = (ImageView) findViewById(R.id.title_bar_basket);
    mBasketButton.setOnClickListener(this);
  }

  /**
   * With goToCategory true, OK goes to the category screen through gotoCategoryScreen. With false,
   * OK deletes the saved workspace and then runs this activity's back handling. Cancel only closes
   * the dialog.
   */
  public void showLoseWorkDialog(final boolean goToCategory)
  {
    AlertDialog.Builder adb = new AlertDialog.Builder(this);
    adb.setTitle(getString(R.string.makebasket_saveyourmemories_warning));
    adb.setMessage(getString(R.string.pageoverview_lose_work));

    if (goToCategory)
    {
      adb.setPositiveButton(getResources().getString(R.string.common_button_ok),
          new DialogInterface.OnClickListener()
          {

            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
              gotoCategoryScreen();
            }
          });
    }
    else
    {
      final Activity activity = this;
      adb.setPositiveButton(getResources().getString(R.string.common_button_ok),
          new DialogInterface.OnClickListener()
          {

            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
              deleteSavedWorkspace();
              activity.onBackPressed();
            }
          });
    }
    adb.setNegativeButton(getResources().getString(R.string.common_button_cancel), null);
    adb.create().show();
  }

  public void gotoCategoryScreen()
  {
    boolean isActivityfound = false;
    // Example: "imagesAdded" 3 removes the last three stored products, then writeFile persists the
    // shortened list. Without that extra, nothing is removed or written.
    if (getIntent().hasExtra("imagesAdded"))
    {
      int imagesAdded = getIntent().getIntExtra("imagesAdded", 0);
      int n = imagesAdded;
      while (n > 0)
      {
        Log.d("warningtag", "n = " + n);
        mBusinessClass.removeLastProduct();
        n--;
      }
      mBusinessClass.writeFile(getBaseContext());
    }
    // Finishes every tracked activity, this one included, except those of the category screen
    // class for this context. If none of those is tracked, a new one is started with ACTION_MAIN.
    for (Activity act : BaseScreen.sActivities)
    {
      if (act.getClass() != CategoryScreen.categoryScreenForContext(this))
      {
        act.finish();
      }
      else
      {
        isActivityfound = true;
      }
    }
    if (!isActivityfound)
    {
      Intent intent = new Intent(this, CategoryScreen.categoryScreenForContext(this));
      intent.setAction(Intent.ACTION_MAIN);
      startActivity(intent);
    }
  }

  protected void setUpViews()
  {
    Log.d("IMAGEWORKSPACE", "setupViews");
    // Wires the buttons of the inflated layout, fills the top thumbnails for mType 1, sets the
    // phone photobook counter and starts the first-use tour.
    setUpHeader();
      // Left-side buttons are dereferenced without checks, so every layout used here must contain
      // them. The right-side and clear buttons are optional and null-checked.
      mSpecialEffectsButtonLeft = (ImageButton) findViewById(R.id.workspace_button_special_effects);
    mSpecialEffectsButtonLeft.setOnClickListener(this);

    mTakePhotoButtonRight = (ImageButton) findViewById(R.id.take_photo_right);
    if (mTakePhotoButtonRight != null)
    {
      mTakePhotoButtonRight.setOnClickListener(this);
    }
    mRotateWorkspaceButtonLeft = (ImageButton) findViewById(R.id.rotate_workspace);
    mRotateWorkspaceButtonLeft.setOnClickListener(this);

    mRotateWorkspaceButtonRight = (ImageButton) findViewById(R.id.rotate_workspace_right);
    if (mRotateWorkspaceButtonRight != null)
    {
      mRotateWorkspaceButtonRight.setOnClickListener(this);
    }
    mRotateBackgroundButtonLeft = (ImageButton) findViewById(R.id.rotate_image);
    mRotateBackgroundButtonLeft.setOnClickListener(this);
    mRotateBackgroundButtonRight = (ImageButton) findViewById(R.id.rotate_image_right);
    if (mRotateBackgroundButtonRight != null)
    {
      mRotateBackgroundButtonRight.setOnClickListener(this);
    }

    mClearWorkspaceButtonRight = (ImageButton) findViewById(R.id.workspace_button_clear_workspace_right);
    if (mClearWorkspaceButtonRight != null)
    {
      mClearWorkspaceButtonRight.setOnClickListener(this);
    }
    ImageButton mClearWorkspaceButtonLeft = (ImageButton) findViewById(R.id.workspace_button_clear_workspace);
    if(mClearWorkspaceButtonLeft != null ) {
      mClearWorkspaceButtonLeft.setOnClickListener(this);
    }

    mPreviewButton = (ImageButton) findViewById(R.id.workspace_button_3d);
    mPreviewButton.setOnClickListener(this);

    if(!shouldShowPreviewButton()) { // remove the preview button if the product doesnt have an model
      mPreviewButton.setVisibility(View.GONE);
    }else{
      mPreviewButton.setVisibility(View.VISIBLE);
    }



    // Adds one empty placeholder per incoming image, so exportAndAddToArray can later set each
    // slot by position.
    if(mType == 1) {
      if(getIntent().hasExtra("images")) {
        Log.d("images","!?!@?");
        ArrayList<String> images = getIntent().getStringArrayListExtra("images");
        Log.d("images",images.toString());
        mWorkspaceTopThumbsFragment.initThumbnailsWithList(images);
        for(String img: images) {
          mCroppedImages.add("");
        }
      }

    }


    // Phone photobooks outside pro orders start the counter at 1 of the number of images in the
    // "images" extra, which must be present.
    if(mCategoryNumber == 113 && !Utils.isTablet(this) && !mIsPhoneProOrder) {
      // init textview for photobook
      mCounterText = (TextView) findViewById(R.id.textView_counter);
      setCounterTextForPhotoBook(1, getIntent().getStringArrayListExtra("images").size());
    }

    ShowcaseConfig config = new ShowcaseConfig();
    config.setDelay(200); // delay between each showcase view

    // "imageWorkspace" is the id under which the library keeps this tour's shown state.
    MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this, "imageWorkspace");

    sequence.setConfig(config);

    // Phone tour steps: the arc menu, with its own text in category 110; the product spinner when
    // the category type allows one; the aspect-ratio spinner for prints; and the workspace as the
    // last step.
    if (!Utils.isTablet(this)) {
      ArcMenu arcMenu = (ArcMenu) findViewById(R.id.arc_menu);
      View dummyWS = findViewById(R.id.dummy_workspace);



      if(mCategoryNumber == 110) {
        sequence.addSequenceItem(arcMenu,getResources().getString(R.string.phone_simple_editor_workspace_prints_photosafe)
                ,getResources().getString(R.string.first_time_tour_next));
      }
      else {
        sequence.addSequenceItem(arcMenu,getResources().getString(R.string.phone_simple_editor_arcmenu)
                ,getResources().getString(R.string.first_time_tour_next));
      }




      Spinner selectProduct = (Spinner) findViewById(R.id.select_product);
      String categoryType = getIntent().getExtras().getString("categoryType");

      if (selectProduct != null && categoryType != null && mLeftWorkspaceFragment.shouldDisplayProductListSpinnerForCategory(categoryType))
        sequence.addSequenceItem(selectProduct,getResources()
                .getString(R.string.phone_simple_editor_product_selection),getResources().getString(R.string.first_time_tour_next));


      int productId = getIntent().getExtras().getInt("productId");
      Spinner selectAspectRatio = (Spinner) findViewById(R.id.select_image_aspect_ratio);
      // Only offered for prints with a positive productId whose stored product has both
      // aspect-ratio width and height at 0.
      if (selectAspectRatio != null && "prints".equalsIgnoreCase(categoryType) && productId > 0) {
        Product product = new BussinessClass(this).getProductById(productId);
        if (product != null && product.getAspectRatioWidth() == 0 && product.getAspectRatioHeight() == 0) {
          sequence.addSequenceItem(selectAspectRatio,getResources()
                  .getString(R.string.phone_simple_editor_aspect_ration),getResources().getString(R.string.first_time_tour_next));
        }
      }

      sequence.addSequenceItem(dummyWS,getResources()
              .getString(R.string.phone_simple_editor_workspace),getResources().getString(R.string.first_time_tour_end));
      sequence.start();
    } else {
      // Tablets in categories 113, 111 and 110 get no tour here. Other tablet categories step
      // through album selection, photo bar, bottom tools, workspace, the optional product spinner
      // and the next button.
      if(mCategoryNumber == 113 /* Photobook */ || mCategoryNumber == 111 ||
              mCategoryNumber == 110) {

      } else {
        Log.d("nr", "category: " + mCategoryNumber);
        Spinner selectProduct = (Spinner) findViewById(R.id.select_product);


        Button albumSelect = (Button) findViewById(R.id.workspace_button_album_select);
        View dummyWS = findViewById(R.id.dummy_workspace);
        View bottomTools = findViewById(R.id.bottom_tools_dummy);

        ImageButton readyBtn = (ImageButton) findViewById(R.id.workspace_button_next);
        View freeLayout = findViewById(R.id.image_select_dummy);



        sequence.setConfig(config);

        sequence.addSequenceItem(albumSelect, getResources()
                .getString(R.string.tablet_freelayout_album_selection), getResources().getString(R.string.first_time_tour_next));
        sequence.addSequenceItem(freeLayout, getResources()
                        .getString(R.string.tablet_freelayout_photo_bar), getResources().getString(R.string.first_time_tour_next));
        sequence.addSequenceItem(bottomTools,getResources()
                .getString(R.string.tablet_freelayout_bottom_tools),getResources().getString(R.string.first_time_tour_next));
        sequence.addSequenceItem(dummyWS,getResources()
                .getString(R.string.tablet_freelayout_workspace),getResources().getString(R.string.first_time_tour_next));
        String categoryType = getIntent().getExtras().getString("categoryType");
        if (categoryType != null) {
          if (mLeftWorkspaceFragment.shouldDisplayProductListSpinnerForCategory(categoryType)){
                  sequence.addSequenceItem(selectProduct,getResources()
                                  .getString(R.string.tablet_freelayout_product_selection),
                          getResources().getString(R.string.first_time_tour_next));
          }
        }

        // Card categories get a different closing text for the next button.
        if (categoryType != null && "cards".equalsIgnoreCase(categoryType)) {
          sequence.addSequenceItem(readyBtn,getResources()
                  .getString(R.string.tablet_postcard_bottom_right_arrow),getResources().getString(R.string.first_time_tour_end));
        } else {
          sequence.addSequenceItem(readyBtn,getResources()
                  .getString(R.string.tablet_freelayout_bottom_right_arrow),getResources().getString(R.string.first_time_tour_end));
        }

        sequence.start();
      }
    }
  }


  /**
   * Example: (2, 10) shows "2/10". mCounterText is only found in setUpViews for phone photobooks,
   * so it must have been found there first.
   */
  public void setCounterTextForPhotoBook(int current, int maxCount) {
    String msg = String.format("%d/%d",current, maxCount);
    mCounterText.setText(msg);
  }

  /**
   * Returns the options in the order addNewSubImage switches on: take a shot (0), SD card (1) and,
   * only when a DCIM folder exists on external storage, photo album (2).
   */
  private String[] getDialogOptions()
  {
    final ArrayList<String> options = new ArrayList<String>();
    options.add(getString(R.string.common_choice_takeashot));
    options.add(getString(R.string.common_choice_sdcard));
    File dcimDir = new File(Environment.getExternalStorageDirectory(), "DCIM");
    if (dcimDir.exists())
    {
      options.add(getString(R.string.common_choice_photoalbum));
    }
    final String[] choices = new String[options.size()];
    for (final String option : options)
    {
      final int index = options.indexOf(option);
      choices[index] = option;
    }

    return choices;
  }

  public void addNewSubImage()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getString(R.string.common_choice_title));
    builder.setItems(getDialogOptions(), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(final DialogInterface dialog, final int which)
      {
        switch (which)
        {
        // Captures with the left request code, so the photo goes to the left frame.
        case 0:
          takePictureIntent(LEFT_CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
          break;
        case 1:
            // Both picker choices need the permission check and mounted external storage;
            // otherwise nothing opens, or an error toast appears. The selection screen gets this
            // screen's extras plus "selectMode", "returnToWorkspace" and "subimage", and answers
            // with ADD_SUBIMAGE_REQUEST_CODE.
            CODE = 100;
            if (permissionHelper.checkCameraPermission()) {
              if (android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                Intent intent = new Intent(getApplicationContext(), SelectImageScreen.selectScreenForContext(ImageWorkspace.this));
                intent.putExtras(getIntent().getExtras());
                intent.putExtra("selectMode", "fromsd");
                intent.putExtra("returnToWorkspace", true);
                intent.putExtra("subimage", true);
                startActivityForResult(intent, ADD_SUBIMAGE_REQUEST_CODE);
              } else {
                Toast.makeText(getApplicationContext(), getString(R.string.common_choice_errormsg), Toast.LENGTH_SHORT).show();
              }
            }

          break;
        case 2:
            CODE = 101;
          if (permissionHelper.checkCameraPermission()){
            if (android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
              Intent intent = new Intent(getApplicationContext(), SelectImageScreen.selectScreenForContext(ImageWorkspace.this));
              intent.putExtras(getIntent().getExtras());
              intent.putExtra("selectMode", "gallery");
              intent.putExtra("returnToWorkspace", true);
              intent.putExtra("subimage", true);
              startActivityForResult(intent, ADD_SUBIMAGE_REQUEST_CODE);
            } else {
              Toast.makeText(getApplicationContext(), getString(R.string.common_choice_errormsg), Toast.LENGTH_SHORT).show();
            }
          }
          break;
        default:
          break;
        }
      }
    });
    builder.create().show();
  }

  private boolean shouldShowPreviewButton()
  {
    // True only on tablets whose product from the "productId" extra has a preview model, or whose
    // category is 113.
    if (getBusinessClass() != null) {
      BussinessClass bsClass = this.getBusinessClass();
      final int productId = getIntent().getExtras().getInt("productId");
      final Product product = bsClass.getProductById(productId);
      if (product != null) {
        if (Utils.isTablet(this) && (product.getPreviewModel() != null || mCategoryNumber == 113))
        {
          return true;
        }
      } else {
        // A productId with no stored product finishes the activity, and the method still returns
        // false.
        this.finish();
      }
    }
    return false;
  }

  private boolean shouldShowTopThumbs() {
    // A stored product must exist for the "productId" extra, since its display category is read
    // without a null check. True only for tablets showing prints.
    int categoryId = getIntent().getExtras().getInt("productId");
    BussinessClass bsClass = this.getBusinessClass();
    String categoryStr = bsClass.getProductById(categoryId).getDisplayCategory();
    return Utils.isTablet(this) && categoryStr.equals("prints");
  }

  public boolean shouldShowRoomPreview() {
    // Works on a clone of the product chosen in the spinner, or of the one passed in extras. True
    // only on tablets, with a non-empty current image in the left fragment and a non-zero height
    // in cm.
    int currentProdId = getProductIDFromSpinner();
    Product product = new Product();
    product.clone(mBusinessClass.getProductById(currentProdId));

    // there is a image on the drawing panel
    if (mLeftWorkspaceFragment.getCurrentImagePath() != null &&
            !mLeftWorkspaceFragment.getCurrentImagePath().isEmpty() &&
              // tablet and the product has the realsize properties
            Utils.isTablet(this) && product.getHeightCm() != 0) {
        return true;
    }

    return false;
  }

  public void startRoomPreview() {
    // Does nothing when the left frame has no background to export.
    if (CoreWorkspaceFragment
            .workspaceHasBackgroundImage(mLeftWorkspaceFragment.getmWorkspaceFrame())) {
      new PrepareRoomPreviewTask(this).execute("");
    }
  }

/**
 * The last action code set before a permission check: a capture request code, or 100, 101 or 102
 * from the picker and album dialogs.
 */
private int CODE;

  /**
   * Once the permission check passes, asks the camera app through EXTRA_OUTPUT to write its photo
   * to mTakenImageUri; onActivityResult later reads the photo from that same URI. Without
   * permission, nothing is launched.
   */
  protected void takePictureIntent(int requestCode) {
    CODE = requestCode;
    if(permissionHelper.checkCameraPermission()) {
      ContentValues values = new ContentValues();
      values.put(MediaStore.Images.Media.TITLE, FileUtils.getPhotoFilename());
      values.put(MediaStore.Images.Media.DESCRIPTION, getString(R.string.image_captured_by_camera));
      mTakenImageUri = Uri.parse("file:////sdcard/ACME Photo Orders//"
              + FileUtils.getPhotoFilename());
      Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      intent.putExtra(MediaStore.EXTRA_OUTPUT, mTakenImageUri);
      intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
      startActivityForResult(intent, requestCode);
    }
  }

  /**
   * Rotates the workspace frame. With a DrawingPanel present, it renders once at zero offsets to
   * measure the new panel, moves the old offset to the same relative position and renders again.
   * With an empty frame it only toggles the frame between 0 and 90 degrees.
   */
  public void rotateWorkspace(CoreWorkspaceFragment cwf, FrameLayout frameLayout, int degrees)
  {
    DrawingPanel drawingPanel = (DrawingPanel) frameLayout.getChildAt(0);
    String imgPath = null;
    if (drawingPanel != null)
    {
        imgPath = drawingPanel.getImageSource();
      int principalPointX = drawingPanel.getHorizontalOffset();
      int principalPointY = drawingPanel.getVerticalOffset();
      int previousBitmapWidth = drawingPanel.getmMinOffsetX();
      int previousBitmapHeight = drawingPanel.getmMinOffsetY();
      int rotationDegreesForBitmap = drawingPanel.getImageRotation();
      // The bitmap turns by another 90 degrees, wrapping at 360 so that 270 becomes 0, unless an
      // explicit angle was given.
      rotationDegreesForBitmap = (rotationDegreesForBitmap + 90) % 360;

      if (degrees != -1)
        rotationDegreesForBitmap = degrees % 360;


      int rotationDegreesForWorkspace = cwf.getWorkspaceRotationDegree();
      // Example: a workspace at 270 with degrees -1 becomes (270 + 90) % 360 = 0; degrees 450
      // becomes 90.
      rotationDegreesForWorkspace = ((degrees != -1) ? degrees % 360 : (rotationDegreesForWorkspace + 90) % 360);
      cwf.setWorkspaceRotationDegree(rotationDegreesForWorkspace);


      cwf.setFrameSize(imgPath);
        // This first render uses zero offsets only so that the new panel's extents can be read
        // back below.
        cwf.createBackgroundImageForWorkspace(imgPath, frameLayout, 0, 0, rotationDegreesForBitmap);
      // The old offset is expressed as a percentage of the absolute value of the smaller minimum
      // offset. Example: minimum offsets -300 and -400 give 400, and offsets -100 and 0 give 100,
      // so 25 percent. If the new panel's minimum offsets are -200 and -600, the new point is 25 *
      // 600 / 100 = 150.
      float previousPricipalPointX = Math.abs(Math.min(previousBitmapWidth, previousBitmapHeight));
      float principalPointXPercentage = (Math.abs(Math.min(
          principalPointX,
          principalPointY)) * 100.0F / previousPricipalPointX);
      DrawingPanel updatedDp = (DrawingPanel) frameLayout.getChildAt(0);
      float newDrawingPanelWidth = Math.abs(Math.min(updatedDp.getmMinOffsetX(),
              updatedDp.getmMinOffsetY()));
      float newPrincipalPointX =
          (principalPointXPercentage * newDrawingPanelWidth) / 100;
      int newOffsetX = 0;
      int newOffsetY = 0;
      int howImageWillBeMoved = updatedDp.getHowImageWillBeMoved();
      // no offset is applied when the image can't be moved
      if (howImageWillBeMoved != NLImageView.IMAGE_WILL_NOT_BE_MOVED)
      {
        // Continuing the example, a horizontally movable image gives newOffsetX = floor(150 - 600)
        // = -450, and a vertically movable one gives newOffsetY = -150. At 90 and 270 degrees only
        // a vertical move sets Y; at other angles only a horizontal move sets X.
        switch (rotationDegreesForWorkspace)
        {
        case 90:
        case 270:
          if (howImageWillBeMoved != NLImageView.IMAGE_WILL_BE_MOVED_VERTICALLY)
          {
            newOffsetX = (int) Math.floor(newPrincipalPointX - newDrawingPanelWidth);
          }
          else
          {
            newOffsetY = (int) Math.floor(0 - (newPrincipalPointX));
          }
          break;
        default:
          if (howImageWillBeMoved == NLImageView.IMAGE_WILL_BE_MOVED_HORIZONTALLY)
          {
            newOffsetX = (int) Math.floor(newPrincipalPointX - newDrawingPanelWidth);
          }
          else
          {
            newOffsetY = (int) Math.floor(0 - (newPrincipalPointX));
          }
          break;
        }
      }
      cwf.createBackgroundImageForWorkspace(imgPath, frameLayout, newOffsetX, newOffsetY,
              rotationDegreesForBitmap);
    }
    else
    {
      // Empty frame: the rotation wraps at 180, so it alternates between 0 and 90. An explicit
      // angle is reduced the same way, so 270 becomes 90.
      int rotationDegreesForWorkspace= cwf.getWorkspaceRotationDegree();
      rotationDegreesForWorkspace = ((degrees != -1) ? degrees % 180 : (rotationDegreesForWorkspace + 90) % 180);
      cwf.setWorkspaceRotationDegree(rotationDegreesForWorkspace);
      cwf.setFrameSize(null);
      cwf.createBackgroundImageForWorkspace(null, frameLayout);
    }
    // Runs for both branches; imgPath is null when the frame had no panel.
    cwf.refreshCropQualityIndex(imgPath, frameLayout);
  }

  protected void rotateBackgroundImage(CoreWorkspaceFragment cwf, FrameLayout frameLayout)
  {
    // Turns only the bitmap, leaving the workspace angle alone, and recentres the image along the
    // axis it can move on. Like rotateWorkspace, it renders once at zero offsets to measure, then
    // again with the computed offset.
    DrawingPanel drawingPanel = (DrawingPanel) frameLayout.getChildAt(0);
      if (drawingPanel != null)
      {
        String imgPath = drawingPanel.getImageSource();
        int rotationDegreesForBitmap = drawingPanel.getImageRotation();
        // Example: 270 wraps to 0, and 90 becomes 180.
        rotationDegreesForBitmap = (rotationDegreesForBitmap + 90) % 360;
        cwf.createBackgroundImageForWorkspace(imgPath, frameLayout, 0, 0, rotationDegreesForBitmap);
        DrawingPanel updatedDp = (DrawingPanel) frameLayout.getChildAt(0);
        int newOffsetX = 0;
        int newOffsetY = 0;
        int updatedBitmapWith = updatedDp.getmMinOffsetX();
        int updatedBitmapHeight = updatedDp.getmMinOffsetY();
        int howImageWillBeMoved = updatedDp.getHowImageWillBeMoved();
        // no offset is applied when the image can't be moved
        if (howImageWillBeMoved != NLImageView.IMAGE_WILL_NOT_BE_MOVED)
        {
          switch (rotationDegreesForBitmap)
          {
          case 90:
          case 270:
            if (howImageWillBeMoved != NLImageView.IMAGE_WILL_BE_MOVED_VERTICALLY)
            {
              // Integer division truncates before floor is applied, so a minimum offset of -301
              // gives -150.
              newOffsetX = (int) Math.floor(updatedBitmapWith / 2);
            }
            else
            {
              newOffsetY = (int) Math.floor(updatedBitmapHeight / 2);
            }
            break;
          default:
            if (howImageWillBeMoved == NLImageView.IMAGE_WILL_BE_MOVED_HORIZONTALLY)
            {
              newOffsetX = (int) Math.floor(updatedBitmapWith / 2);
            }
            else
            {
              newOffsetY = (int) Math.floor(updatedBitmapHeight / 2);
            }
            break;
          }
        }
        // The side flag follows the frame id: only frame_layout counts as the left side.
        cwf.setIsLeftSide(frameLayout.getId() == R.id.frame_layout);
        cwf.setFrameSize(imgPath);
        cwf.createBackgroundImageForWorkspace(imgPath, frameLayout, newOffsetX, newOffsetY, rotationDegreesForBitmap);
      }
  }

  public void rotateWorkspaceToDegree(CoreWorkspaceFragment cwf, FrameLayout frameLayout,
      String imgPath, int rotationDegreesForWorkspace)
  {
    // Overload that renders with zero offsets.
    rotateWorkspaceToDegree(cwf, frameLayout, imgPath, rotationDegreesForWorkspace, 0, 0);
  }

  public void rotateWorkspaceToDegree(CoreWorkspaceFragment cwf, FrameLayout frameLayout,
          String imgPath, int rotationDegreesForWorkspace, int newOffsetX, int newOffsetY)
  {
    // Sets the workspace angle, resizes the frame for imgPath and renders without an explicit
    // bitmap rotation.
    cwf.setWorkspaceRotationDegree(rotationDegreesForWorkspace);
    cwf.setFrameSize(imgPath);
    cwf.createBackgroundImageForWorkspace(imgPath, frameLayout, newOffsetX, newOffsetY);
  }

  public void rotateWorkspaceToDegreeForPrints(CoreWorkspaceFragment cwf, FrameLayout frameLayout,
      String imgPath, int rotationDegreesForWorkspace, int rotationDegreesForImage, int newOffsetX, int newOffsetY)
  {
    // Same as rotateWorkspaceToDegree, but also passes a separate rotation for the image itself.
    cwf.setWorkspaceRotationDegree(rotationDegreesForWorkspace);
    cwf.setFrameSize(imgPath);
    cwf.createBackgroundImageForWorkspace(imgPath, frameLayout, newOffsetX, newOffsetY, rotationDegreesForImage);
  }

  public void setBackground(CoreWorkspaceFragment cwf, String lastPathForBackgroundImage,
      FrameLayout frameLayout)
  {
    // The fragment stores the path without the image-loader prefix as its current image, while
    // sizing and rendering use the prefixed path.
    cwf.setFrameSize(lastPathForBackgroundImage);
    cwf.updateCurrentImagePath(FileUtils.removeImageLoaderPrefix(lastPathForBackgroundImage));
    cwf.createBackgroundImageForWorkspace(lastPathForBackgroundImage, frameLayout);
  }

  private void returnToPhotobookOverview() {
    // Used when this screen was opened from the overview with "pageOverviewMode" true: it hands
    // the extras back as the result and finishes.
    Log.d("pageoverview", "returning!! ");

    Intent intent = new Intent();
    intent.putExtra("categoriesNum", mLeftWorkspaceFragment.getCategoryNumber());
    // putExtras copies the incoming bundle after categoriesNum was put, so an incoming
    // "categoriesNum" overwrites the fragment's value.
    intent.putExtras(getIntent().getExtras());
    setResult(RESULT_OK, intent);
    finish();
  }

  private void goToPhotoBookOverview() {
    // Starts a new overview screen with the same extras; this activity is not finished.
    Intent goToPageOverviewScreen = new Intent(this, PageOverViewScreenPhone.class);
    goToPageOverviewScreen.putExtra("categoriesNum", mLeftWorkspaceFragment.getCategoryNumber());
    goToPageOverviewScreen.putExtras(getIntent().getExtras());
    startActivity(goToPageOverviewScreen);

  }

  private void returnToCalendarOverview() {
    Log.d("pageoverview", "returning!! ");

    Intent intent = new Intent();
    intent.putExtra("categoriesNum", mLeftWorkspaceFragment.getCategoryNumber());
    intent.putExtras(getIntent().getExtras());
    setResult(RESULT_OK, intent);
    finish();
  }

  private void goToCalendarOverview() {
    Intent goToPageOverviewScreen = new Intent(this, CalendarOverviewScreenPhone.class);
    goToPageOverviewScreen.putExtra("categoriesNum", mLeftWorkspaceFragment.getCategoryNumber());
    goToPageOverviewScreen.putExtras(getIntent().getExtras());
    startActivity(goToPageOverviewScreen);

  }

  private void goToPostcard() {
    // Only the category number is passed to the postcard screen.
    Intent goToPostcardScreen = new Intent(this, PostcardScreen.class);
    goToPostcardScreen.putExtra("categoriesNum", mLeftWorkspaceFragment.getCategoryNumber());
    startActivity(goToPostcardScreen);
  }

  protected void goToBasketScreen()
  {
    Intent goToBasketScreen;
    if (Utils.isTablet(this)) {
      goToBasketScreen = new Intent(this, BasketScreenTablet.class);
    } else {
      goToBasketScreen = new Intent(this, BasketScreenPhone.class);
    }
    goToBasketScreen.putExtra("categoriesNum", mLeftWorkspaceFragment.getCategoryNumber());
    startActivity(goToBasketScreen);
    // Only phone category 110 finishes this screen after opening the basket.
    if (!Utils.isTablet(this) && mCategoryNumber == 110) {
      finish();
    }


  }

  public int getTitleFontSize()
  {
    return splitTitleSize(Constants.textSizeitems[mTextSizePosition]);
  }

  protected int splitTitleSize(final String title)
  {
    // Drops the last two characters and parses the rest, so an entry such as "14sp" gives 14. A
    // parse failure, or a string shorter than two characters, keeps the default 8.
    int returnedInt = 8;
    try
    {
      returnedInt = Integer.parseInt(title.substring(0, title.length() - 2));
    }
    catch (Exception e)
    {
    }
    return returnedInt;
  }

  public String exportImage(FrameLayout frameLayout, boolean isPhotobook)
  {
    // Renders the frame into an image file and returns its path. It returns "" for a frame without
    // a background and "-1" when rendering throws. With isPhotobook true it stops after rendering;
    // otherwise it also records the file on the current product. The preview and crop tasks call
    // it from doInBackground.
    Log.d("ImageWorkspace", "ExportImage");
    if (!CoreWorkspaceFragment.workspaceHasBackgroundImage(frameLayout))
    {
      return "";
    }

    // ****************************************************
    // BEGIN EXPORT FILE
    // ****************************************************
    DrawingPanel drawingPanel = (DrawingPanel) frameLayout.getChildAt(0);
    // Every child after the panel, except overlay arrows and quality indicators, is cast to
    // SubImageView, so no other view type may sit in the frame.
    ArrayList<SubImageView> subImages = new ArrayList<SubImageView>();
    int childCount = frameLayout.getChildCount();
    if (childCount > 1)
    {
      for (int idx = 1; idx < childCount; idx++)
      {
        if (!(NLUtils.isOverlayArrow(frameLayout.getChildAt(idx)))
            && !(NLUtils.isQualityIndicator(frameLayout.getChildAt(idx))))
        {
          subImages.add((SubImageView) frameLayout.getChildAt(idx));
        }
      }
    }
    TextView bookTitle = null;
    // The title view is only passed on tablets in category 113 while page pair 0 is selected.
    if(Utils.isTablet(this) && getCategoryNumber() == 113) {
      if(WorkspaceTopThumbsFragment.getSelectedPagePair() == 0){
        bookTitle = (TextView)findViewById(R.id.photobook_title_textview);
      }
    }

    String path = null;

    // Crop image
    try {
      // OutOfMemoryError is caught separately because it is an Error, not an Exception.
      path = NLUtils.exportImage(this, drawingPanel, subImages, getCorrectProduct(), bookTitle, false);
    } catch (Exception e) {
      e.printStackTrace();
      return "-1";
    } catch (OutOfMemoryError e) {
      e.printStackTrace();
      return "-1";
    }

    if (path == "-1")
      return "-1";

    // Photobook-style callers only need the file, so the product is left untouched.
    if(isPhotobook) {
      return path;
    }

    // store cropped image data into product
    Product newProduct = getCorrectProduct();
    Log.e("imgs", "aici!");

    // Finds the first image slot with no file path. Example: paths [a, empty, c] give slot 1,
    // which is replaced; [a, b] gives 2, equal to the size, so the image is appended. Other
    // categories start from an empty list and append.
    int thumbnailTagPosition = 0;
    ArrayList<EcceImage> images = new ArrayList<>();
    // cropped image is for photobook with product objekt
    if (getCategoryNumber() == 113 || getCategoryNumber() == 111) {
      images = newProduct.getImages();
      for (; thumbnailTagPosition < images.size(); thumbnailTagPosition++) {
        if (images.get(thumbnailTagPosition).getFilepath() == null
                || images.get(thumbnailTagPosition).getFilepath().isEmpty()) {
          break;
        }
      }
    }

    // save new product data into business object
    Log.w("imgs", "first emtpy @ " + thumbnailTagPosition);
    EcceImage newImage = new EcceImage();
    newImage.setFilepath(path);
    newImage.setFilename(FileUtils.getFileName(path));

    if (thumbnailTagPosition >= images.size()) {
      images.add(newImage);
    } else {
      images.set(thumbnailTagPosition, newImage);
    }

    // On phones, filling slot realPages - 2 marks the cover page; with 24 real pages that is slot
    // 22.
    if(thumbnailTagPosition == newProduct.getRealPages() - 2 && !Utils.isTablet(this)) {
      CoreWorkspaceFragment.setCoverPage(true);
    }
    newProduct.setImages(images);
    // Only categories other than 113 and 111 add and persist a product here; those two only update
    // the current product's image list.
    if (mCategoryNumber != 113 && mCategoryNumber != 111) {
      if(mVariantMap != null) {
        newProduct.setGlobalVariants(mVariantMap);
      }

      mBusinessClass.addNewProduct();
      mBusinessClass.writeFile(getApplicationContext());

        // Marks the added product for removal by getCorrectProduct if the spinner product changes,
        // except in categories 110 and 10.
        if (!(mCategoryNumber == 110 || mCategoryNumber == 10)) {
          mShouldRemoveLastProduct = true;
        }
    }
    return path;

  }

  private int getPhotobookPagePair() {
    return WorkspaceTopThumbsFragment.getSelectedPagePair();
  }



  public String exportAndAddToArray(int position, final FrameLayout frameLayout)
  {

    // Exports without touching the product and stores the file at position, which must already
    // exist in mCroppedImages because set is used. A failure returns "-1" and leaves the slot
    // unchanged; an empty frame stores "", which addProductsToBasket skips.
    String path = "";
    try {
      path = exportImage(frameLayout, true);
    } catch (Exception ex){
      return "-1";
    } catch (OutOfMemoryError ex){
      return "-1";
    }
    if (path.equals("-1"))
      return "-1";

    mCroppedImages.set(position, path);
    return path;
  }

  /**
   * Checks if a frame layout has more than one view, meaning that sub-images were added
   * 
   * @param frameLayout
   * @return
   */
  public static boolean hasSubImages(FrameLayout frameLayout)
  {
    // Overlay arrows and quality indicators count as children too.
    return (frameLayout.getChildCount() > 1) ? true : false;
  }

  /**
   * Checks if an Image View has effects
   * 
   * @param imageView
   */
  public static boolean hasEffects(NLImageView imageView, CoreWorkspaceFragment cwf,
      String bgImage)
  {
    // isAssignableFrom is true when the view's class is DrawingPanel or a supertype of it, so a
    // subclass of DrawingPanel goes to the SubImageView branch.
    if (imageView.getClass().isAssignableFrom(DrawingPanel.class))
    {
      String originalImagePath = null;
      // Any value other than "bg-left" reads the right-side original.
      if (bgImage.equals("bg-left"))
      {
        originalImagePath = cwf.getOriginalImagePathLeft();
      }
      else
      {
        originalImagePath = cwf.getOriginalImagePathRight();
      }
      DrawingPanel dp = ((DrawingPanel) imageView);
      // The panel shows the original either as itself or as its shadow copy.
      if (dp != null && originalImagePath != null && !originalImagePath.isEmpty()
          && !originalImagePath.equals(dp.getImageSource())
          && !FileUtils.getFileUrl(FileUtils.shadowCopyPath(originalImagePath)).equals(dp.getImageSource()))
      {
        return true;
      }
    }
    else
    {
      // Sub-images keep their own flag, which aviaryHDProcess sets and removeEffects clears.
      return ((SubImageView) imageView).hasEffects();
    }
    return false;
  }

  private boolean areProductsEqualByName(Product spinnerProduct, Product selectedProduct)
  {
    return mLeftWorkspaceFragment.areProductsEqualByName(spinnerProduct, selectedProduct);
  }

  private Product getCorrectProduct()
  {
    // Returns ApplicationMgr's current product after bringing it in line with the spinner.
    Product selectedProduct = ApplicationMgr.getInstance().getCurrentProduct();
    Product spinnerProduct = getProductFromSpinner();
    // When the spinner shows a product with a different name, the previously added product is
    // removed if mShouldRemoveLastProduct is set. A clone of the stored product with the spinner's
    // id then becomes the current product.
    if (spinnerProduct != null && !areProductsEqualByName(spinnerProduct, selectedProduct))
    {
      if (mShouldRemoveLastProduct) {
        mBusinessClass.removeLastProduct();
      }


      Product clone = new Product();
      clone.clone(mBusinessClass.getProductById(spinnerProduct.getProductId()));
      ApplicationMgr.getInstance().setCurrentProduct(clone);
      Log.i("product", "cloning product from spinner");
    }
    // Category 110 replaces the current product with a new clone of the stored product with the
    // same id on every call.
    if (mCategoryNumber == 110) {
      Product product = ApplicationMgr.getInstance().getCurrentProduct();
      Product clone = new Product();
      clone.clone(mBusinessClass.getProductById(product.getProductId()));
      ApplicationMgr.getInstance().setCurrentProduct(clone);
    }

    return ApplicationMgr.getInstance().getCurrentProduct();
  }

  private Product getProductFromSpinner()
  {
    // Returns null when the left fragment has no product spinner.
    if (mLeftWorkspaceFragment.hasProductListSpinner())
    {
      return mLeftWorkspaceFragment.getSelectedProduct();
    }
    else
    {
      return null;
    }
  }

  private int getProductIDFromSpinner() {

    // Falls back to the "productId" extra, which is 0 when missing.
    int oldProdId = getIntent().getExtras().getInt("productId");
    int productID = mLeftWorkspaceFragment.hasProductListSpinner() ? mLeftWorkspaceFragment.getSelectedProduct().getProductId() : oldProdId;

    return productID;
  }

  public void loadNextImage(Activity fromPage, int currentPz)
  {
    // Advances the left workspace to image currentPz + 1. When no image is left, it leaves for the
    // screen that follows this category.
    FrameLayout leftFrameLayout = mLeftWorkspaceFragment.getmWorkspaceFrame();
    int nextPz = currentPz + 1;
    int imageCount = mLeftWorkspaceFragment.getImageCount();
    // Example: currentPz 3 with 5 images loads index 4; currentPz 4 gives 5, which is not below 5,
    // so navigation runs.
    if (nextPz < imageCount)
    {
        clearWorkspace(leftFrameLayout);
      mEffectsCount = 0;
      // Once a following image is shown, back presses are ignored and the back button is hidden.
      mShouldGoBack = false;
      mWorkspaceBottomControlsFragment.hideBackButton();
        mLeftWorkspaceFragment.setImageIndex(nextPz);
      String nextImagePath = mLeftWorkspaceFragment.getImagePathAt(nextPz);


        if (mCategoryNumber == 113/* Photobook */)
        {
        setCounterTextForPhotoBook(nextPz + 1, imageCount);
      }
      mLeftWorkspaceFragment.setFrameSize(nextImagePath);
      // Any exception from removing the first child, such as on a frame already emptied by
      // clearWorkspace, is printed and ignored.
      try {
        leftFrameLayout.removeViewAt(0);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      // Reset the original image path before loading the next image
      mLeftWorkspaceFragment.setOriginalImagePathLeft(null);
      mLeftWorkspaceFragment.createBackgroundImageForWorkspace(nextImagePath, leftFrameLayout);


      // mSelectedProduct must have been set through setSelectedProduct, since its display category
      // is read without a check.
      if(!Utils.isTablet(fromPage) && Constants.CATEGORIES_PHOTOBOOKS.contains(mSelectedProduct.getDisplayCategory())) {
        setQueueNumbering(nextPz,imageCount);
      }
      updateRemoveEffectsButtonState();
    } else
    {

      // Categories not listed go to the basket, and 110 goes there only on phones. 113 and 111
      // return to or open their overview depending on "pageOverviewMode", and 199 opens the
      // postcard screen.
      switch (mLeftWorkspaceFragment.getCategoryNumber())
      {
      default:
        goToBasketScreen();
        break;
      case 110 :
        if (!Utils.isTablet(fromPage)) {
          goToBasketScreen();
        }
        break;
      case 113 :
        if (getIntent().getExtras().containsKey("pageOverviewMode") && getIntent().getExtras().getBoolean("pageOverviewMode")) {
          returnToPhotobookOverview();
        } else {
          goToPhotoBookOverview();
        }
        break;
        case 111 :
        if (getIntent().getExtras().containsKey("pageOverviewMode") && getIntent().getExtras().getBoolean("pageOverviewMode")) {
          returnToCalendarOverview();
        } else {
          goToCalendarOverview();
        }
        break;
      case 199 :
        goToPostcard();
        break;
      }
    }
  }

  private void setQueueNumbering(int position, int count){
    // Example: position 0 of 5 shows "1/5". Layouts without the view skip it.
    TextView queueTextView = (TextView)findViewById(R.id.queue_page_numbers);
    if (queueTextView != null) {
      queueTextView.setText(String.format("%d/%d",position + 1, count));
    }
  }


    public void clearWorkspace(final FrameLayout frameLayout)
    {
      // Empties one frame and keeps the effect count in step: each edited background or sub-image
      // in it lowers mEffectsCount before the views are removed.
      Log.w("DBG20", "clearworkspace ???");

      // Any frame other than frame_layout is treated as the right side.
      final String whichBG = frameLayout.getId() == R.id.frame_layout ? "bg-left"
            : "bg-right";
        final CoreWorkspaceFragment cwf = whichBG.equals("bg-left") ? mLeftWorkspaceFragment
                : mRightWorkspaceFragment;
        int childCount = frameLayout.getChildCount();
    if (childCount > 0)
    {
      // Child 0 is cast to DrawingPanel, so a non-empty frame must start with the panel.
      if (hasEffects((DrawingPanel) frameLayout.getChildAt(0), cwf, whichBG))
      {
        mEffectsCount--;
      }
      if (childCount > 1)
      {
        for (int idx = 1; idx < childCount; idx++)
        {
          if (!(NLUtils.isOverlayArrow(frameLayout.getChildAt(idx))) && !(NLUtils.isQualityIndicator(frameLayout.getChildAt(idx))))
          {
            if (hasEffects((SubImageView) frameLayout.getChildAt(idx), null,
                "sub"))
            {
              mEffectsCount--;
            }
          }
        }
      }
    }
    updateRemoveEffectsButtonState();
    Utils.removeAllViews(frameLayout);
    Utils.setWorkspaceBorders(this, null, frameLayout);
        // workspace_add_frames is dereferenced directly and must exist in the layout; the room
        // preview button is optional.
        findViewById(R.id.workspace_add_frames).setVisibility(View.GONE);
        cwf.setFrameSize();

        final ImageButton previewBtn = (ImageButton) findViewById(R.id.workspace_preview_room);
        if (previewBtn != null) {
            previewBtn.setVisibility(View.GONE);
        } else {
            Log.e("roompreview", "btn is null");
        }
    }

  public void setSelectedProduct(Product selectedProduct)
  {
    mSelectedProduct = selectedProduct;
  }

  public Product getSelectedProduct()
  {
    return mSelectedProduct;
  }

  public int getWaitForImageSelection()
  {
    return mWaitForImageSelection;
  }

  public void setWaitForImageSelection(final int waitForImageSelection)
  {
    // Stores the mode and shows or removes the bottom overlay. Values outside the listed constants
    // are stored without any UI change.
    mWaitForImageSelection = waitForImageSelection;
    switch (mWaitForImageSelection)
    {
    case WAIT_FOR_IMAGE_SELECTION_HIDE_UI:
      hideWaitForSelectionUI();
      break;
    case WAIT_FOR_IMAGE_SELECTION_ADD_EFFECTS:
      String stringAdd =
              getResources().getString(R.string.editor_aviary_bottom_bar_msg_add);
      showWaitForSelectionUI(stringAdd);
      break;
    case WAIT_FOR_IMAGE_SELECTION_REMOVE_EFFECTS:
      String stringRemove =
              getResources().getString(R.string.editor_aviary_bottom_bar_msg_remove);
      showWaitForSelectionUI(stringRemove);
      break;
    case WAIT_FOR_IMAGE_SELECTION_ADD_FRAME:
      final String stringFrame = getResources().getString(R.string.editor_aviary_bottom_bar_msg_add_frame);
      showWaitForSelectionUI(stringFrame);
      break;
    case WAIT_FOR_IMAGE_SELECTION_DELETE_ELEMENT_LEFT:
      final String stringDelete =
          getResources().getString(R.string.photobook_editor_delete_element_message);
      showWaitForSelectionUI(stringDelete);
      break;
    case WAIT_FOR_IMAGE_SELECTION_DELETE_ELEMENT_RIGHT:
      final String stringDeleteRight =
              getResources().getString(R.string.photobook_editor_delete_element_message);
      showWaitForSelectionUI(stringDeleteRight);
      break;
    default:
      break;
    }
  }

  public boolean dispatchTouchEvent(MotionEvent event)
  {
    return super.dispatchTouchEvent(event);
  }

  protected void hideQualityBar()
  {
    // Expects the first child of quality_bar to be the QualityIndicator; it is hidden, not
    // removed.
    LinearLayout quealityBarApiLayout = (LinearLayout) findViewById(R.id.quality_bar);
    QualityIndicator qi = (QualityIndicator) quealityBarApiLayout.getChildAt(0);
    qi.setVisibility(View.INVISIBLE);
  }

  protected void hideRightQualityBar()
  {
    LinearLayout quealityBarApiLayout = (LinearLayout) findViewById(R.id.quality_bar_right);
    QualityIndicator qi = (QualityIndicator) quealityBarApiLayout.getChildAt(0);
    qi.setVisibility(View.INVISIBLE);
  }

  private void showWaitForSelectionUI(String message)
  {
    // Adds a full-screen container to the content frame. Its bottom band is as tall as the bottom
    // controls plus the thumbnail list and holds the message and a cancel button. Each call
    // creates a new container, and overlayContainer points to the newest one.
    int waitControlsHeight = (int) getResources().getDimension(R.dimen.bottom_controls_height) + (int) getResources().getDimension(R.dimen.horizontal_list_height);
    overlayContainer = new RelativeLayout(getBaseContext());
    RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    overlayParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    overlayParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    overlayContainer.setLayoutParams(overlayParams);
    RelativeLayout.LayoutParams parentParams = new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        waitControlsHeight);
    parentParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    parentParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    RelativeLayout parentHolder = new RelativeLayout(getBaseContext());
    parentHolder.setLayoutParams(parentParams);
    parentHolder.setAlpha(1);
    RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    ImageView child = new ImageView(getBaseContext());
    // ARGB color with alpha CC, about 80 percent opaque.
    child.setBackgroundColor(Color.parseColor("#CC001e4c"));
    child.setLayoutParams(imageParams);
    parentHolder.setLayoutParams(parentParams);
    parentHolder.addView(child);
    // TextView
    TextView mainTextView = new TextView(getBaseContext());
    RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    labelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    labelParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    mainTextView.setPadding(0, 10, 0, 10);
    mainTextView.setLayoutParams(labelParams);
    mainTextView.setText(message);
    mainTextView.setTextColor(getResources().getColor(R.color.white));
    parentHolder.addView(mainTextView);
    // Cancel Button
    Button cancelButton = new Button(getBaseContext());
    cancelButton.setTextColor(getResources().getColor(R.color.black));
    RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    buttonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    cancelButton.setText(getResources().getString(R.string.common_button_cancel));
    cancelButton.setBackgroundDrawable(getResources().getDrawable(
        android.R.drawable.btn_default));
    cancelButton.setLayoutParams(buttonParams);
    parentHolder.addView(cancelButton);
    // The container has not been laid out yet, so getHeight() returns 0 here.
    parentHolder.setY(overlayContainer.getHeight());
    FrameLayout fl = (FrameLayout) findViewById(android.R.id.content);
    fl.addView(overlayContainer);
    overlayContainer.addView(parentHolder);
    // Consumes every touch on the band so it does not reach views beneath it; the rest of the
    // full-screen container has no listener.
    parentHolder.setOnTouchListener(new OnTouchListener()
    {
      @Override
      public boolean onTouch(View v, MotionEvent event)
      {
        return true;
      }
    });
    AlphaAnimation animTest = new AlphaAnimation(0.f, 1.f);
    animTest.setDuration(500);
    parentHolder.startAnimation(animTest);
    parentHolder.setFocusable(true);
    parentHolder.setFocusableInTouchMode(true);
    // Cancel leaves the waiting mode through setWaitForImageSelection, which fades the overlay
    // out.
    cancelButton.setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        setWaitForImageSelection(WAIT_FOR_IMAGE_SELECTION_HIDE_UI);
      }
    });
  }

  private void hideWaitForSelectionUI()
  {
    // Fades the current overlayContainer out over 500 ms and detaches it from the content frame
    // when the animation ends.
    AlphaAnimation animTest = new AlphaAnimation(1.f, 0.f);
    animTest.setDuration(500);
    animTest.setAnimationListener(new Animation.AnimationListener()
    {
      @Override
      public void onAnimationStart(Animation animation)
      {
      }
      @Override
      public void onAnimationRepeat(Animation animation)
      {
      }
      @Override
      public void onAnimationEnd(Animation animation)
      {
        FrameLayout fl = (FrameLayout) findViewById(android.R.id.content);
        fl.removeView(overlayContainer);
      }
    });
    overlayContainer.startAnimation(animTest);

  }

  @Override
  public void onBackPressed()
  {
      // While mShouldGoBack is true, both static removal flags are cleared before the normal back;
      // otherwise the press is ignored.
      if (mShouldGoBack) {
    mShouldRemoveLastProduct = false;
    shouldRemoveLastItems = false;
          super.onBackPressed();
      } else {

      }
  }

  public void deleteSavedWorkspace()
  {
        CoreWorkspaceFragment.deleteSavedWorkspace();
  }

  public void setShouldGoBack(boolean shouldGoBack)
  {
    this.mShouldGoBack = shouldGoBack;
  }

  /**
   * Handles the back key
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // The menu key is not consumed and reaches super.onKeyDown; the back key is consumed here.
    switch (keyCode)
    {
    case KeyEvent.KEYCODE_MENU:
      break;
    case KeyEvent.KEYCODE_BACK:
        // Tablet photobooks ask before discarding work. In every other case the saved workspace is
        // deleted before onBackPressed, whose own mShouldGoBack check may still ignore the press.
        if (mCategoryNumber == 113 && Utils.isTablet(this)) {
              showLoseWorkDialog(false);
          } else {
             deleteSavedWorkspace();
            onBackPressed();
      }
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  public void startAviaryIntent(NLImageView lastTouchedSurfaceView, String whichBackgroundToBeUpdated)

  {
    // Opens the image editor on the touched background or sub-image and remembers which one it
    // was, so aviaryHDProcess can apply the result to it.
    setWaitForImageSelection(WAIT_FOR_IMAGE_SELECTION_HIDE_UI);
    Uri imageFile = null;
    this.mLastTouchedSurfaceView = lastTouchedSurfaceView;
    // "sub" and "sub-frame" expect a SubImageView, and any other value expects a DrawingPanel;
    // "sub-frame" also sets mAddingFrame.
    if (whichBackgroundToBeUpdated.equals("sub") || whichBackgroundToBeUpdated.equals("sub-frame"))
    {
      SubImageView sub = (SubImageView) lastTouchedSurfaceView;
      imageFile = Uri.parse(sub.getImagePath());
      String imgSource = sub.getImagePath();
      if (whichBackgroundToBeUpdated.equals("sub-frame"))
      {
        mAddingFrame = true;
      }
    }
    else
    {
      DrawingPanel dp = (DrawingPanel) lastTouchedSurfaceView;
      imageFile = Uri.parse(dp.getImageSource());
      String imgSource = dp.getImageSource();
    }

    outputURI = "file:///sdcard/creative/" + System.currentTimeMillis() + "_adobe.jpg";
    try {
      File dir = new File("/sdcard/creative/");
      if(!dir.exists()) {
        dir.mkdir();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    Intent newIntent = new AdobeImageIntent.Builder(ImageWorkspace.this).setData(imageFile)
        .withOutput(Uri.parse(outputURI)).build();
    // Requests 30-megapixel output and a tool list chosen by the kind of view being edited.
    newIntent.putExtra("output-hires-megapixels", MegaPixels.Mp30.ordinal());

    if (whichBackgroundToBeUpdated.equals("sub"))
    {
      newIntent.putExtra("tools-list", Constants.TOOLS_LIST_FOR_SUB_IMAGE);
    }
    else if (whichBackgroundToBeUpdated.equals("sub-frame"))
    {
      newIntent.putExtra("tools-list", Constants.TOOLS_LIST_FOR_SUB_IMAGE_FRAME);
    }
    else
    {
      newIntent.putExtra("tools-list", Constants.TOOLS_LIST_FOR_BG_IMAGE);
    }
    newIntent.putExtra("uri", outputURI);
    newIntent.putExtra("extra-output-uri", Uri.parse(outputURI));
    mWhichBackgroundToBeUpdated = whichBackgroundToBeUpdated;
    startActivityForResult(newIntent, AVIARY_REQUEST_CODE);
  }

  /**
   * Set by "sub-frame" edits; aviaryHDProcess uses it to turn off a sub-image's border when a
   * frame was added.
   */
  private boolean mAddingFrame = false;

  /**
   * Output file URI of the last editor launch. handleAviaryResult reads the edited file from here,
   * not from the returned intent.
   */
  private String outputURI;

  public void handleAviaryResult(Intent data)
  {
    Uri uri2 = Uri.parse(outputURI);
    Bundle extras = data.getExtras();
    String path2 = uri2.getPath().toString();
    Log.d("handleAviaryResult", "" + path2);
    Log.e("handleAviaryResult", "" + extras);
    if (extras != null)
    {
      boolean isChanged = extras.getBoolean("bitmap-changed");
      if (isChanged)
      {
        aviaryHDProcess(path2);
        Log.d("handleAviaryResult", "file was changed");
      }
      else
      {
        Log.d("handleAviaryResult", "file was NOT changed");
      }
    }
  }

  /**
   * Applies the edited image to the last touched view
   * 
   * @param editedImageUri
   */
  private void aviaryHDProcess(String editedImageUri)
  {
    // The effect count rises only when the view had no edit yet. Since that is checked before the
    // new file is applied, editing an already edited view again keeps the count unchanged.
    if (mLastTouchedSurfaceView.getClass().isAssignableFrom(DrawingPanel.class))
    {
      // For "bg-left" only the count increment depends on hasEffects; frame sizing and rendering
      // run either way. A value other than "bg-left" or "bg-right" changes nothing here.
      if (mWhichBackgroundToBeUpdated.equals("bg-left"))
      {
        if (!hasEffects(mLastTouchedSurfaceView, mLeftWorkspaceFragment,
            "bg-left"))
          mEffectsCount++;
          mLeftWorkspaceFragment.setFrameSize("file://" + editedImageUri);
          mLeftWorkspaceFragment.createBackgroundImageForWorkspace("file://" + editedImageUri,
                  mLeftWorkspaceFragment.getmWorkspaceFrame());
      }
      else if(mWhichBackgroundToBeUpdated.equals("bg-right")) {
        if(!hasEffects(mLastTouchedSurfaceView,mRightWorkspaceFragment, "bg-right")) {
          mEffectsCount++;
        }
        mRightWorkspaceFragment.setFrameSize("file://" + editedImageUri);
        mRightWorkspaceFragment.createBackgroundImageForWorkspace("file://" + editedImageUri,
                mLeftWorkspaceFragment.getmWorkspaceFrameRight());
      }
    }
    else
    {
      if (!hasEffects(mLastTouchedSurfaceView, null, "sub"))
        mEffectsCount++;
      SubImageView sub = (SubImageView) mLastTouchedSurfaceView;
      sub.setHasEffects(true);
      // The border is only touched when it is currently drawn: a frame edit turns it off, and
      // other edits keep it on.
      if (sub.shouldDrawBorder())
      {
        sub.setShouldDrawBorder(!mAddingFrame);
      }

      ImageSize bitmapSize = sub.getInitialImageSize();
      // Loaded synchronously at the sub-image's initial size. A null or recycled result returns
      // before the view's bitmap or the button state changes.
      Bitmap bitmap = ImageLoader.getInstance().loadImageSync(
              "file:///" + editedImageUri, bitmapSize,
          ApplicationMgr.getImageDisplayOptions());
      if (bitmap == null || bitmap.isRecycled())
      {
        return;
      }
      ((SubImageView) mLastTouchedSurfaceView).updateBitmap(bitmap, editedImageUri);
    }
    updateRemoveEffectsButtonState();
  }

  /**
   * Exports the left frame without touching the product, stores a 500x500 bitmap of the result
   * through ImageMgr.setPreview3d, and opens the 3D viewer when the product has a 3D file.
   */
  private class Prepare3DTask extends AsyncTask<String, Void, String>
  {
    private Activity mActivity;
    private ProgressDialog mDialog;

    public Prepare3DTask(Activity activity)
    {
      mActivity = activity;
      // The progress dialog is shown as soon as the task is constructed, before execute is called.
      mDialog = new ProgressDialog(mActivity);
      mDialog.setTitle(getString(R.string.makebasket_imagecrop_title));
      mDialog.setMessage(getString(R.string.please_wait));
      mDialog.setCancelable(false);
      mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      mDialog.show();
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params)
    {
         // Runs exportImage off the main thread; any Exception or OutOfMemoryError becomes "-1".
         try {
             return exportImage(mLeftWorkspaceFragment.getmWorkspaceFrame(), true);
         }catch (Exception ex){
             return "-1";
         } catch (OutOfMemoryError ex){
             return "-1";
         }
    }

    @Override
    protected void onPostExecute(String result)
    {
      super.onPostExecute(result);
        if (result.equals("-1")) {
            mDialog.dismiss();
            Utils.showLowMemoryDialog(ImageWorkspace.this, null);
        } else {
            mDialog.dismiss();
            Log.d("preview", "Result is: " + result);
            if (mLeftWorkspaceFragment.getSelectedProduct().getPreviewModel() != null) {
                Log.d("preview",
                        "preview model: " + mLeftWorkspaceFragment.getSelectedProduct().getPreviewModel());
            } else {
                Log.d("preview", "preview model: null");
            }
            // The bitmap is loaded synchronously in onPostExecute, on the main thread.
            Bitmap bmp = ImageLoader.getInstance().loadImageSync(
                    "file:///" + result, new ImageSize(500, 500));
            ImageMgr.getInstance().setPreview3d(bmp);


            String file3dsPath = mBusinessClass
                    .getProductPreview3dByID(mLeftWorkspaceFragment.getSelectedProduct().getProductId());
            // When the product has no 3D file path, nothing opens after the dialog closes.
            if (file3dsPath != null && !file3dsPath.equals("")) {
                Intent preview3Dintent = new Intent(getApplicationContext(), Preview3DSFile.class);
                preview3Dintent.putExtra("3dPreview", file3dsPath);
                startActivityForResult(preview3Dintent, 1);
            }
        }
    }
  }

  /**
   * Exports the left frame and opens RoomPreview with the product's real and optimal sizes, the
   * file path and the display category.
   */
  private class PrepareRoomPreviewTask extends AsyncTask<String, Void, String>
  {
    private Activity mActivity;
    private ProgressDialog mDialog;

    public PrepareRoomPreviewTask(Activity activity)
    {
      mActivity = activity;
      mDialog = new ProgressDialog(mActivity);
      mDialog.setTitle(getString(R.string.makebasket_imagecrop_title));
      mDialog.setMessage(getString(R.string.please_wait));
      mDialog.setCancelable(false);
      mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      mDialog.show();
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params)
    {
         try {
             return exportImage(mLeftWorkspaceFragment.getmWorkspaceFrame(), true);
         } catch (Exception ex){
             return "-1";
         } catch (OutOfMemoryError ex) {
             return "-1";
         }
    }

    @Override
    protected void onPostExecute(String result)
    {
      super.onPostExecute(result);
        if(result.equals("-1")) {
            mDialog.dismiss();
            Utils.showLowMemoryDialog(ImageWorkspace.this, null);
        } else {
            mDialog.dismiss();
            Intent i = new Intent(getBaseContext(), RoomPreview.class);
            int prodId = getProductIDFromSpinner();

            // put real sizes of the product
            Product prod = new Product();
            prod.clone(mBusinessClass.getProductById(prodId));

            Log.d("imgView", "rotation: " + mLeftWorkspaceFragment.getWorkspaceRotationDegree());
            // Workspace angles 0 and 180 count as portrait; at any other angle height and width
            // swap keys. Example: a 30 x 20 cm product at 90 degrees sends "w" = 30 and "h" = 20.
            boolean isPortrait = mLeftWorkspaceFragment.getWorkspaceRotationDegree() == 0
                    || mLeftWorkspaceFragment.getWorkspaceRotationDegree() == 180;
            int height = prod.getHeightCm();
            int width = prod.getWidthCm();
            int oh = prod.getOptimalHeight();
            int ow = prod.getOptimalWidth();
            i.putExtra(isPortrait ? "h" : "w", height);
            i.putExtra(isPortrait ? "w" : "h", width);
            i.putExtra("oh", oh);
            i.putExtra("ow", ow);
            i.putExtra("path", result);
            i.putExtra("category", prod.getDisplayCategory());
            startActivityForResult(i, 15);


        }
    }
  }

  /**
   * Exports every album page for the flip book, the cover first and then all other pages, storing
   * each file on its page before FlipBookActivity opens.
   */
  private class StartPhotoBookPreviewTask extends AsyncTask<Integer, Integer, Integer> {
    ProgressDialog diag;
    @Override
    protected void onPreExecute() {
      diag = new ProgressDialog(ImageWorkspace.this);
      diag.setMessage(getBaseContext().getResources().getString(R.string.please_wait));
      diag.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      diag.show();
      super.onPreExecute();

    }

    @Override
    protected Integer doInBackground(Integer... params) {
      Log.d("TEST","START PHOTOBOOK PREVIEW TASK");
      String response = "";
      // Tablet products with a back cover keep the cover at index 1; otherwise it is at index 0.
      int startPos = Utils.isTablet(getBaseContext()) && NLUtils.hasBackCover(ApplicationMgr.getInstance().getCurrentProduct()) ? 1 : 0;
      PhotoAlbumPage coverPage = mWorkspaceTopThumbsFragment.getmPhotoAlbum().get(startPos);
      TextView tw = (TextView)findViewById(R.id.photobook_title_textview);
      if(coverPage != null) {

          try {

              // Dice-mode pages render their dice layout with the page background color. Other
              // pages render the background and sub-images, and the title view is passed for every
              // page.
              if (coverPage.isDiceMode()) {
                  if (coverPage.getDicePanel() != null) {
                      response = NLUtils.exportAutoCollageForPhotoBook(true, getCurrentProduct(), coverPage.getDicePanel().getmWorkspacePageRect(),
                              coverPage.getDicePanel().getmLayoutData(), ContextCompat.getColor(getBaseContext(), coverPage.getBackgroundColorId()));
                  }
              } else {
                  response = NLUtils.exportImage(getBaseContext(), coverPage.getmBackground(), coverPage.getmSubImages(), ApplicationMgr.getInstance()
                          .getCurrentProduct(), tw,true);
              }
          } catch (Exception ex) {
              return 0;
          } catch (OutOfMemoryError oom) {
            return 0;
          }

          // Only the cover export is guarded: a failure there returns 0 before any other page is
          // exported. Results of the other pages are stored as returned.
          if(response.equals("-1")) {
              return 0;
          }

          coverPage.setmExportedFilepath(response);

      }

      for(int i = 0; i < mWorkspaceTopThumbsFragment.getmPhotoAlbum().size(); i++) {
        if(i != startPos) {
          String s = "";
          PhotoAlbumPage page = mWorkspaceTopThumbsFragment.getmPhotoAlbum().get(i);


          if (page.isDiceMode()) {
            if (page.getDicePanel() != null) {
              Log.d("TEST", "COLOR ID: " + coverPage.getBackgroundColorId());
              s = NLUtils.exportAutoCollageForPhotoBook(true, getCurrentProduct(), page.getDicePanel().getmWorkspacePageRect(),
                      page.getDicePanel().getmLayoutData(), ContextCompat.getColor(getBaseContext(), page.getBackgroundColorId()));
            }
          } else {
            s = NLUtils.exportImage(getBaseContext(), page.getmBackground(), page.getmSubImages(), ApplicationMgr.getInstance()
                    .getCurrentProduct(), tw,true);
          }
          Log.d("TEST", "OUTPATH: " + s);
          page.setmExportedFilepath(s);
        }
      }
        return 1;
    }

    @Override
    protected void onPostExecute(Integer integer) {
      diag.dismiss();
      // A 0 result shows the low-memory dialog, and the flip book still opens with the product's
      // real page count.
      if (integer == 0 ) {
          Utils.showLowMemoryDialog(ImageWorkspace.this, null);
      }
      Intent flipIntent = new Intent(ImageWorkspace.this, FlipBookActivity.class);
      flipIntent.putExtra("nPages", ApplicationMgr.getInstance().getCurrentProduct()
              .getRealPages());
      System.out.println("NR OF PAGES: " + ApplicationMgr.getInstance().getCurrentProduct()
              .getRealPages());
      startActivity(flipIntent);
    }
  }


  /**
   * Exports the left frame on a background thread and, on success, moves to the next image through
   * loadNextImage.
   */
  private class CropImageTask extends AsyncTask<String, Void, String>
  {
    private Activity mActivity;
    private ProgressDialog mDialog;
    FrameLayout mCurrentFrame;
    private int mImageIndex;

    public CropImageTask(Activity activity)
    {
      mActivity = activity;
      mDialog = new ProgressDialog(mActivity);
      mDialog.setTitle(getString(R.string.makebasket_imagecrop_title));
      mDialog.setMessage(getString(R.string.please_wait));
      mDialog.setCancelable(false);
      mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      mDialog.show();
    }

    @Override
    protected void onPreExecute()
    {
      super.onPreExecute();
      // The frame is captured on the main thread before doInBackground runs.
      mCurrentFrame = mLeftWorkspaceFragment.getmWorkspaceFrame();

    }

    @Override
    protected String doInBackground(String... params)
    {


      // Tablets in category 110 export without recording a product, and onPostExecute only checks
      // the result for failure. Other cases export with isPhotobook false, which adds the product.
      if (Utils.isTablet(mActivity) && mCategoryNumber == 110) {
          try {
              return exportImage(mCurrentFrame, true);
          } catch (Exception ex){
                return "-1";
          } catch (OutOfMemoryError ex){
              return "-1";
          }
      } else {
          try {
              return exportImage(mCurrentFrame, false);
          } catch (Exception ex){
              ex.printStackTrace();
              return "-1";
          } catch (OutOfMemoryError ex){
              ex.printStackTrace();
              return "-1";
          }
      }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // null or "-1" counts as failure. An empty result from a frame without a background still
        // advances to the next image.
        if(result == null || result.equals("-1")) {
            mDialog.dismiss();
            Utils.showLowMemoryDialog(mActivity,null);
        } else {
            // Loads the next image before dismissing the dialog, taking the position from the same
            // source as the skip button in exportAndAddToBasket.
            if (Utils.isTablet(mActivity) && 110 == mCategoryNumber) {
                loadNextImage(mActivity, mWorkspaceTopThumbsFragment.getLastClickedPz());
            } else {
                loadNextImage(mActivity, mLeftWorkspaceFragment.getImageIndex());
            }
            mDialog.dismiss();
        }
    }

  }

  @Override
  protected void onResume() {
    super.onResume();


    // Rebuilds the header on every resume, including the first one right after setUpViews built
    // it.
    setUpHeader();
  }

    /**
     * Created together with the activity object, so it exists before onCreate. takePictureIntent
     * and addNewSubImage use it, while showAlbumListDialog makes its own.
     */
    PermissionHelper permissionHelper = new PermissionHelper(this);

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);


        // Request 103 reopens the sub-image dialog when the first two results are granted.
        // grantResults[1] is read, so that request must ask for at least two permissions.
        if(requestCode == 103) {
            if(grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                addNewSubImage();
            }

        }
    }

}
