/*
 * Shows the user's profile screen, with buttons to go back, open the VIP dialog, log out and
 * cancel the account. onCreate wires each button. The VIP button passes refreshInfo as the
 * dialog's first callback, so the button label can change once the dialog reports back. Log-out
 * and cancellation each build a one-item action sheet through MMAlert, keep a parallel list of
 * Operator callbacks, and run the callback whose index matches the selected item. VIP status is
 * read from DataManager.
 */
package com.welbelix.gifmaker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.welbelix.lib.MMAlert;
import com.welbelix.pay.VipDialog;

import java.util.ArrayList;

public class ProfileActivity extends AppCompatActivity {


    KProgressHUD progressHud;

    //外界直接调用这个方法来跳转到profile页面
    public  static  void startProfile(Activity caller){

        // The caller Activity serves as the context, so no new-task flag is needed to start the
        // screen.
        Intent intent = new Intent();
        intent.setClass(caller,ProfileActivity.class);
        caller.startActivity(intent);

    }


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        //绑定事件
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finish();
            }
        });


        // Must run after setContentView, because refreshInfo looks up btn_vip in the inflated
        // layout.
        refreshInfo();



        findViewById(R.id.btn_vip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The first listener re-reads VIP status so the label reflects a purchase made in
                // the dialog.
                VipDialog.sharedInstance().showDialog(ProfileActivity.this, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                //先刷新界面显示的用户信息
                                refreshInfo();

                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {


                            }
                        });
            }
        });

        findViewById(R.id.btn_logOut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                tryLogOut();

            }
        });


        //注销账户
        findViewById(R.id.btn_zhuxiao).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                tryZhuxiao();
            }
        });



    }




    //注销账户
    public void  tryZhuxiao(){

        // itemNames and callbacks are parallel: the item at index i runs the Operator at index i,
        // so any added item needs its callback added at the same position.
        ArrayList<MMAlert.ItemType>     itemNames = new ArrayList<MMAlert.ItemType>();

        ArrayList<Operator>    callbacks = new ArrayList<>();

        MMAlert.ItemType  item = MMAlert.newItemType();

        item.item  = "注销账户";

        itemNames.add(item);
        callbacks.add(new Operator() {
            @Override
            public void work() {

                // Cancellation here shows a toast and closes the profile screen; nothing else is
                // done in this callback.
                Toast.makeText(ProfileActivity.this, "注销成功", Toast.LENGTH_SHORT).show();

                finish();

            }
        });


        // MMAlert takes an array, so the list is copied into one sized exactly to it.
        MMAlert.ItemType[] itemNameArray =  new MMAlert.ItemType[itemNames.size()];

        itemNames.toArray(itemNameArray);


        MMAlert.showAlert(this,"您是否确认注销账户?我们会在14天内对您的资料进行资料审核。",
                MMAlert.ActionSheetStyle.ACTIONSHEET_STYLE_TEXT,
                itemNameArray,
                null,
                new MMAlert.OnAlertSelectId() {
                    @Override
                    public void onClick(int whichButton) {

                        // With one item, index 0 runs the callback, and any index from 1 upward is
                        // ignored.
                        if(whichButton < callbacks.size()){

                            Operator callback = callbacks.get(whichButton);
                            callback.work();
                        }

                    }
                }
        );


    }//tryZhuxiao


    //尝试退出登陆
    public  void  tryLogOut(){

        ArrayList<MMAlert.ItemType>     itemNames = new ArrayList<MMAlert.ItemType>();

        ArrayList<Operator>    callbacks = new ArrayList<>();

        MMAlert.ItemType  item = MMAlert.newItemType();

        item.item  = "退出登录";

        itemNames.add(item);
        callbacks.add(new Operator() {
            @Override
            public void work() {

                // Logging out in this callback only closes the profile screen.
                finish();
            }
        });


        MMAlert.ItemType[] itemNameArray =  new MMAlert.ItemType[itemNames.size()];

        itemNames.toArray(itemNameArray);


        MMAlert.showAlert(this,"退出登录后，会员信息也会一并退出。您的历史记录仍会保留。",
                MMAlert.ActionSheetStyle.ACTIONSHEET_STYLE_TEXT,
                itemNameArray,
                null,
                new MMAlert.OnAlertSelectId() {
                    @Override
                    public void onClick(int whichButton) {

                        // Same bound check as in tryZhuxiao: only indexes that have a registered
                        // callback run anything.
                        if(whichButton < callbacks.size()){

                            Operator callback = callbacks.get(whichButton);
                            callback.work();
                        }

                    }
                }
        );


    }//tryLogOut





    /**
     * A no-argument action stored for each action sheet item and run when that item is picked.
     */
    public interface  Operator{
        public void  work();
    };



    //刷新界面上的用户的信息
    public void  refreshInfo(){

        // The label only changes for VIP users; otherwise the layout's text stays, and it is never
        // set back.
        if(DataManager.sharedManager().isVip()){
            ((Button)findViewById(R.id.btn_vip)).setText("升级为会员(已开通，谢谢支持)");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUserInfo();
    }


    private void updateUserInfo() {

    }



}
