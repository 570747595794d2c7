package com.obriBex.sdk.floatview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/*
 * 浮动菜单弹出窗，菜单项按 tag float_menu_item0、float_menu_item1… 查找
 */
public class FloatMenu extends PopupWindow implements View.OnClickListener, PopupWindow.OnDismissListener {
    /**
     * Built with the first context passed in; later getInstance calls ignore their context until
     * release.
     */
    private static FloatMenu instance;
    private static final String ITEM_TAG = "float_menu_item";

    private Context context;
    private View menuView;
    private OnMenuItemClickListener itemClickListener;
    private OnMenuDismissListener dismissListener;

    public static FloatMenu getInstance(Context context) {
        if (instance == null) {
            instance = new FloatMenu(context);
        }
        return instance;
    }

    private FloatMenu(Context context) {
        super(context);
        this.context = context;
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // An outside touch dismisses the popup, which runs onDismiss and then the dismiss
        // listener.
        setOutsideTouchable(true);
        setOnDismissListener(this);
    }

    public FloatMenu setLayout(int layoutId) {
        menuView = LayoutInflater.from(context).inflate(layoutId, null);
        View item;
        // Items must be tagged float_menu_item0, 1, 2… with no gaps. The loop stops at the first
        // missing index, so items after a gap get no click listener.
        for (int i = 0; (item = menuView.findViewWithTag(ITEM_TAG + i)) != null; i++) {
            item.setOnClickListener(this);
        }
        setContentView(menuView);
        return this;
    }

    public FloatMenu setTitle(String title) {
        ((TextView) menuView.findViewWithTag("float_menu_title")).setText(title);
        return this;
    }

    public FloatMenu setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        itemClickListener = listener;
        return this;
    }

    public FloatMenu setOnMenuDismissListener(OnMenuDismissListener listener) {
        dismissListener = listener;
        return this;
    }

    /**
     * 去掉监听，之后的关闭不再回调
     */
    public FloatMenu reset() {
        itemClickListener = null;
        dismissListener = null;
        return this;
    }

    /**
     * 释放单例，下次 getInstance 重新创建
     */
    public FloatMenu release() {
        // Only the static reference is cleared; this popup keeps its listeners and stays on screen
        // if showing.
        instance = null;
        return this;
    }

    public void close() {
        if (isShowing()) {
            dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        if (itemClickListener != null) {
            // The index is parsed from the tag suffix, so "float_menu_item3" gives 3.
            itemClickListener.onMenuItemClick(Integer.parseInt(((String) v.getTag()).substring(ITEM_TAG.length())));
        }
    }

    @Override
    public void onDismiss() {
        if (dismissListener != null) {
            dismissListener.onMenuDismiss();
        }
    }

    public interface OnMenuItemClickListener {
        void onMenuItemClick(int i);
    }

    public interface OnMenuDismissListener {
        void onMenuDismiss();
    }
}
