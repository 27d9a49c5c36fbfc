/*
 * Records a video while the user holds a button and hands its file path back to the activity that
 * started this screen for a result. Pressing the button creates an output file named from the
 * current time and starts CameraView recording into it. Releasing the button shows a progress HUD
 * and stops the recording. When CameraView delivers the finished video, a main-thread task
 * dismisses the HUD, puts the path in the result intent and finishes. The touch handler and the
 * camera callback share two pieces of state: the file reference mVideo and the HUD.
 */
package com.welbelix.gifmaker;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.github.crazyorr.ffmpegrecorder.util.CameraHelper;
import com.github.crazyorr.ffmpegrecorder.view.RecordProgressBar;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.VideoResult;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CameraxActivity extends AppCompatActivity implements View.OnTouchListener {

    private static final long MAX_VIDEO_LENGTH = 60000;
    private static final long MIN_VIDEO_LENGTH = 200;

    private RecordProgressBar mProgressBar;
    private Button mBtnSwitchCamera;
    private Button mBtnClose;
    CameraView cameraView;
    /**
     * Output file of the current recording. It is set on press and read when the video is
     * delivered, so it must be non-null by then.
     */
    File mVideo;

    /**
     * Progress HUD shown while the recording is being saved. It is null when none is showing,
     * which lets the release handler avoid stacking a second one.
     */
    KProgressHUD hud = null;
    boolean requestAlbum = false;

    /**
     * Started for a result with request code 2, the code whose branch reads the recorded path
     * from INTENT_NAME_VIDEO_PATH.
     */
    public static void openCamera(Activity activity) {
            activity.startActivityForResult(new Intent(activity, CameraxActivity.class), 2);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camerax);

        this.getWindow().setNavigationBarColor(Color.BLACK);

        findViewById(R.id.btn_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryToBack();
            }
        });

        mProgressBar = findViewById(R.id.progress_bar);
        mProgressBar.setRunningTime(60);

        findViewById(R.id.button_start).setOnTouchListener(this);

        cameraView = findViewById(R.id.camera);
        // Lets CameraView open and close the camera along with this activity's lifecycle. The only
        // manual open is after a permission grant, further down.
        cameraView.setLifecycleOwner(this);
        cameraView.setPlaySounds(false);
        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onCameraOpened(@NonNull CameraOptions options) {
                super.onCameraOpened(options);
            }

            @Override
            public void onCameraClosed() {
                super.onCameraClosed();
            }

            @Override
            public void onCameraError(@NonNull CameraException exception) {
                super.onCameraError(exception);
            }

            @Override
            public void onPictureTaken(@NonNull PictureResult result) {
                super.onPictureTaken(result);
            }

            @Override
            public void onVideoTaken(@NonNull final VideoResult result) {
                super.onVideoTaken(result);

                // Posted to the main thread because it touches the HUD and finishes the activity.
                // The returned path comes from mVideo, set by the press that started this
                // recording, not from result.
                UIApplication.getApp().postInMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (hud != null) {
                            hud.dismiss();
                            hud = null;
                        }

                        Intent intent = new Intent();
                        intent.putExtra("INTENT_NAME_VIDEO_PATH", mVideo.getPath());
                        // RESULT_OK with INTENT_NAME_VIDEO_PATH is the only way this screen
                        // returns a recording. Closing by the reset button or the back key returns
                        // no data.
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
            }

            @Override
            public void onOrientationChanged(int orientation) {
                super.onOrientationChanged(orientation);
            }

            @Override
            public void onAutoFocusStart(@NonNull PointF point) {
                super.onAutoFocusStart(point);
            }

            @Override
            public void onAutoFocusEnd(boolean successful, @NonNull PointF point) {
                super.onAutoFocusEnd(successful, point);
            }

            @Override
            public void onZoomChanged(float newValue, @NonNull float[] bounds, @Nullable PointF[] fingers) {
                super.onZoomChanged(newValue, bounds, fingers);
            }

            @Override
            public void onExposureCorrectionChanged(float newValue, @NonNull float[] bounds, @Nullable PointF[] fingers) {
                super.onExposureCorrectionChanged(newValue, bounds, fingers);
            }

            @Override
            public void onVideoRecordingStart() {
                super.onVideoRecordingStart();
            }

            @Override
            public void onVideoRecordingEnd() {
                super.onVideoRecordingEnd();
            }

            @Override
            public void onPictureShutter() {
                super.onPictureShutter();
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            // Press: starts the progress bar and a new recording into a file named from the
            // current time, to the second.
            case MotionEvent.ACTION_DOWN:
                mProgressBar.start();
                String videoDateTimeStr = new SimpleDateFormat("yyyyMMdd_HHmmss")
                        .format(new Date());
                mVideo = CameraHelper.getOutputMediaFile(videoDateTimeStr, CameraHelper.MEDIA_TYPE_VIDEO);
                cameraView.takeVideo(mVideo);
                break;
            case MotionEvent.ACTION_UP:
                // A spinning, cancellable HUD with dimmed background covers the screen until
                // onVideoTaken dismisses it.
                if (hud == null) {
                    hud = KProgressHUD.create(this)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel("保存视频中...")
                            .setCancellable(true)
                            .setAnimationSpeed(2)
                            .setDimAmount(0.5f)
                            .show();
                }

                // stopVideo is called only while a recording is in progress. The recorded file
                // then arrives through onVideoTaken above.
                if (cameraView.isTakingVideo()) {
                    cameraView.stopVideo();
                }
                mProgressBar.stop();
                break;
            default:
                break;
        }
        // Returning true consumes the press, which Android needs in order to keep delivering the
        // later ACTION_UP to this listener.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through tryToBack like the reset button. It finishes without
        // setResult, so the caller sees RESULT_CANCELED.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            tryToBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void tryToBack() {
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Opens the system settings page for this app's details, then closes the camera screen.
     */
    private void showDenyDialog() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        startActivity(intent);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Starts true, so an empty grantResults array counts as granted. Any single denied
        // permission makes it false.
        boolean hasPermission = true;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                hasPermission = false;
                break;
            }
        }

        // Opens the camera only if every permission was granted and it is not already open, so a
        // repeated grant does not reopen it.
        if (hasPermission && !cameraView.isOpened()) {
            cameraView.open();
        }
    }
}
