/*
 * Lets the user pick, crop and preview a background image, then keep it or clear it. pickImage
 * opens the cropper library's chooser. onActivityResult either asks for storage permission or
 * hands the URI to the cropper, and the cropped result becomes currentUri. savedUri holds the
 * stored image from when the screen opened, and accepting compares the two: a cleared image
 * empties the stored URI, a new image is copied into app files and its file URI is stored, and an
 * unchanged image writes nothing. Nothing is saved until the accept button is pressed.
 */
package com.galtarix.inputmethod.latin.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.galtarix.inputmethod.latin.R;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class BackgroundImagePickerActivity extends Activity {

    private ImageView backgroundImageView;
    private View placeholderView;
    private SharedPreferences prefs;
    /**
     * The URI currently shown, or null once the user removes the image, which accepting treats as
     * a request to clear it.
     */
    private Uri currentUri;
    /**
     * The URI loaded from preferences in onCreate, or null if there was none; it is used only to
     * detect whether the shown image changed.
     */
    private Uri savedUri;
    /**
     * Kept across the permission request so that onRequestPermissionsResult can crop it once
     * access is granted.
     */
    private Uri pendingPermissionUri;

    private void showPlaceholder() {
        placeholderView.setVisibility(View.VISIBLE);
        // INVISIBLE, unlike GONE, keeps the image view's layout space.
        backgroundImageView.setVisibility(View.INVISIBLE);
        currentUri = null;
    }


    private void showImage(Uri uri) {
        placeholderView.setVisibility(View.INVISIBLE);
        backgroundImageView.setVisibility(View.VISIBLE);
        backgroundImageView.setImageURI(uri);

        currentUri = uri;
    }

    private void cropImage(Uri uri) {
        // Shows the uncropped image first, so if cropping is cancelled that image stays as
        // currentUri.
        showImage(uri);

        CropImage.activity(uri).setCropMenuCropButtonTitle(getString(android.R.string.ok)).start(this);
    }

    private void pickImage() {
        startActivityForResult(CropImage.getPickImageChooserIntent(this,
                getString(R.string.pick_imae_intent_chooser_title), false, false), CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Uri imageUri = CropImage.getPickImageResultUri(this, data);
            // For some sources the library needs storage read permission first, and cropping then
            // resumes in onRequestPermissionsResult.
            if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                pendingPermissionUri = imageUri;
                // request permissions and handle the result in onRequestPermissionsResult()
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
            } else {
                cropImage(imageUri);
            }
        }

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                // The cropped file replaces the preview and becomes currentUri; a cancelled crop
                // changes nothing.
                showImage(result.getUri());
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Toast.makeText(this, "Cropping failed: " + result.getError(), Toast.LENGTH_LONG).show();
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        setContentView(R.layout.activity_pick_background_image);

        backgroundImageView = findViewById(R.id.background_image_view);

        placeholderView = findViewById(R.id.placeHolderElement);

        // An empty stored string means there is no image, so the placeholder stays as the layout
        // sets it.
        final String uri = prefs.getString("background_image_uri", "");
        if (!TextUtils.isEmpty(uri)) {
            savedUri = Uri.parse(uri);
            showImage(savedUri);
        }

        findViewById(R.id.choose_photo_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pickImage();
            }
        });

        findViewById(R.id.remove_photo_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPlaceholder();
            }
        });

        findViewById(R.id.accept_photo_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With no saved image and no current image there is nothing to change, and the
                // activity simply closes.
                if (savedUri != null || currentUri != null) {
                    // change file url

                    if (currentUri == null) {
                        // delete image
                        prefs.edit().putString("background_image_uri", "").putLong("background_image_updated_time_ms", System.currentTimeMillis()).apply();
                    } else if (!currentUri.equals(savedUri)) {
                        // copy file to the filesDir
                        InputStream input = null;
                        OutputStream output = null;
                        try {

                            // The copy always goes to the same path, so between two accepted
                            // images only the stored timestamp differs.
                            File dst = new File(getFilesDir() + "/background.jpg");
                            if (dst.exists()) {
                                dst.delete();
                            }

                            input = getContentResolver().openInputStream(currentUri);
                            output = new FileOutputStream(dst);
                            byte[] buffer = new byte[1024];
                            int readBytes;

                            // Copies in chunks of 1024 bytes until read returns 0 or -1.
                            while ((readBytes = input.read(buffer)) > 0) {
                                output.write(buffer, 0, readBytes);
                            }

                            output.close();
                            input.close();

                            // The stored URI points to the private copy, not to the picked
                            // content.
                            prefs.edit().putLong("background_image_updated_time_ms", System.currentTimeMillis()).putString("background_image_uri", Uri.fromFile(dst).toString()).apply();
                        } catch (Exception e) {
                            // something wrong, remove picture
                            prefs.edit().putLong("background_image_updated_time_ms", System.currentTimeMillis()).putString("background_image_uri", "").apply();
                        } finally {
                            // Errors from closing a second time are ignored; these closes matter
                            // when an exception skipped the ones above.
                            if (input != null)
                                try {
                                    input.close();
                                } catch (Exception e) {
                                }

                            if (output != null) {
                                try {
                                    output.close();
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                }

                // Finishes whether or not anything was written.
                finish();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // A granted camera permission restarts the chooser.
        if (requestCode == CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickImage();
            } else {
                Toast.makeText(this, "Cancelling, required permissions are not granted", Toast.LENGTH_LONG).show();
            }
        }

        if (requestCode == CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE) {
            // A missing pending URI is handled the same way as a denial.
            if (pendingPermissionUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                cropImage(pendingPermissionUri);
            } else {
                Toast.makeText(this, "Cancelling, required permissions are not granted", Toast.LENGTH_LONG).show();
            }
        }
    }
}
