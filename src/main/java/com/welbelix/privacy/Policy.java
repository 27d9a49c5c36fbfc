/*
 * Shows a dialog that explains the requested permissions, or shows the user agreement and privacy
 * terms when no permissions are passed, and reports the user's choice through PolicyClick.
 * showPermissionDesDialog maps each recognized permission to a PermissionPolicy row and hands the
 * rows to PolicyAdapter inside a RecyclerView. It also turns the two 《…》 titles in the body text
 * into links that open a web page. Accepting stores the policy_showed key in default shared
 * preferences, and policyShowed later checks for that key; declining stores nothing.
 */
package com.welbelix.privacy;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class Policy {
public static final String TITLE = "应用需要下列权限才可以正常使用";
    private String title = TITLE;

    /**
     * Callbacks for the dialog outcome; showPermissionDesDialog calls only policyAllowClicked and
     * policyDenyClicked.
     */
    public interface PolicyClick {
        void link1Clicked();

        void link2Clicked();

        void policyAllowClicked();

        void policyDenyClicked();
    }


    /**
     * No instances are made, since every entry point is static.
     */
    private Policy() {
    }

    /**
     * Checks only that the key exists, not its value. The key is written only when the user
     * accepts with a non-null callback, so declining, or running below API 23, leaves this false.
     */
    public static boolean policyShowed(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.contains("policy_showed");
    }

    public static void showPermissionDesDialog(Context context, List<String> permissions, PolicyClick policyClick) {

        // Below API 23 permissions are granted at install time, so the dialog is skipped and
        // acceptance is reported at once, without storing policy_showed.
        if (Build.VERSION.SDK_INT < 23) {
            if (policyClick != null) {
                policyClick.policyAllowClicked();
            }
            return;
        }
        List<PermissionPolicy> list = new ArrayList<>();
        // A null list gives no rows. Entries must not be null. Only storage (READ_MEDIA_IMAGES from
        // Android 13 on) and phone state get a row, and a duplicate entry gives a duplicate row.
        for (int i = 0; permissions != null && i < permissions.size(); i++) {
            String permission = permissions.get(i);
            // Either storage permission yields the same row, keyed to WRITE_EXTERNAL_STORAGE, so a
            // list holding both gives two identical storage rows.
            if (permission.equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    || permission.equalsIgnoreCase(Manifest.permission.READ_MEDIA_IMAGES)) {
                PermissionPolicy permissionPolicy = new PermissionPolicy();
                permissionPolicy.setPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                permissionPolicy.setTitle("存储权限");
                permissionPolicy.setDes("缓存图片和视频，降低流量消耗。");
                permissionPolicy.setIcon(R.mipmap.icon_storage);
                permissionPolicy.setRequest(true);
                list.add(permissionPolicy);
            }
            if (permission.equalsIgnoreCase(Manifest.permission.READ_PHONE_STATE)) {
                PermissionPolicy permissionPolicy = new PermissionPolicy();
                permissionPolicy.setPermission(Manifest.permission.READ_PHONE_STATE);
                permissionPolicy.setTitle("手机/电话权限");
                permissionPolicy.setDes("校验IMEI&IMSI码，防止账号被盗。");
                permissionPolicy.setIcon(R.mipmap.icon_tel);
                permissionPolicy.setRequest(true);
                list.add(permissionPolicy);
            }

        }


        Dialog dialog = new Dialog(context, R.style.POLICY_DIALOG);
        // Neither an outside tap nor Back closes the dialog, so the user has to press one of the
        // three buttons to leave it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_policy);
        dialog.show();
        RecyclerView recyclerView = dialog.findViewById(R.id.rv_list);
        TextView textView = dialog.findViewById(R.id.tv_ok);
        // An empty row list still shows the dialog, for example when none of the given permissions
        // is storage or phone state, because the body text below depends on the size of
        // permissions, not on the row count.
        PolicyAdapter policyAdapter = new PolicyAdapter(context, list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(policyAdapter);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (policyClick != null) {
                    // commit writes synchronously, so policyShowed already returns true by the
                    // time policyAllowClicked runs; with a null callback nothing is stored.
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("policy_showed", 1).commit();
                    policyClick.policyAllowClicked();
                }
            }
        });
        // Behaves the same as tv_ok; in agreement mode its label is replaced with the accept text
        // below.
        dialog.findViewById(R.id.tv_request).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (policyClick != null) {
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("policy_showed", 1).commit();
                    policyClick.policyAllowClicked();
                }
            }
        });
        dialog.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining dismisses the dialog without recording anything, so policyShowed stays
                // false and the dialog can be shown again.
                dialog.dismiss();
                if (policyClick != null) {
                    policyClick.policyDenyClicked();
                }
            }
        });
        String des = "";
        // A non-empty list gives the short permission note, while a null or empty list turns the
        // dialog into the agreement prompt by changing its title and accept label.
        if (permissions != null && permissions.size() != 0) {
            des = "您可以阅读《用户协议》和《隐私政策》详细了解权限使用以及您所享有的相关权利。";
        } else {
            TextView tv_title = dialog.findViewById(R.id.tv_title);
            tv_title.setText("用户协议与隐私保护");
            TextView tv_request = dialog.findViewById(R.id.tv_request);
            tv_request.setText("同意");
            des = "我们将严格遵守相关法律法规和隐私政策保护您的个人信息。程序运行过程中可能会采集您的设备信息用来统计运行情况，所有信息都会匿名化处理。当您阅读并同意隐私政策后，我们才会开始数据的收集和上报，这样能给您带来更好的使用体验。请您阅读并同意《用户协议》和《隐私政策》。";
        }

        TextView tv_text = dialog.findViewById(R.id.tv_text);
        // The spans need the text to contain two 《…》 pairs. The brackets are included in the links.
        int index1 = des.indexOf("《");
        // Example: if 《用户协议》 starts at index k, index1 is k and the first 》 is at k+5, so index2
        // is k+6 and the span covers all six characters.
        int index2 = des.indexOf("》") + 1;
        // Searching from index1 + 1 finds the second opening bracket; a result of -1 means only
        // the first link is made.
        int index3 = des.indexOf("《", index1 + 1);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(des);
        //第一处链接
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // The first link is the user agreement.
                Uri uri = Uri.parse("http://policy.example/agreement.html");
                // ACTION_VIEW on an http Uri leaves the choice of app that opens the page to the
                // system.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
            }
        };
        builder.setSpan(clickableSpan, index1, index2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_text.setText(builder);
        //设置字体颜色
        ForegroundColorSpan span = new ForegroundColorSpan(context.getResources().getColor(R.color.link));
        builder.setSpan(span, index1, index2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        //设置可以点击后的现象，必须设置如下方法
        tv_text.setMovementMethod(LinkMovementMethod.getInstance());
        tv_text.setText(builder);
        //第二处链接
        if (index3 != -1) {
            ClickableSpan clickableSpan2 = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Uri uri = Uri.parse("http://policy.example/privacy.html");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);
                }
            };
            // lastIndexOf finds the closing bracket of the second pair, given that the text holds
            // exactly two pairs.
            builder.setSpan(clickableSpan2, index3, des.lastIndexOf("》") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv_text.setText(builder);
            //设置字体颜色
            ForegroundColorSpan span2 = new ForegroundColorSpan(context.getResources().getColor(R.color.link));
            builder.setSpan(span2, index3, des.lastIndexOf("》") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            //设置可以点击后的现象，必须设置如下方法
            tv_text.setMovementMethod(LinkMovementMethod.getInstance());
            // This last setText leaves the TextView showing the builder with both link spans and
            // both colors.
            tv_text.setText(builder);
        }


    }


}
