/*
 * Keeps at most one loading spinner on screen, driven only through static methods that lock on the
 * class. show replaces any visible spinner with a new one built for the given Activity, and
 * dismissLoading hides it and clears the reference so the next show starts fresh.
 */
package com.obriBex.sdk.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obriBex.sdk.R;

import java.lang.ref.WeakReference;

public class LoadingDialog extends Dialog implements
		DialogInterface.OnCancelListener {

	/**
	 * Read and written only inside the synchronized static methods.
	 */
	private static volatile LoadingDialog instance;

	private WeakReference<Context> contextRef = new WeakReference<Context>(null);

	private LoadingDialog(Context context, CharSequence message) {
		super(context, R.style.CustomProgressDialog);
		contextRef = new WeakReference<Context>(context);

		View view = LayoutInflater.from(context).inflate(
				R.layout.dialog_custom_progress, null);
		TextView tv = (TextView) view.findViewById(R.id.tv_message);
		// An empty message keeps the layout's default text.
		if (!TextUtils.isEmpty(message)) {
			tv.setText(message);
		}
		addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// The listener does nothing, so cancelling, which the back key can do only when cancelable
		// is true, just closes the dialog.
		setOnCancelListener(this);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
	}

	public static synchronized void show(Context context, CharSequence message) {
		show(context, message, false);
	}

	public static synchronized void show(Context context, CharSequence message,
			boolean cancelable) {
		// The previous spinner is closed first, so two are never visible at once.
		if (instance != null && instance.isShowing()) {
			instance.dismiss();
		}
		// A non-Activity or null context shows nothing and leaves instance pointing at the
		// previous, now dismissed dialog.
		if (context != null && context instanceof Activity) {
			instance = new LoadingDialog(context, message);
			instance.setCancelable(cancelable);
			if (instance != null && !instance.isShowing()
					&& !((Activity) context).isFinishing()) {
				instance.show();
			}
		}
	}

	public static synchronized void dismissLoading() {
		if (instance != null && instance.isShowing()) {
			instance.dismiss();
		}
		// The reference is cleared even when nothing was showing.
		instance = null;
	}
}
