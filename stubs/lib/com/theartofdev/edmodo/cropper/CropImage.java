// Stand-in for Android Image Cropper (com.theartofdev.edmodo.cropper), which no registry serves:
// starts CropImageActivity for a result (CROP_IMAGE_ACTIVITY_REQUEST_CODE) on an image uri and
// reads the crop rectangle, in source-image pixels, back from the result.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;

public final class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    static final String CROP_IMAGE_EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    static final String CROP_IMAGE_EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

    private CropImage() {
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /** The result of a crop, or null when the Intent is null (a cancelled crop). */
    public static ActivityResult getActivityResult(Intent data) {
        return data == null ? null : new ActivityResult((Rect) data.getParcelableExtra(CROP_IMAGE_EXTRA_RESULT));
    }

    public static final class ActivityBuilder {

        private final Uri mSource;

        private ActivityBuilder(Uri source) {
            mSource = source;
        }

        /** The stand-in's crop screen has no flip control; the app turns flipping off. */
        public ActivityBuilder setAllowFlipping(boolean allowFlipping) {
            return this;
        }

        /** The stand-in's crop screen has no rotate control; the app turns rotation off. */
        public ActivityBuilder setAllowRotation(boolean allowRotation) {
            return this;
        }

        public void start(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class);
            intent.putExtra(CROP_IMAGE_EXTRA_SOURCE, mSource);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {

        private final Rect mCropRect;

        ActivityResult(Rect cropRect) {
            mCropRect = cropRect;
        }

        /** The crop rectangle in source-image pixels. */
        public Rect getCropRect() {
            return mCropRect;
        }
    }
}
