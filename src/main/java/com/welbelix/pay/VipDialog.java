/*
 * Shows a membership dialog and a login action sheet through one lazily created shared instance.
 * showDialog stores the activity and the built AlertDialog in fields, which tryBuyVip and
 * showLogin use later; showLogin relies on the activity from an earlier showDialog call. VIP
 * status is read from DataManager when the dialog is built and again on each button click, so the
 * buttons act on the status at click time.
 */
package com.welbelix.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.welbelix.gifmaker.DataManager;
import com.welbelix.gifmaker.R;
import com.welbelix.lib.MMAlert;

import java.util.ArrayList;

public class VipDialog
{	
	private String title = null;
	private Activity mActivity;
	private AlertDialog mAlertDialog;
	private View.OnClickListener mRewardListener = null;
	private boolean rewarded = false;

	/**
	 * Created on the first sharedInstance call and reused, so each showDialog call overwrites the
	 * activity, title and dialog left by the previous one.
	 */
	private static VipDialog g_instance = null;
	
	public static VipDialog sharedInstance() {
		if (g_instance == null) {
			g_instance = new VipDialog();
		}
		return g_instance;
	}
	
	/**
	 * Both shorter overloads pass null for the missing title and reward listener.
	 */
	public void showDialog(final Activity activity, final View.OnClickListener listener, final View.OnClickListener failListener) {
		showDialog(activity, null, listener, failListener, null);
	}

	public void showDialog(final Activity activity, String dialogTitle, final View.OnClickListener listener, final View.OnClickListener failListener) {
		showDialog(activity, dialogTitle, listener, failListener, null);
	}
	
	public void showDialog(final Activity activity, String dialogTitle, final View.OnClickListener listener, final View.OnClickListener failListener, final View.OnClickListener rewardListener) {
		this.mActivity = activity;
		this.title = dialogTitle;
		this.mRewardListener = rewardListener;
		
		View v = LayoutInflater.from(activity).inflate(R.layout.dialog_vip, null);
		
		mAlertDialog = new AlertDialog.Builder(activity)
	    .setView(v)
	    .create();
		
		mAlertDialog.setCanceledOnTouchOutside(true);
		mAlertDialog.show();
	
		TextView tvTitle = (TextView)v.findViewById(R.id.tv_title);
		Button btnOK = (Button) v.findViewById(R.id.btn_ok);
		Button btnCancel = (Button) v.findViewById(R.id.btn_cancel);
		
		// Text stays as inflated unless replaced here; for a non-member the cancel button is
		// hidden, so only members can reach its clipboard action.
		if (DataManager.sharedManager().isVip()) {
			tvTitle.setText("会员服务");
			btnOK.setText("您已是会员，谢谢支持");
		}
		else {
			if (title != null) {
				tvTitle.setText(title);
			}
			btnCancel.setVisibility(View.GONE);
		}
		
		
		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (DataManager.sharedManager().isVip()) {
					mAlertDialog.dismiss();
				}
				else {
					tryBuyVip(listener);
				}
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (DataManager.sharedManager().isVip()) {
					// Copies a fixed contact account name to the clipboard and tells the user it
					// was copied.
					ClipboardManager cmb = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE); 
	                cmb.setText("vip_service01");
	                Toast.makeText(activity, "请联系微信号(vip_service01),已复制", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	
	private void tryBuyVip(View.OnClickListener listener) {
		// Acts only when the status reads VIP, showing a thank-you toast and closing the dialog
		// stored by showDialog.
		boolean isVip = DataManager.sharedManager().isVip();
		
		if ( isVip ) {
			Toast.makeText(mActivity, "您之前购买过会员，谢谢您的支持", Toast.LENGTH_LONG).show();
			mAlertDialog.dismiss();
		}
	}
	
	/**
	 * Callback run for a chosen action-sheet row in showLogin.
	 */
	static public interface Operator
	{
		public void work();
	}
	
	static public interface ShowLoginInterface {
		public void loginFinished(boolean success);
	}
	
	public void showLogin(String title, final ShowLoginInterface loginInterface) {
		ArrayList<MMAlert.ItemType> loginList = new ArrayList<MMAlert.ItemType>();
        // Kept parallel to loginList, so the callback at index i belongs to the row at index i.
        final ArrayList<Operator> loginCallbackList  = new ArrayList<Operator>();
        
        MMAlert.ItemType item;
        item = MMAlert.newItemType();
        item.item = "使用微信登录";
        loginList.add(item);
        loginCallbackList.add(new Operator() {
			
			public void work() {
			}
		});

        MMAlert.ItemType[] items= new MMAlert.ItemType[ loginList.size() ];
		
        loginList.toArray(items);
        
        MMAlert.showAlert(mActivity, title, MMAlert.ActionSheetStyle.ACTIONSHEET_STYLE_TEXT,
                items, null, new MMAlert.OnAlertSelectId(){
					public void onClick(int whichButton) {
						// Indexes past the callback list are ignored; with the single row here,
						// that is any index from 1 up.
						if ( whichButton < loginCallbackList.size() ) {
							loginCallbackList.get(whichButton).work();
						}
					}
				});
	}
}
