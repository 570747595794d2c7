/*
 * Shows the current account's login type and name, and offers binding, password change and account
 * switching. onStart reads the saved user name, login method, email, Facebook bind flag and public
 * contact texts from SharedPrefsUtils, then decides whether the bind button is active. onClick
 * uses the same login method, email and flag fields to send a bind tap to BindEmailDialog or
 * FacebookBindDialog. One instance is kept in a static field for the last activity given, and
 * dismiss clears that field so the next getInstance builds a fresh dialog.
 */
package com.obriBex.sdk.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obriBex.sdk.ChangePwdActivity;
import com.obriBex.sdk.LoginSDKActivity;
import com.obriBex.sdk.R;
import com.obriBex.sdk.config.SdkConfig;
import com.obriBex.sdk.util.AppUtils;
import com.obriBex.sdk.util.CommonUtils;
import com.obriBex.sdk.util.SharedPrefsUtils;

public class BindAccountDialog extends Dialog implements View.OnClickListener {

    /**
     * Holds the dialog for the last activity passed to getInstance; dismiss sets it back to null.
     */
    private static BindAccountDialog instance;
    private Context appContext = null;
    private Activity activity = null;
    private TextView accountValueText, accountTypeText, publicEmailText, publicFansText, publicEmailTips, publicFansTips;
    private TextView bindButton;
    /**
     * loginMethod, fbBindState and email are filled in onStart and read by onClick, so a click
     * sees the values from the most recent start.
     */
    private String loginMethod;
    private String fbBindState;
    private String email;
    private final String logTag = com.obriBex.sdk.util.SdkConfig.logTag;
    String serverUrl = SdkConfig.facebookBindUrl;
    String pendingEmail = "", pendingPassword = "", pendingUserName = "", pendingToken = "", channelName = com.obriBex.sdk.util.SdkConfig.payChannel, loginChannel = com.obriBex.sdk.util.SdkConfig.loginChannel;
    /**
     * Shared by both buttons of the switch prompt. Confirm opens LoginSDKActivity with type
     * changeAccount; CLEAR_TOP finishes activities above an existing LoginSDKActivity in its task,
     * and dismiss then drops this dialog and its singleton. Cancel does nothing here, as the alert
     * closes itself.
     */
    DialogInterface.OnClickListener switchListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case AlertDialog.BUTTON_POSITIVE:
                    Intent intent = new Intent(activity, LoginSDKActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("type", "changeAccount");
                    activity.startActivity(intent);
                    dismiss();
                    break;
                case AlertDialog.BUTTON_NEGATIVE:
                    break;

            }
        }
    };

    /**
     * The style is looked up by name at run time. The application context is kept for string
     * lookups, while the activity is needed to start activities, build child dialogs and read
     * preferences.
     */
    private BindAccountDialog(Activity context) {
        super(context, CommonUtils.getStyleId(context, "sdkOverseaDialogStyle"));
        appContext = context.getApplicationContext();
        activity = context;
    }

    /**
     * A dialog created with a different activity is replaced by one for this activity.
     */
    public static BindAccountDialog getInstance(Activity context) {
        if (null == instance || instance.activity != context) {
            instance = new BindAccountDialog(context);
        }
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, as Android requires window features to be requested
        // before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View contentView = LayoutInflater.from(getContext()).inflate(CommonUtils.getLayoutId(getContext(), ("sdk_bind_account_v2")), null);
        // Width and height both use the layout_dialog_width dimension, so the content area is
        // square.
        this.setContentView(contentView, new LinearLayout.LayoutParams(CommonUtils.getDimenSize(getContext(), ("layout_dialog_width")), CommonUtils.getDimenSize(getContext(), ("layout_dialog_width"))));
        // Views are found by tag, not id; onClick later compares the same tag strings to pick an
        // action.
        bindButton = (TextView) contentView.findViewWithTag("tv_bind_account");
        bindButton.setOnClickListener(this);
        contentView.findViewWithTag("tv_change_password").setOnClickListener(this);
        contentView.findViewWithTag("tv_switch_account").setOnClickListener(this);
        accountTypeText = (TextView) contentView.findViewWithTag("tv_account2");
        accountValueText = (TextView) contentView.findViewWithTag("tv_account3");
        publicEmailText = (TextView) contentView.findViewWithTag("tv_account_tips");
        publicFansText = (TextView) contentView.findViewWithTag("tv_account_tips2");
        publicEmailTips = (TextView) contentView.findViewWithTag("tv_tips");
        publicFansTips = (TextView) contentView.findViewWithTag("tv_tips1");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // getInstance is called before each getValue and its return is ignored; each read passes
        // an empty string as the default.
        SharedPrefsUtils.getInstance(activity);
        String userName = (String) SharedPrefsUtils.getValue(activity, "userName", "");
        SharedPrefsUtils.getInstance(activity);
        loginMethod = (String) SharedPrefsUtils.getValue(activity, "loginMethod", "");
        SharedPrefsUtils.getInstance(appContext);
        fbBindState = (String) SharedPrefsUtils.getValue(appContext, "fbBind", "");
        SharedPrefsUtils.getInstance(activity);
        email = (String) SharedPrefsUtils.getValue(activity, "email", "");
        SharedPrefsUtils.getInstance(activity);
        String publicFans = (String) SharedPrefsUtils.getValue(activity, "publicFans", "");
        SharedPrefsUtils.getInstance(activity);
        String publicEmail = (String) SharedPrefsUtils.getValue(activity, "publicEmail", "");
        // An empty or unknown login method leaves the type and value texts as the layout set them,
        // and every bind button check below also skips it.
        if (loginMethod.equals("guest")) {
            accountTypeText.setText(R.string.sdk_account_guest_text);
            accountValueText.setText(userName);
        } else if (loginMethod.equals("emailMethod")) {
            accountTypeText.setText(R.string.sdk_account_90_text);
            accountValueText.setText(email);
        } else if (loginMethod.equals("facebookLogin")) {
            accountTypeText.setText(R.string.sdk_account_FB_text);
            accountValueText.setText(userName);
        }
        // Each tip line is hidden when its saved text is empty.
        if (TextUtils.isEmpty(publicFans)) {
            publicFansTips.setVisibility(View.INVISIBLE);
        }
        if (TextUtils.isEmpty(publicEmail)) {
            publicEmailTips.setVisibility(View.INVISIBLE);
        }
        AppUtils.logDebug(logTag, "publicFans==" + publicFans);
        AppUtils.logDebug(logTag, "publicEmail==" + publicEmail);
        publicEmailText.setText(publicEmail);
        publicFansText.setText(publicFans);
        SharedPrefsUtils.getInstance(activity);
        // Reads email again into a local that shadows the field; both come from the same key in
        // the same call, and onClick uses the field.
        String email=(String) SharedPrefsUtils.getValue(activity, "email", "");
        AppUtils.logDebug(logTag, "BindAccountDialog=email=" + email);
        // Bind button state per login method. Facebook accounts are offered email binding until an
        // email is saved. Email accounts are offered Facebook binding while fbBind is "0" and
        // shown as bound when it is "1"; any other value leaves the button as it was.
        if (loginMethod.equals("facebookLogin")&& TextUtils.isEmpty(email)) {
            bindButton.setBackgroundResource(R.drawable.sdk_button_selector);
            bindButton.setText(R.string.sdk_account_bind);
            bindButton.setClickable(true);
        }else if(loginMethod.equals("facebookLogin")&&!TextUtils.isEmpty(email)){
            bindButton.setBackgroundResource(R.drawable.sdk_btn_no_bg);
            bindButton.setText(R.string.sdk_has_bind);
            bindButton.setClickable(false);
        }
        if (loginMethod.equals("emailMethod") && fbBindState.equals("0")) {
            bindButton.setBackgroundResource(R.drawable.sdk_button_selector);
            bindButton.setText(R.string.sdk_account_bind);
            bindButton.setClickable(true);
        } else if (loginMethod.equals("emailMethod") && fbBindState.equals("1")) {
            bindButton.setBackgroundResource(R.drawable.sdk_btn_no_bg);
            bindButton.setText(R.string.sdk_has_bind);
            bindButton.setClickable(false);
        }
        if (loginMethod.equals("guest")) {
            // A guest is offered binding if fbBind is "0" or no email is saved. Example: a guest
            // with a saved email and fbBind "1" gets the disabled bound button, and so does one
            // with an email and fbBind "", since neither test passes.
            if (fbBindState.equals("0") || TextUtils.isEmpty(email)) {
                bindButton.setBackgroundResource(R.drawable.sdk_button_selector);
                bindButton.setText(R.string.sdk_account_bind);
                bindButton.setClickable(true);
            } else {
                bindButton.setBackgroundResource(R.drawable.sdk_btn_no_bg);
                bindButton.setText(R.string.sdk_has_bind);
                bindButton.setClickable(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the three views registered in onCreate call this, so the tag decides the action.
        // The bind branch follows the login method: a guest without email binds an email first, a
        // guest with email goes on to Facebook, a Facebook user without email binds an email, and
        // an email user with fbBind "0" binds Facebook.
        if (v.getTag().equals("tv_bind_account")) {
            if (loginMethod.equals("guest") && TextUtils.isEmpty(email)) {
                BindEmailDialog.getInstance(activity).show();
            } else if (loginMethod.equals("guest") && !TextUtils.isEmpty(email)) {
                FacebookBindDialog.getInstance(activity).show();
            }
            if(loginMethod.equals("facebookLogin") && TextUtils.isEmpty(email)) {
                BindEmailDialog.getInstance(activity).show();
            }
            if (loginMethod.equals("emailMethod") && fbBindState.equals("0")) {
                FacebookBindDialog.getInstance(activity).show();
            }

        } else if (v.getTag().equals("tv_change_password")) {
            openChangePasswordPage();
        } else if (v.getTag().equals("tv_switch_account")) {
            showSwitchAccountDialog();
        }
    }

    /**
     * setButton and setButton2 are the older AlertDialog calls for the positive and negative
     * buttons, so switchListener sees BUTTON_POSITIVE for confirm and BUTTON_NEGATIVE for cancel.
     */
    private void showSwitchAccountDialog() {
        String confirm = appContext.getString(R.string.sdk_confirm);
        String cancel = appContext.getString(R.string.sdk_cancel);
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setTitle(R.string.sdk_account_tips2);
        dialog.setButton(confirm, switchListener);
        dialog.setButton2(cancel, switchListener);
        dialog.show();
    }

    /**
     * Opens ChangePwdActivity with forgetPwdUrl under the mHomeUrl extra; this dialog stays open
     * behind it.
     */
    private void openChangePasswordPage() {
        Intent intent = new Intent(activity, ChangePwdActivity.class);
        intent.putExtra("mHomeUrl", SdkConfig.forgetPwdUrl);
        activity.startActivity(intent);

    }

    @Override
    public void dismiss() {
        if (instance != null) {
            instance = null;
        }
        super.dismiss();
    }
}
