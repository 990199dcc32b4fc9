/*
 * Runs a one-shot flow. onCreate launches the camera or gallery picker, and onActivityResult
 * decodes the returned picture and crops it into mAvatar. The save button then writes mAvatar as a
 * JPEG in the cache, uploads it, and sends the returned file id as the account's avatar detail. If
 * no picture arrives, the screen finishes; if any save step fails, onSaveFailed re-enables save
 * and shows an error toast on the UI thread.
 */
package tv.ip.my.activities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.ResponseError;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.controller.UserInfo;
import tv.ip.my.util.NotificationParams;
import tv.ip.permission.PermissionListener;

/**
 * The avatar picker of the profile screen. It takes a picture from the gallery, or from the camera
 * with EXTRA_TAKE_PHOTO, crops its centre square, and on save uploads it and makes it the user's
 * avatar. The result is RESULT_OK with EXTRA_FILE_ID, the stored file's id.
 */
public class CropImageActivity extends MyBaseActivity {
    private static final int ACTION_PICK_IMAGE = 1;
    private static final int ACTION_TAKE_PHOTO = 2;
    /**
     * Largest side, in pixels, a cropped avatar may keep; larger squares are scaled down to
     * exactly this size.
     */
    private static final int AVATAR_SIZE = 480;

    private ImageView mImage;
    private View mProgress;
    private View btnSave;
    /**
     * The cropped picture that save() compresses; it is set only in onActivityResult.
     */
    private Bitmap mAvatar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);

        mImage = findViewById(R.id.img_crop);
        mProgress = findViewById(R.id.progress);
        btnSave = findViewById(R.id.btn_save);
        // Disabled until onActivityResult has a cropped picture, so save() cannot run while
        // mAvatar is still null.
        btnSave.setEnabled(false);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // On recreation the earlier instance already launched the picker, so returning here keeps
        // a second picker from opening.
        if (savedInstanceState != null) {
            return;
        }
        if (getIntent().getBooleanExtra("EXTRA_TAKE_PHOTO", false)) {
            // The camera app may only be asked for a picture once the camera permission is held.
            requestPermission(new PermissionListener() {
                @Override
                public void onPermissionGranted() {
                    pick(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), ACTION_TAKE_PHOTO);
                }

                @Override
                public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                    finish();
                }
            }, Manifest.permission.CAMERA);
        } else {
            pick(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), ACTION_PICK_IMAGE);
        }
    }

    /**
     * Starts the picker for a result; if no app can handle the intent, the screen closes because
     * there is nothing to crop.
     */
    private void pick(Intent intent, int requestCode) {
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap picture = null;
        // A cancelled result, an empty result or an unknown request code leaves picture null,
        // which closes the screen below.
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == ACTION_TAKE_PHOTO && data.getExtras() != null) {
                // Without an output file the camera app returns the picture itself.
                picture = (Bitmap) data.getExtras().get("data");
            } else if (requestCode == ACTION_PICK_IMAGE && data.getData() != null) {
                // The gallery answers with a content Uri; a failed open or an undecodable stream
                // also leaves picture null.
                try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                    picture = BitmapFactory.decodeStream(in);
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
        if (picture == null) {
            finish();
            return;
        }
        mAvatar = crop(picture);
        mImage.setImageBitmap(mAvatar);
        btnSave.setEnabled(true);
    }

    /**
     * The centre square of the picture, at most AVATAR_SIZE pixels wide.
     */
    private static Bitmap crop(Bitmap picture) {
        // Example: a 1200x800 picture gives side 800 and offsets (200, 0), so the square spans x
        // 200..1000; since 800 > 480 it is scaled to 480x480. A 300x400 picture gives a 300x300
        // square, kept as it is.
        int side = Math.min(picture.getWidth(), picture.getHeight());
        Bitmap square = Bitmap.createBitmap(picture, (picture.getWidth() - side) / 2, (picture.getHeight() - side) / 2, side, side);
        return side > AVATAR_SIZE ? Bitmap.createScaledBitmap(square, AVATAR_SIZE, AVATAR_SIZE, true) : square;
    }

    private void save() {
        // The same cache file is overwritten on every save.
        File file = new File(getCacheDir(), "avatar.jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 90, matching the image/jpeg type sent with the upload.
            mAvatar.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            onSaveFailed();
            return;
        }
        // Disabled while the upload runs so a second tap cannot start another one; onSaveFailed
        // turns it back on for a retry.
        btnSave.setEnabled(false);
        mProgress.setVisibility(View.VISIBLE);
        mAppController.getMyServicesController().uploadFile(file, "image/jpeg", new ResponseListener() {
            @Override
            public void onSuccess(Object response, NotificationParams.NotificationType type) throws JSONException {
                // The upload reply carries the stored file's id at body.id; if that field is
                // missing, getJSONObject or getString throws JSONException out of onSuccess.
                setAvatar(((JSONObject) response).getJSONObject("body").getString("id"));
            }

            @Override
            public void onError(@Nullable ResponseError error, @Nullable Object errorResponse, NotificationParams.NotificationType type) {
                onSaveFailed();
            }
        });
    }

    /**
     * Makes the uploaded file the account's avatar, then returns its id.
     */
    private void setAvatar(final String fileId) throws JSONException {
        final UserInfo userInfo = mAppController.getAppSettings().getUserInfo();
        // The details change sends only the avatar field, as the JSON object {"avatar": fileId}.
        String details = new JSONObject().put("avatar", fileId).toString();
        mAppController.getMyServicesController().setUserDetails(details, userInfo.getDeviceId(), userInfo.getDevicePassword(), new ResponseListener() {
            @Override
            public void onSuccess(Object response, NotificationParams.NotificationType type) {
                // The local account copy takes the new id, and the avatar cache for the user's
                // nick is invalidated.
                userInfo.setAvatarId(fileId, true);
                AppController.invalidateUserAvatarCache(userInfo.getNick());
                // Setting the result and finishing are posted to the UI thread, so they do not
                // depend on which thread runs the listener.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setResult(RESULT_OK, new Intent().putExtra("EXTRA_FILE_ID", fileId));
                        finish();
                    }
                });
            }

            @Override
            public void onError(@Nullable ResponseError error, @Nullable Object errorResponse, NotificationParams.NotificationType type) {
                onSaveFailed();
            }
        });
    }

    /**
     * Called from save() and from both network error listeners; posting to the UI thread lets it
     * touch the views from any of them.
     */
    private void onSaveFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgress.setVisibility(View.GONE);
                btnSave.setEnabled(true);
                Toast.makeText(CropImageActivity.this, R.string.dialog_server_error, Toast.LENGTH_LONG).show();
            }
        });
    }
}
