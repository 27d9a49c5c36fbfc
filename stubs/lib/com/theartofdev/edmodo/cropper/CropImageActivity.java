// Stand-in for Android Image Cropper (com.theartofdev.edmodo.cropper), which no registry serves:
// the crop screen, which is the uCrop stand-in's screen and CropView (same ids, same driving);
// OK returns RESULT_OK with the rectangle that CropImage.getActivityResult reads.
package com.theartofdev.edmodo.cropper;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;

import com.yalantis.ucrop.UCropActivity;

public class CropImageActivity extends UCropActivity {

    @Override
    protected Uri inputUri() {
        return getIntent().getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE);
    }

    @Override
    protected void onCropped(Rect rect) {
        setResult(RESULT_OK, new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, rect));
    }
}
