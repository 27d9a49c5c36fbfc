// Stand-in for uCrop (com.yalantis.ucrop), whose served 2.2.0 is built on the old support library
// and returns other result keys: starts UCropActivity for a result (REQUEST_CROP) on an image uri.
// The result carries the crop rectangle in source-image pixels under the com.welbelix.cropimage.*
// keys the app reads, and the cropped image is written to the destination file uri.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class UCrop {

    public static final int REQUEST_CROP = 69;

    public static final String EXTRA_INPUT_URI = "com.yalantis.ucrop.InputUri";
    public static final String EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri";

    public static final String EXTRA_OFFSET_X = "com.welbelix.cropimage.OffsetX";
    public static final String EXTRA_OFFSET_Y = "com.welbelix.cropimage.OffsetY";
    public static final String EXTRA_IMAGE_WIDTH = "com.welbelix.cropimage.ImageWidth";
    public static final String EXTRA_IMAGE_HEIGHT = "com.welbelix.cropimage.ImageHeight";

    private final Intent mCropIntent = new Intent();

    private UCrop(Uri source, Uri destination) {
        mCropIntent.putExtra(EXTRA_INPUT_URI, source);
        mCropIntent.putExtra(EXTRA_OUTPUT_URI, destination);
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    public UCrop withOptions(Options options) {
        return this;
    }

    public void start(Activity activity) {
        mCropIntent.setClass(activity, UCropActivity.class);
        activity.startActivityForResult(mCropIntent, REQUEST_CROP);
    }

    public static class Options {

        /** The stand-in's rectangle always resizes freely, which the app turns on. */
        public void setFreeStyleCropEnabled(boolean enabled) {
        }

        /** The stand-in has no rotate/scale controls to hide; its OK/Cancel bar always shows. */
        public void setHideBottomControls(boolean hide) {
        }
    }
}
