/*
 * Lets a phone user pick between two order types shown in a list, quick (type 0) and pro (type 1),
 * rendered by OrderTypeSelectionAdapter. Pro opens ImageDoubleWorkspace directly. Quick opens a
 * chooser for the camera, the SD card or, when a DCIM folder exists, the photo album. The camera
 * path reserves a MediaStore entry and keeps its Uri in imageUri, which survives recreation
 * through the saved instance state. onActivityResult later turns that Uri into a file path for
 * ImageWorkspace. Each chooser action is gated by the camera permission check, and a grant for
 * request 103 replays the last tapped position.
 */
package com.quameno.view.makebasket.productdetail;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.quameno.application.PermissionHelper;
import com.quameno.bussinesslayer.BussinessClass;
import com.quameno.util.FileUtils;
import com.quameno.util.Utils;
import com.quameno.view.BaseScreen;
import com.quameno.view.makebasket.imageCrop.ImageDoubleWorkspace;
import com.quameno.view.makebasket.imageCrop.ImageWorkspace;
import com.quameno.view.makebasket.productdetail.selectImage.SelectImageScreen;
import com.ephoto.photonew.R;

import java.io.File;
import java.util.ArrayList;

public class EditorTypeSelectionScreenPhone extends BaseScreen implements AdapterView.OnItemClickListener{

    /**
     * Content Uri the camera writes into. It is set just before the capture intent starts and is
     * read when the result arrives, possibly in a recreated instance.
     */
    protected Uri imageUri;
    private BussinessClass bussinessClass;

    private ListView mListView;
    private OrderTypeSelectionAdapter mAdapter;
    private int code;

    /**
     * Request code passed with the capture intent and matched in onActivityResult.
     */
    protected static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 0;
    /**
     * Built with this activity at field initialisation. Its checkCameraPermission result decides
     * whether any of the three chooser actions runs.
     */
    PermissionHelper permissionHelper = new PermissionHelper(this);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.setLocale(this);
        LayoutInflater inflater;
        inflater = (LayoutInflater) getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mainView = inflater.inflate(
                R.layout.activity_photo_book_select_editor_type,
                (ViewGroup) findViewById(R.id.activity_photo_book_select_editor_type));

        // title, mainView and bussinessClass are all assigned before super.onCreate runs.
        title = getResources().getString(R.string.phone_photobook_editor_type_selection_title);
        bussinessClass = new BussinessClass(this);
        super.onCreate(savedInstanceState);
        // Restores the Uri saved in onSaveInstanceState, so a capture result that arrives after
        // the activity was recreated still finds the image.
        if (savedInstanceState != null) {
            imageUri = savedInstanceState.getParcelable("imageUri");
        }

        // Quick is added first and pro second, but onItemClick branches on each item's type, not
        // on its list position.
        ArrayList<OrderType> orderTypeArrayList = new ArrayList<OrderType>();
        OrderType quickOrderType = new OrderType();
        quickOrderType.setType(0);
        quickOrderType.setTitle(getString(R.string.order_type_quick_title));
        quickOrderType.setDescription(getString(R.string.order_type_quick_description));
        quickOrderType.setIconResource(R.drawable.ic_quick);

        OrderType proOrderType = new OrderType();
        proOrderType.setType(1);
        proOrderType.setTitle(getString(R.string.order_type_pro_title));
        proOrderType.setDescription(getString(R.string.order_type_pro_description));
        proOrderType.setIconResource(R.drawable.ic_pro);

        orderTypeArrayList.add(quickOrderType);
        orderTypeArrayList.add(proOrderType);

        mListView = (ListView) findViewById(R.id.order_type_list);
        mListView.setOnItemClickListener(this);

