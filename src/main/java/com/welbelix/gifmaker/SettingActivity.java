/*
 * Builds the settings screen and wires each control to shared app state or to another screen. The
 * GIF size and frame-rate pickers and the watermark switch read and write the DataManager
 * singleton, and their labels are filled from it when the screen is created. The rate, feedback,
 * contact, cache and privacy buttons hand off to other apps, the clipboard or the Fresco image
 * pipeline, and most of them ignore any failure. When RemoteManager reports review mode, the rate
 * button and the recommended-apps section are hidden; otherwise one tappable row is inflated per
 * recommended app, each opening that app's store listing. showLogin builds an action sheet whose
 * rows are matched by position to a parallel list of Operator callbacks.
 */
package com.welbelix.gifmaker;

import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.githang.statusbar.StatusBarCompat;
import com.welbelix.lib.AppInfo;
import com.welbelix.lib.DisplayUtil;
import com.welbelix.lib.MMAlert;
import com.welbelix.lib.PackageUtils;
import com.welbelix.lib.RemoteManager;
import com.welbelix.pay.VipDialog;

import java.util.ArrayList;

public class SettingActivity extends AppCompatActivity
{
    SwitchCompat showSwitch;
    TextView tv_dimension, tv_fps;
    /**
     * Picker labels whose index order must match the if-chains in the dialog listeners: index 1 is
     * stored as 400 and shown as "400x400".
     */
    final String[] dimensions = {"200x200", "400x400", "600x600", "800x800"};
    /**
     * Indexes 0 to 4 map to 5, 10, 15, 20 and 30 in the frame-rate listener, so reordering this
     * array without that chain shows one rate and stores another.
     */
    final String[] fps = {"5 frames/second", "10 frames/second", "15 frames/second", "20 frames/second", "30 frames/second"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting2);

        // Makes the status bar translucent so the layout draws beneath it, then gives the
        // status_bar view to DisplayUtil.updateNouch.
        StatusBarCompat.setTranslucent(getWindow(), true);
        StatusBarCompat.setLightStatusBar(getWindow(), false);
        DisplayUtil.updateNouch(findViewById(R.id.status_bar), this);

        ((ImageButton)findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((Button)findViewById(R.id.btn_purchase)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Any throwable from the shared VipDialog is swallowed, so the settings screen
                // stays open unchanged.
                try
                {
                    VipDialog.sharedInstance().showDialog(SettingActivity.this, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                }
                catch (Throwable e)
                {

                }
            }
        });

        findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
            }
        });

        Button loginBtn = (Button)findViewById(R.id.btn_login);

        loginBtn.setText("登录");
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the profile screen; onResume sets this button's label again when the user
                // comes back.
                ProfileActivity.startProfile(SettingActivity.this);
            }
        });

        tv_dimension = findViewById(R.id.tv_quality);
        tv_fps = findViewById(R.id.tv_fps);

        // Both sides come from the same stored value, so a stored 600 reads "600x600" and matches
        // the picker's own labels.
        tv_dimension.setText(DataManager.sharedManager().maxDimension() + "x" + DataManager.sharedManager().maxDimension());
        tv_fps.setText(DataManager.sharedManager().framePerSecond() + " frames/second");

        final View.OnClickListener dimensionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
                builder.setTitle("Gif Dimension");
                builder.setItems(dimensions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The selected row index picks the value: tapping the third row gives
                        // which == 2, stores 600 and shows "600x600". An index past 3 would store
                        // nothing but would still index the array below.
                        if (which == 0) {
                            DataManager.sharedManager().setMaxDimension(200);
                        } else if (which == 1) {
                            DataManager.sharedManager().setMaxDimension(400);
                        } else if (which == 2) {
                            DataManager.sharedManager().setMaxDimension(600);
                        } else if (which == 3) {
                            DataManager.sharedManager().setMaxDimension(800);
                        }

                        tv_dimension.setText(dimensions[which]);
                    }
                });
                builder.show();
            }
        };
        // The same listener is attached to two views, so tapping either one opens the same picker.
        findViewById(R.id.btn_dimension).setOnClickListener(dimensionClickListener);
        findViewById(R.id.btn_dimension2).setOnClickListener(dimensionClickListener);

        showSwitch = (SwitchCompat)findViewById(R.id.toggle_watermark);
        showSwitch.setChecked(DataManager.sharedManager().showWatermark());
        showSwitch.setTextOn("On");
        showSwitch.setTextOff("Off");
        showSwitch.setShowText(true);
        showSwitch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Flips the stored value and then sets the switch from the store, so what the
                // switch shows is always what was saved, not just the toggle's own state.
                DataManager.sharedManager().setShowWatermark(!DataManager.sharedManager().showWatermark());
                showSwitch.setChecked(DataManager.sharedManager().showWatermark());
            }
        });

        final View.OnClickListener fpsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
                builder.setTitle("Gif Frame Rate");
                builder.setItems(fps, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Same index mapping as the size picker: which == 4 stores 30 and shows
                        // "30 frames/second".
                        if (which == 0) {
                            DataManager.sharedManager().setFramePerSecond(5);
                        } else if (which == 1) {
                            DataManager.sharedManager().setFramePerSecond(10);
                        } else if (which == 2) {
                            DataManager.sharedManager().setFramePerSecond(15);
                        } else if (which == 3) {
                            DataManager.sharedManager().setFramePerSecond(20);
                        } else if (which == 4) {
                            DataManager.sharedManager().setFramePerSecond(30);
                        }

                        tv_fps.setText(fps[which]);
                    }
                });
                builder.show();
            }
        };
        findViewById(R.id.btn_fps).setOnClickListener(fpsClickListener);
        findViewById(R.id.btn_fps2).setOnClickListener(fpsClickListener);

        Button rateBtn = (Button) findViewById(R.id.btn_rate);
        rateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opens this app's store listing through the market scheme; if no store app can
                // take it, the exception is caught and the screen is left as it is.
                try
                {
                    Intent intent = new Intent("android.intent.action.VIEW",
                            Uri.parse("market://details?id="+ UIApplication.getApp().getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                catch (Throwable e)
                {

                }
            }
        });

        // In review mode the rate button is removed from the layout instead of being disabled.
        if (RemoteManager.sharedManager().inReview()) {
            rateBtn.setVisibility(View.GONE);
        }

        findViewById(R.id.btn_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try
                {
                    // Puts the feedback address on the clipboard before the toast, so the toast
                    // only appears after the copy has succeeded.
                    ClipboardManager clipboard = (ClipboardManager) SettingActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText("feedback@gifmaker.example");

                    Toast.makeText(SettingActivity.this, "Please contact with email feedback@gifmaker.example, copied", Toast.LENGTH_LONG).show();
                }
                catch (Throwable e)
                {

                }
            }
        });

        ((Button)findViewById(R.id.btn_contact)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try
                {
                    PackageUtils.jumpToWeiboProfileInfo(SettingActivity.this,"0000000000");
                }
                catch (Throwable e)
                {

                }
            }
        });

        findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    // Clears Fresco's disk caches; "Succeed" is shown only when that call returns
                    // without throwing.
                    Fresco.getImagePipeline().clearDiskCaches();
                    Toast.makeText(SettingActivity.this, "Succeed", Toast.LENGTH_SHORT).show();
                }
                catch (Throwable e)
                {

                }
            }
        });

        findViewById(R.id.btn_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands the privacy page to whatever app handles ACTION_VIEW for an https link.
                Uri uri = Uri.parse("https://gifmaker.example/privacy/gifmaker_en.html");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        // Sets up Fresco before the loop below loads the app icons into SimpleDraweeView rows.
        Fresco.initialize(this);
        TextView appsTV = findViewById(R.id.header_apps);
        LinearLayout appsHolder = findViewById(R.id.container_apps);

        // The return ends onCreate, so no recommended-app rows are inflated and both the header
        // and the container stay hidden.
        if (RemoteManager.sharedManager().inReview())
        {
            appsTV.setVisibility(View.GONE);
            appsHolder.setVisibility(View.GONE);
            return;
        }

        ArrayList<AppInfo> appInfos = RemoteManager.sharedManager().recommandApps;

        // A null list is treated as empty and no rows are added.
        for (int i = 0; appInfos != null && i < appInfos.size(); i++)
        {
            final AppInfo appInfo = appInfos.get(i);
            // The row is inflated against appsHolder with attachToRoot false, so the container's
            // layout params apply, and it is then added by hand.
            ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.item_app, appsHolder, false);
            appsHolder.addView(viewGroup);

            Uri iconUri = Uri.parse(appInfo.iconUrl);
            SimpleDraweeView draweeView = (SimpleDraweeView) viewGroup.findViewById(R.id.imageView);
            draweeView.setImageURI(iconUri);

            TextView tvTitle = (TextView) viewGroup.findViewById(R.id.tv_title);
            tvTitle.setText(appInfo.title);

            TextView tvDesc = (TextView) viewGroup.findViewById(R.id.tv_desc);
            tvDesc.setText(appInfo.desc);

            Button btnDownload = (Button) viewGroup.findViewById(R.id.btn_download);
            btnDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The download button and the whole row both open the same store listing for
                    // this appInfo.
                    downloadApp(appInfo);
                }
            });

            viewGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    downloadApp(appInfo);
                }
            });
        }
    }

    /**
     * Sets the login button's label on every return to the screen, for example after coming back
     * from the profile screen.
     */
    public void onResume()
    {
        super.onResume();

        Button loginBtn = (Button)findViewById(R.id.btn_login);

        loginBtn.setText("登录");

    }

    /**
     * A single action run when its matching action-sheet row is chosen.
     */
    public interface Operator
    {
        void work();
    }

    /**
     * Builds row labels in types and their actions in opers, both in the same order, so that the
     * row index reported by MMAlert selects the action.
     */
    public void showLogin(String subScribleKey, VipDialog.ShowLoginInterface showLoginInterface)
    {
        ArrayList<Operator> opers = new ArrayList<Operator>();

        ArrayList<MMAlert.ItemType> types = new ArrayList<MMAlert.ItemType>();

        MMAlert.ItemType weichatLoginType = MMAlert.newItemType();
        weichatLoginType.item = "使用微信登录";

        types.add(weichatLoginType);

        opers.add(new Operator() {
            @Override
            public void work() {

            }
        });


        // Copies the labels into an array sized to the list, because MMAlert.showAlert takes an
        // array.
        MMAlert.ItemType [] typeArray = new MMAlert.ItemType[types.size()];
        types.toArray(typeArray);

        MMAlert.showAlert(this,
                subScribleKey,
                MMAlert.ActionSheetStyle.ACTIONSHEET_STYLE_TEXT,
                typeArray,
                null, new MMAlert.OnAlertSelectId() {
                    @Override
                    public void onClick(int which) {
                        // An index equal to or past the number of operators does nothing, so a row
                        // with no matching action is ignored.
                        if (which < opers.size())
                        {
                            opers.get(which).work();
                        }
                    }
                });
    }

    private void downloadApp(AppInfo appInfo)
    {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + appInfo.packageName));

        // Starts the store in its own task rather than on top of this activity's task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // As for the rate button, a device without a store app leaves the screen as it is.
        try
        {
            startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
        }
    }

    /**
     * Does no work beyond the superclass call.
     */
    public void onPause()
    {
        super.onPause();
    }
}
