// Stand-in for EasyImage (pl.aprilapps.easyphotopicker): takes a photo with the camera app into a
// file of its own and hands that file over when the result comes back. The file's path is kept in
// preferences, so it outlives the app's process while the camera is open.
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

public final class EasyImage {

    private static final String TAG = "EasyImage";
    private static final int TAKE_PICTURE_REQUEST_CODE = 7401;
    private static final String PREFERENCES = "pl.aprilapps.easyphotopicker";
    private static final String KEY_PHOTO = "photo";
    private static final String KEY_TYPE = "type";

    public enum ImageSource { CAMERA }

    private EasyImage() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** type comes back unchanged in the callback. */
    public static void openCamera(Activity activity, int type) {
        try {
            File folder = new File(activity.getCacheDir(), "EasyImage");
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Could not create " + folder);
            }
            File photo = File.createTempFile("photo_", ".jpg", folder);
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".easyphotopicker.fileprovider", photo);
            preferences(activity).edit().putString(KEY_PHOTO, photo.getPath()).putInt(KEY_TYPE, type).commit();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivityForResult(intent, TAKE_PICTURE_REQUEST_CODE);
        } catch (IOException | ActivityNotFoundException e) {
            Log.e(TAG, "Could not open the camera", e);
        }
    }

    /** Results for other request codes are left alone. */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity,
                                            DefaultCallback callbacks) {
        if (requestCode != TAKE_PICTURE_REQUEST_CODE) {
            return;
        }
        SharedPreferences preferences = preferences(activity);
        String path = preferences.getString(KEY_PHOTO, null);
        int type = preferences.getInt(KEY_TYPE, 0);
        if (resultCode != Activity.RESULT_OK) {
            callbacks.onCanceled(ImageSource.CAMERA, type);
            return;
        }
        File photo = path == null ? null : new File(path);
        if (photo == null || photo.length() == 0) {
            callbacks.onImagePickerError(new IOException("The camera saved no photo"), ImageSource.CAMERA, type);
            return;
        }
        preferences.edit().remove(KEY_PHOTO).apply();
        callbacks.onImagePicked(photo, ImageSource.CAMERA, type);
    }

    /** The file of a photo whose taking was cancelled, or null; it is forgotten after this call. */
    public static File lastlyTakenButCanceledPhoto(Context context) {
        SharedPreferences preferences = preferences(context);
        String path = preferences.getString(KEY_PHOTO, null);
        preferences.edit().remove(KEY_PHOTO).apply();
        File photo = path == null ? null : new File(path);
        return photo != null && photo.exists() ? photo : null;
    }
}
