/*
 * Prompts the user to update when the required version string differs from the installed one and
 * sends them to the market. In forced mode the dialog cannot be closed: the negative button exits
 * the app, and the positive button is rebound so the prompt stays after the market opens. A
 * Handler reacts to progress, completion and failure messages, and on completion calls installApk,
 * which opens the APK at apkPath and exits the app.
 */
package com.obriBex.sdk.config;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obriBex.sdk.R;
import com.obriBex.sdk.util.ActivityStack;
import com.obriBex.sdk.util.AppUtils;

import java.io.File;

public class UpdateManager {
    private String maskText = "**********************";
    private Context context;
    private String requiredVersion;
    private String installedVersion;
    private boolean forceUpdate;
    private boolean downloading = false;
    private ProgressBar progressBar;
    private AlertDialog downloadDialog;
    private AlertDialog updateDialog;
    private String apkPath;
    private TextView progressText;
    private int progress;

    /**
     * requiredVersion must not be null, because showUpdateDialog calls equals on it.
     */
    public UpdateManager(Context context, String requiredVersion, String installedVersion, boolean forceUpdate) {
        this.context = context;
        this.requiredVersion = requiredVersion;
        this.installedVersion = installedVersion;
        this.forceUpdate = forceUpdate;
    }

    public void showUpdateDialog() {
        String updateDescription = context.getString(R.string.sdk_version_updateDescription);
        String title = context.getString(R.string.sdk_version_title);
        String nowUpdate = context.getString(R.string.sdk_version_now_update);
        String nextTimeUpdate = context.getString(R.string.sdk_version_nextTime_update);
        String laterUpdate = context.getString(R.string.sdk_version_later_update);
        // Exact string comparison: any difference shows the dialog, so "1.2" against "1.2.0" still
        // prompts.
        if (requiredVersion.equals(installedVersion)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(updateDescription);
        builder.setPositiveButton(nowUpdate, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                AppUtils.openMarket(context, null);
            }

        });

        // Forced mode gives the negative button an exit; otherwise it only dismisses, and exactly
        // one of the two is set.
        if (forceUpdate) {
            builder.setNegativeButton(nextTimeUpdate, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityStack.getInstance().exitApp();
                }
            });
        }
        if (!forceUpdate) {
            builder.setNegativeButton(laterUpdate, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

        }

        updateDialog = builder.create();
        // Not cancelable, so back or an outside tap cannot bypass the choice.
        updateDialog.setCancelable(false);
        updateDialog.show();
        // A forced update keeps the dialog after the market opens, so on return the user still
        // can only update or leave.
        if (forceUpdate) {
            // getButton returns the button only after show(), so this must follow it; a listener
            // set on the View replaces the dialog's handler, which would dismiss it.
            updateDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.openMarket(context, null);
                }
            });
        }
    }

    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 1 redraws progress and needs progressBar and progressText set; 2 closes the
            // download dialog and installs; 3 shows a network-failure toast.
            switch (msg.what) {
                case 1: {
                    progressBar.setProgress(progress);
                    // progress is shown as a percentage, so it is expected in the range 0 to 100.
                    progressText.setText(progress + "%");
                    break;
                }
                case 2: {
                    if (downloadDialog != null) downloadDialog.dismiss();
                    installApk();
                    break;
                }
                case 3: {
                    Toast.makeText(context, "网络断开，请稍候再试", Toast.LENGTH_LONG).show();
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Returns silently if apkPath is not set or no file exists there.
     */
    public void installApk() {
        if (apkPath == null) {
            return;
        }
        File apkFile = new File(apkPath);
        if (!apkFile.exists()) {
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setDataAndType(Uri.parse("file://" + apkFile.toString()), "application/vnd.android.package-archive");
        context.startActivity(i);
        // The app exits right after the installer activity is started, without waiting for the
        // install result.
        ActivityStack.getInstance().exitApp();
    }
}
