// Stand-in for CropImage (com.theartofdev.edmodo.cropper): starts CropImageActivity with the chosen
// options and reads its result.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class CropImage {

    /**
     * The library uses 203 and 204 for these two codes.
     */
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 7402;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 7403;

    static final String EXTRA_GUIDELINES = "guidelines";
    static final String EXTRA_ALLOW_FLIPPING = "allowFlipping";
    static final String EXTRA_MENU_ICON_COLOR = "menuIconColor";
    static final String EXTRA_ALLOW_COUNTER_ROTATION = "allowCounterRotation";
    static final String EXTRA_ALLOW_ROTATION = "allowRotation";
    static final String EXTRA_FIX_ASPECT_RATIO = "fixAspectRatio";
    static final String EXTRA_CROP_BUTTON_TITLE = "cropButtonTitle";
    static final String EXTRA_CROP_SHAPE = "cropShape";
    static final String EXTRA_RESULT_URI = "resultUri";
    static final String EXTRA_RESULT_ERROR = "resultError";

    private CropImage() {
    }

    public static ActivityBuilder activity() {
        return new ActivityBuilder();
    }

    /** The result CropImageActivity sent back, or null when there is none. */
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) {
            return null;
        }
        return new ActivityResult(data.getParcelableExtra(EXTRA_RESULT_URI),
                (Exception) data.getSerializableExtra(EXTRA_RESULT_ERROR));
    }

    /** The options travel to CropImageActivity as extras of its intent. */
    public static final class ActivityBuilder {
        private final Intent options = new Intent();

        private ActivityBuilder() {
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            options.putExtra(EXTRA_GUIDELINES, guidelines);
            return this;
        }

        public ActivityBuilder setAllowFlipping(boolean allow) {
            options.putExtra(EXTRA_ALLOW_FLIPPING, allow);
            return this;
        }

        public ActivityBuilder setActivityMenuIconColor(int color) {
            options.putExtra(EXTRA_MENU_ICON_COLOR, color);
            return this;
        }

        public ActivityBuilder setAllowCounterRotation(boolean allow) {
            options.putExtra(EXTRA_ALLOW_COUNTER_ROTATION, allow);
            return this;
        }

        public ActivityBuilder setAllowRotation(boolean allow) {
            options.putExtra(EXTRA_ALLOW_ROTATION, allow);
            return this;
        }

        /** A fixed ratio crops the centre square of the picture. */
        public ActivityBuilder setFixAspectRatio(boolean fix) {
            options.putExtra(EXTRA_FIX_ASPECT_RATIO, fix);
            return this;
        }

        public ActivityBuilder setCropMenuCropButtonTitle(CharSequence title) {
            options.putExtra(EXTRA_CROP_BUTTON_TITLE, title);
            return this;
        }

        public ActivityBuilder setCropShape(CropImageView.CropShape shape) {
            options.putExtra(EXTRA_CROP_SHAPE, shape);
            return this;
        }

        Intent getIntent(Context context) {
            return new Intent(options).setClass(context, CropImageActivity.class);
        }

        /** The result comes back to activity.onActivityResult with CROP_IMAGE_ACTIVITY_REQUEST_CODE. */
        public void start(Activity activity) {
            activity.startActivityForResult(getIntent(activity), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    /**
     * Holds only the Uri and the error, while the library's result also gives the original Uri,
     * the crop rectangle, the rotation and the sample size.
     */
    public static final class ActivityResult {
        private final Uri uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        /** The cropped picture, a file in the cache folder. */
        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
