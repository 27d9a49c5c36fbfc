/*
 * Shows a saved GIF. startPreview passes the GIF's path in the intent's gif extra. onCreate reads
 * that file, decodes every frame into a list of bitmaps and hands the list to an AnimatedImageView
 * to play; onDestroy stops that animation.
 */
package com.welbelix.gifmaker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.welbelix.lib.AnimatedImageView;
import com.welbelix.lib.FileHelper;
import com.welbelix.libgif.GifDecoder;
import com.welbelix.libgif.GifFrame;

import java.io.File;
import java.util.ArrayList;

/**
 * Plays a GIF that was just saved.
 */
public class GifPreviewActivity extends AppCompatActivity {
    public static void startPreview(Activity activity, String thumbPath, String gifPath) {
        Intent intent = new Intent(activity, GifPreviewActivity.class);
        intent.putExtra("gif", gifPath);
        activity.startActivity(intent);
    }

    private AnimatedImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gif_preview);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        imageView = findViewById(R.id.imageview);

        ArrayList<Bitmap> frames = new ArrayList<>();
        // This default is used only when no frame is decoded; otherwise each frame overwrites it,
        // so the last frame's delay sets the interval for the whole loop.
        int delay = 100;
        byte[] data = FileHelper.getBytesFromFile(new File(getIntent().getStringExtra("gif")));
        // If isGifImage rejects the data, frames stays empty, the check below skips the view
        // setup, and nothing is shown or animated.
        if (GifDecoder.isGifImage(data)) {
            GifDecoder decoder = new GifDecoder();
            decoder.setGifImage(data);
            GifFrame frame;
            while ((frame = decoder.next()) != null) {
                frames.add(decoder.getCurrentBitmap());
                delay = frame.delay;
            }
        }
        if (frames.size() > 0) {
            imageView.setImageBitmap(frames.get(0));
            imageView.setFrameInterval(delay);
            imageView.setImages(frames);
            imageView.startAnimation();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        imageView.stopAnimation();
    }
}
