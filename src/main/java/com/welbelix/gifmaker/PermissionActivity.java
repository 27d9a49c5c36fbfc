/*
 * Base activity that gives its subclasses one permission request flow, which reports back through
 * a single observer. askPermission drops permissions already held. When all are held, or the
 * platform is below SDK 23, it reports success at once; otherwise it requests the rest, going
 * through a consent dialog until that dialog has been shown. onRequestPermissionsResult then
 * reports the outcome for the matching request code, and showDenyDialog offers a way to this app's
 * settings page.
 */
package com.welbelix.gifmaker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

import com.welbelix.privacy.Policy;

import java.util.ArrayList;
import java.util.List;

public class PermissionActivity extends AppCompatActivity {
    public interface PermissionObserver {
        void onPermissionDone(boolean granted);
    }

    /**
     * Stores the observer before any check, so a newer call replaces an older observer whose
     * answer is still pending.
     */
    public void askPermission(String[] PERMISSIONS, PermissionObserver observer) {
        this.observer = observer;
        if (Build.VERSION.SDK_INT >= 23) {
            List<String> permissions = new ArrayList<String>();
            // For example, with read granted and write not granted, only write is requested.
            for (int i = 0; i < PERMISSIONS.length; i++) {
                int _permit = checkSelfPermission(PERMISSIONS[i]);
                if (_permit != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(PERMISSIONS[i]);
                }
            }

            if (permissions.size() > 0) {
                final String[] permission_array = new String[permissions.size()];
                permissions.toArray(permission_array);
                // Until the user has agreed once, the consent dialog describes the permissions
                // first; they are requested only after agreeing, and refusing reports them denied.
                if (!Policy.policyShowed(this)) {
                    Policy.showPermissionDesDialog(this, permissions, new Policy.PolicyClick() {
                        public void link1Clicked() {}
                        public void link2Clicked() {}
                        public void policyAllowClicked() {
                            requestPermissions(permission_array, 69922);
                        }
                        public void policyDenyClicked() {
                            if (PermissionActivity.this.observer != null) {
                                PermissionActivity.this.observer.onPermissionDone(false);
                            }
                        }
                    });
                    return ;
                }
                // This request code must match the one checked in onRequestPermissionsResult.
                requestPermissions(permission_array, 69922);
                return ;
            }
        }
        // Reached when nothing is missing or on SDK below 23, so the observer is called
        // synchronously, before askPermission returns.
        if (this.observer != null) {
            this.observer.onPermissionDone(true);
        }
    }

    /**
     * Shared by askPermission, the consent callbacks and the result handler. It is never cleared,
     * so later results still reach the last observer set.
     */
    PermissionObserver observer;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 69922) {
            // A partial grant counts as denial, because every entry must be granted.
            if (hasAllPermissionsGranted(grantResults)) {
                if (this.observer != null) {
                    this.observer.onPermissionDone(true);
                }
                // The user gave us permission.
            } else {
                if (this.observer != null) {
                    this.observer.onPermissionDone(false);
                }
                // We do not have permission. You cannot perform the task.
                // Disable the functionality that depends on this permission.
            }
        }
    }

    /**
     * 拒绝权限的提醒框
     */
    public void showDenyDialog() {
        // Only a positive button is set, so dismissing the dialog any other way leaves the
        // permissions as they are.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_dialog_alert);
        builder.setTitle("缺少必要的权限");
        builder.setMessage("您好，请您务必允许接下来的权限申请，这样app才能正常使用。否则app将无法正常使用");
        builder.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                gotoSettings();
            }
        });
        builder.create().show();
    }

    /**
     * 设置权限
     */
    private void gotoSettings() {
        // Opens the system details page for this app, which is identified by a package: URI built
        // from the app's own package name.
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * An empty result array, from an interrupted request, counts as not granted.
     */
    private boolean hasAllPermissionsGranted(int[] grantResults) {
        // Android 6 以下的版本默认有权限
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        if (grantResults.length == 0) {
            return false;
        }
        // For example, {GRANTED, DENIED} returns false at the second entry.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] !=
                    //当有任何权限获取失败，直接返回false
                    PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