        mAdapter = new OrderTypeSelectionAdapter(this, R.layout.list_item_order_type, orderTypeArrayList);
        mListView.setAdapter(mAdapter);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.back_button) {
                    onBackPressed();
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Delegates to the private overload that takes only the position, which the permission
        // callback also calls.
        onItemClick(position);

    }

    private void onItemClick(int position){
        // The tapped position, so that a permission grant shows this choice again.
        code = position;
        // type 0 is the quick order
        if (mAdapter.getItem(position).getType() == 0) {
            Log.d("Order Type", "ORDER_TYPE_QUICK");
            // which is the index into the array from getDialogOptions: 0 is take a shot, 1 is SD
            // card and 2 is photo album. Index 2 exists only when the DCIM folder was found.
            DialogInterface.OnClickListener takeAShotListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            if (permissionHelper.checkCameraPermission()) {
                                ContentValues values = new ContentValues();
                                values.put(
                                        MediaStore.Images.Media.TITLE,
                                        "new-photo-name.jpg");
                                values.put(
                                        MediaStore.Images.Media.DESCRIPTION,
                                        "Image capture by camera");
                                // Inserting the ContentValues creates an empty external image
                                // entry. Its Uri goes to the camera app through EXTRA_OUTPUT, so
                                // the photo is written there rather than returned in the result
                                // intent.
                                imageUri = getContentResolver()
                                        .insert(
                                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                values);
                                Intent intent = new Intent(
                                        MediaStore.ACTION_IMAGE_CAPTURE);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                                        imageUri);
                                intent.putExtra(
                                        MediaStore.EXTRA_VIDEO_QUALITY,
                                        1);
                                startActivityForResult(
                                        intent,
                                        CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
                            }
                            break;
                        case 1:
                            if (permissionHelper.checkCameraPermission()) {
                                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                                    // The selection screen class depends on the device. This
                                    // screen's extras are copied forward, and selectMode tells the
                                    // selection screen to browse the SD card.
                                    Intent intent = new Intent(getApplicationContext(), SelectImageScreen.selectScreenForContext(EditorTypeSelectionScreenPhone.this));
                                    intent.putExtras(getIntent().getExtras());
                                    intent.putExtra("selectMode", "fromsd");
                                    startActivity(intent);
                                    // Finishing removes this chooser from the back stack, so
                                    // pressing back on the selection screen skips it.
                                    finish();
                                } else {
                                    // When external storage is not mounted, a short toast is shown
                                    // and the screen stays open.
                                    Toast.makeText(getApplicationContext(), getString(R.string.common_choice_errormsg), Toast.LENGTH_SHORT).show();
                                }
                            }
                            break;
                        case 2:
                            if (permissionHelper.checkCameraPermission()) {


                                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                                    Intent intent = new Intent(getApplicationContext(), SelectImageScreen.selectScreenForContext(EditorTypeSelectionScreenPhone.this));
                                    intent.putExtras(getIntent().getExtras());
                                    // Same as the SD card branch except that selectMode is
                                    // gallery.
                                    intent.putExtra("selectMode", "gallery");
                                    startActivity(intent);
                                    finish();
                                } else {
                                    Toast.makeText(getApplicationContext(), getString(R.string.common_choice_errormsg), Toast.LENGTH_SHORT).show();
                                }
                            }
                            break;
                    }
                }
            };

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.common_choice_title));
            builder.setItems(getDialogOptions(),
                    takeAShotListener);
            builder.show();
        } else {
            // Pro orders go straight to ImageDoubleWorkspace with the product extras plus
            // phonePhotobookProOrder. This screen is not finished, so back returns here.
            Intent intent = new Intent(getApplicationContext(), ImageDoubleWorkspace.class);
            intent.putExtras(getIntent().getExtras());
            intent.putExtra("phonePhotobookProOrder", true);
            startActivity(intent);
            // The static effects counter is reset in the same call. The new activity is created
            // only after this handler returns, so it starts from 0.
            ImageWorkspace.mEffectsCount = 0;
        }
    }
    /**
     * @return String array with dialog options
     */
    private String[] getDialogOptions() {
        // The option order is fixed and must match the which indexes in onItemClick. The array has
        // two entries, or three when DCIM exists under external storage.
        ArrayList<String> options = new ArrayList<String>();

        options.add(getString(R.string.common_choice_takeashot));
        options.add(getString(R.string.common_choice_sdcard));
        File photoAlbum = new File(Environment.getExternalStorageDirectory(), "DCIM");
        if (photoAlbum.exists()) {
            options.add(getString(R.string.common_choice_photoalbum));
        }

        // Copies the list into an array of the same size, the form that
        // AlertDialog.Builder.setItems takes.
        String[] stringOptions = new String[options.size()];
        for (String option : options) {
            stringOptions[options.indexOf(option)] = option;
        }

        return stringOptions;
    }

    /**
     * The photo taken for the quick order goes on to the workspace, as from the product detail.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful capture for this request continues; a cancelled one leaves the order
        // type list showing. The single captured path is sent as the images list along with the
        // forwarded extras, and then this screen finishes.
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) {
            ArrayList<String> images = new ArrayList<String>();
            images.add(FileUtils.convertImageUriToFile(imageUri, this).getPath());
            Intent intent = new Intent(getApplicationContext(), ImageWorkspace.class);
            intent.putExtra("images", images);
            intent.putExtras(getIntent().getExtras());
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the pending capture Uri across recreation; onCreate restores it.
        outState.putParcelable("imageUri", imageUri);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 103 with a non-empty result is handled. When the first two results are
        // granted, onItemClick(code) runs again, so a quick order reopens the chooser and a pro
        // order starts the workspace.
        if (requestCode == 103  && grantResults.length > 0) {

            if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                onItemClick(code);
            }

            return;
        }

    }

}
