// Stand-in for uCrop (com.yalantis.ucrop), whose served 2.2.0 can't be used here: the crop screen.
// It shows the image at the input uri in a CropView with Cancel and OK. OK writes the cropped JPEG
// to the output file uri and returns RESULT_OK with the rectangle in source-image pixels as int
// extras UCrop.EXTRA_OFFSET_X/_Y and EXTRA_IMAGE_WIDTH/_HEIGHT.
// A test drives it with: UCropActivity a = Robolectric.buildActivity(UCropActivity.class,
// startedIntent).setup().get(); then drags the corners of ((CropView) a.findViewById(ID_CROP_VIEW))
// with MotionEvents (the image is fitted into the view, the rectangle starts as the whole image);
// then a.findViewById(ID_OK).performClick().
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity {

    public static final int ID_CROP_VIEW = 0x4d11;
    public static final int ID_OK = 0x4d12;
    public static final int ID_CANCEL = 0x4d13;

    protected Bitmap mBitmap;
    protected CropView mCropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try (InputStream in = getContentResolver().openInputStream(inputUri())) {
            mBitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            mBitmap = null;
        }
        if (mBitmap == null) {
            finish();
            return;
        }

        mCropView = new CropView(this);
        mCropView.setId(ID_CROP_VIEW);
        mCropView.setBackgroundColor(Color.BLACK);
        mCropView.setImage(mBitmap);

        LinearLayout bar = new LinearLayout(this);
        bar.addView(button(ID_CANCEL, "Cancel"), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(button(ID_OK, "OK"), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(mCropView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    private TextView button(final int id, String text) {
        TextView button = new TextView(this);
        button.setId(id);
        button.setText(text);
        button.setTextSize(18);
        button.setGravity(Gravity.CENTER);
        button.setPadding(0, 32, 0, 32);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(id == ID_OK ? 0xff1e8ae8 : 0xff444444);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (id == ID_OK) {
                    onCropped(mCropView.getCropRect());
                } else {
                    setResult(RESULT_CANCELED);
                }
                finish();
            }
        });
        return button;
    }

    protected Uri inputUri() {
        return getIntent().getParcelableExtra(UCrop.EXTRA_INPUT_URI);
    }

    /** Writes the cropped image to the output file and sets the result with the rectangle. */
    protected void onCropped(Rect rect) {
        Uri output = getIntent().getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        Bitmap cropped = Bitmap.createBitmap(mBitmap, rect.left, rect.top, rect.width(), rect.height());
        try (OutputStream out = new FileOutputStream(output.getPath())) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            // The app reads only the rectangle; a failed write leaves it without the file.
        }
        Intent data = new Intent();
        data.putExtra(UCrop.EXTRA_OFFSET_X, rect.left);
        data.putExtra(UCrop.EXTRA_OFFSET_Y, rect.top);
        data.putExtra(UCrop.EXTRA_IMAGE_WIDTH, rect.width());
        data.putExtra(UCrop.EXTRA_IMAGE_HEIGHT, rect.height());
        setResult(RESULT_OK, data);
    }
}
