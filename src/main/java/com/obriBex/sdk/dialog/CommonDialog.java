/*
 * Shows a modal message with an optional title and two buttons, and tells a listener which button
 * was pressed. The dialog never closes itself, so the listener must dismiss the dialog it
 * receives.
 */
package com.obriBex.sdk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.obriBex.sdk.R;

public class CommonDialog extends Dialog implements View.OnClickListener {
	
	private TextView contentView;
	private TextView titleView;
	private TextView submitView;
	private TextView cancelView;
	
	private String message;
	private String submitText;
	private String cancelText;
	private String titleText;
	private Context context;
	
	private ActionListener listener;
	
	/**
	 * The listener may be null, in which case both buttons do nothing.
	 */
	public CommonDialog(Context context, int theme, final String message, ActionListener listener) {
		super(context, theme);
		this.context = context;
		this.message = message;
		this.listener = listener;
	}

	/**
	 * This overloads Dialog.setTitle(CharSequence) and is chosen for String arguments. It only
	 * stores the text, and initViews applies it once when the dialog is created, so it must be
	 * called before the first show.
	 */
	public CommonDialog setTitle(final String title) {
		this.titleText = title;
		return this;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sdk_dialog_commom);
		// With neither outside touch nor the back key able to close it, the buttons are the only
		// way out.
		setCanceledOnTouchOutside(false);
		setCancelable(false);
		initViews();
	}
	
	private void initViews() {
		contentView = (TextView) findViewById(R.id.content);
		titleView = (TextView) findViewById(R.id.title);
		submitView = (TextView) findViewById(R.id.submit);
		submitView.setOnClickListener(this);
		cancelView = (TextView) findViewById(R.id.cancel);
		cancelView.setOnClickListener(this);
		
		contentView.setText(message);
		// Null or empty text keeps the layout's default label.
		if(!TextUtils.isEmpty(submitText)) {
			submitView.setText(submitText);
		}
		if(!TextUtils.isEmpty(cancelText)) {
			cancelView.setText(cancelText);
		}
		if(!TextUtils.isEmpty(titleText)) {
			titleView.setText(titleText);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.submit) {
			if(listener != null) {
				listener.onAction(CommonDialog.this, true);
			}
		} else if (id == R.id.cancel && listener != null) {
			listener.onAction(CommonDialog.this, false);
		}
	}
	
	public interface ActionListener {
		void onAction(Dialog dialog, boolean isSubmit);
	}

}
