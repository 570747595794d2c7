/*
 * Draws a draggable floating icon in its own window, added through WindowManager at a position
 * saved in SharedPreferences, and reacts to touches on it. A drag or long press moves the window
 * with the finger; on release, snapToEdge picks the nearest edge and slideToEdge steps the window
 * there on a Timer every 15 ms, saves the final position, then after a delay plays a half-hide
 * animation. A tap on an icon resting at an edge opens FloatMenu, whose dismiss and item-click
 * callbacks schedule that animation again. Timer threads share the layout params, the
 * screenLocation scratch array and the volatile isSliding and isIdleAnimating flags, and post view
 * work to the UI thread by casting the context to Activity, so the context must be an Activity.
 */
package com.obriBex.sdk.floatview;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.obriBex.sdk.R;
import com.obriBex.sdk.dialog.FacebookBindDialog;

import java.util.Timer;
import java.util.TimerTask;

/*
 * 浮动菜单
 */
public class FloatView extends FrameLayout implements View.OnTouchListener, FloatMenu.OnMenuItemClickListener, FloatMenu.OnMenuDismissListener {
    /**
     * Shared view; destroy sets it back to null so the next getInstance call builds a fresh one.
     */
    private static FloatView instance; //单例

    private Context context = null; //上下文
    private WindowManager windowManager; //悬浮窗设置
    private WindowManager.LayoutParams layoutParams; //悬浮窗位置属性
    /**
     * Scratch buffer filled by getLocationOnScreen, [0] being x and [1] y; slideToEdge reads
     * whatever the last caller left here, so snapToEdge refreshes it first.
     */
    private int[] screenLocation = new int[2]; //悬浮窗所处屏幕位置
    private int dpiUnit; //基准尺寸单位
    private int screenWidth; //屏幕宽度
    private int screenHeight; //屏幕高度
    /**
     * Set on ACTION_DOWN; move and up events are ignored while it is false.
     */
    private volatile boolean isTouching; //是否刚刚点击悬浮窗
    private volatile boolean isDragging; //是否正在拖动悬浮窗
    /**
     * Once true it stays true until ACTION_UP, so a held finger keeps dragging even without
     * further movement.
     */
    private volatile boolean isLongPress; //是否长按了指定时间
    private float moveRawX; //拖动悬浮窗时的横向位置
    private float moveRawY; //拖动悬浮窗时的纵向位置
    /**
     * Where inside the view the finger landed; updatePosition subtracts these so the icon does not
     * jump under the finger.
     */
    private float touchOffsetX; //悬浮窗被点击部分的横向偏移量
    private float touchOffsetY; //悬浮窗被点击部分的纵向偏移量
    private float downRawX; //首次点击悬浮窗的横向位置
    private float downRawY; //首次点击悬浮窗的纵向位置
    private float upRawX; //结束点击悬浮窗的横向位置
    private float upRawY; //结束点击悬浮窗的纵向位置
    private volatile AnimatorSet animatorSet = null; //浮动窗运动效果动画
    private Timer slideTimer; //浮动窗滑动时间
    private Timer idleTimer = null; //浮动窗闲置时间
    private int startX; //起始位置横坐标
    private int startY; //起始位置纵坐标
    /**
     * Pixels moved per timer tick, reset by slideToEdge to 10 or 15.
     */
    private int stepSize = 10; //滑动步进单位
    /**
     * Counts down once per tick; the window sits stepsRemaining * stepSize pixels from its target
     * edge.
     */
    private int stepsRemaining = 0; //滑动总步数
    /**
     * Cleared by touch, menu and destroy handlers; the slide task checks it on the timer thread
     * and again on the UI thread before moving the view.
     */
    private volatile boolean isSliding = false ; //是否正在滑动
    /**
     * Same stop signal for the delayed half-hide task, checked both before and after the hop to
     * the UI thread.
     */
    private volatile boolean isIdleAnimating = true; //是否处于闲置动画状态

    private ImageView iconView; //悬浮窗视图
    private Toast toast = null;

    /**
     * 获取 FloatView 的单例
     */
    public static FloatView getInstance(Context context) {
        // Checks again inside the lock so two racing callers build only one view; later calls
        // ignore the passed context until destroy clears the instance.
        if (instance == null) {
            synchronized (FloatView.class) {
                if (instance == null) {
                    instance = new FloatView(context);
                }
            }
        }
        return instance;
    }

    /**
     * 构造函数
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public FloatView(Context context) {
        super(context);
        this.context = context;
        // 设置 悬浮框 属性
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        // Bucketed by sizeForDensity; the edge and slide math below uses measured view sizes
        // instead.
        dpiUnit = sizeForDensity(metrics.densityDpi);
        screenWidth = DeviceInfo.getScreenWidth(context);
        screenHeight = DeviceInfo.getScreenHeight(context);
        layoutParams = new WindowManager.LayoutParams();
        // Gravity LEFT|TOP makes x and y plain screen offsets from the top-left corner, which
        // updatePosition and slideToEdge set directly.
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // FLAG_NOT_TOUCH_MODAL passes touches outside the icon to the windows behind it, and
        // FLAG_NOT_FOCUSABLE keeps key input with the activity.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.width = LayoutParams.WRAP_CONTENT;
        layoutParams.height = LayoutParams.WRAP_CONTENT;
        //设置初始起始位置
        loadStartPosition();
        layoutParams.x = startX;
        layoutParams.y = startY;
        addView(createIconView(context));
        setOnTouchListener(this);
    }

    /**
     * Parses the saved "x|y" string; with nothing saved the icon starts at the left edge, halfway
     * down the screen.
     */
    private void loadStartPosition() {
        try {
            String prePosition = context.getSharedPreferences("location", Context.MODE_PRIVATE).getString("float_location", "");
            startX = 0;
            startY = screenHeight / 2;
            if (!prePosition.equals("")) {
                // split takes a regular expression, so the pipe is escaped; "120|540" gives x 120
                // and y 540.
                String[] positions = prePosition.split("\\|");
                try {
                    startX = Integer.parseInt(positions[0]);
                    startY = Integer.parseInt(positions[1]);
                } catch (NumberFormatException e) {
                    startX = 0;
                    startY = screenHeight / 2;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载悬浮窗
     */
    private View createIconView(Context context) {
        // Inflated without a parent, so the layout params set below come from the image view
        // itself.
        View v = LayoutInflater.from(context).inflate(R.layout.float_view, null);
        iconView = (ImageView) v.findViewById(R.id.iv_floatview);
        iconView.setImageResource(R.drawable.sdk_xuanfu_logo);
        ViewGroup.LayoutParams lp = iconView.getLayoutParams();
        // Fixed 58 dp square; on a 3x density screen that is 174 px, the size used in the examples
        // below.
        lp.width = DensityUtil.dpToPx(context, 58.0F);
        lp.height = DensityUtil.dpToPx(context, 58.0F);
        iconView.setLayoutParams(lp);

        // Measuring with UNSPECIFIED gives the icon a measured size before the window is attached,
        // because the touch and slide math reads getMeasuredWidth.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        v.measure(widthSpec, heightSpec);
        return v;
    }

    /**
     * 显示浮动窗口
     */
    public void show() {
        // isShown is false until the view is attached and visible, which keeps repeated calls from
        // adding the same view to the window manager twice.
        if (!this.isShown()) {
            windowManager.addView(this, layoutParams);
        }
    }

    /**
     * 销毁浮动窗口，恢复初始状态
     */
    public void destroy() {
        // Pending slide and idle steps are stopped first, so none updates the removed view.
        if (slideTimer != null) {
            isSliding = false;
            slideTimer.cancel();
            slideTimer = null;
        }
        if (idleTimer != null) {
            isIdleAnimating = false;
            idleTimer.cancel();
            idleTimer = null;
        }
        // Only an attached view is removed; the instance is cleared either way.
        if (this.isShown()) {
            if (windowManager != null) {
                windowManager.removeViewImmediate(this);
            }
        }
        instance = null;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // Returning false for every event leaves each event unconsumed, while the listener still
        // receives the rest of the gesture.
        switch (ev.getAction()) {
            // A new touch cancels any pending slide or idle step so neither moves or fades the
            // icon during the gesture.
            case MotionEvent.ACTION_DOWN:
                isTouching = true;
                if (slideTimer != null) {
                    isSliding = false;
                    slideTimer.cancel();
                    slideTimer = null;
                }
                if (idleTimer != null) {
                    isIdleAnimating = false;
                    idleTimer.cancel();
                    idleTimer = null;
                }
                // getX/getY are relative to the view and feed updatePosition; raw coordinates are
                // screen-based and measure how far the finger travels.
                touchOffsetX = ev.getX();
                touchOffsetY = ev.getY();
                downRawX = ev.getRawX();
                downRawY = ev.getRawY();
                ObjectAnimator restoreAnimator;
                // Ends a running half-hide animation so the restore animation below starts from a
                // settled state.
                if (animatorSet != null) {
                    if (animatorSet.isStarted() || animatorSet.isRunning()) {
                        animatorSet.end();
                        animatorSet.cancel();
                        animatorSet = null;
                    }
                }
                iconView.setAlpha(1f);
                v.getLocationOnScreen(screenLocation);
                // Undoes the half-hide instantly (duration 0) by animating the translation from
                // the 2/3-width offset back to 0, on the axis of the edge the icon is tucked
                // against; e.g. width 1080 and a 174 px icon at x 0 is left of 453, so it restores
                // from -116.
                if (screenWidth < screenHeight) {
                    if (screenLocation[0] < ((screenWidth / 2) - (getMeasuredWidth() / 2))) {
                        restoreAnimator = ObjectAnimator.ofFloat(iconView, "translationX", (-v.getMeasuredWidth()) * 2 / 3, 0);
                    } else {
                        restoreAnimator = ObjectAnimator.ofFloat(iconView, "translationX", v.getMeasuredWidth() * 2 / 3, 0);
                    }
                } else {
                    if ((screenLocation[0] > screenWidth / 4) && (screenLocation[1] < screenHeight / 2 || screenLocation[0] > screenWidth / 2)) {
                        if ((screenLocation[0] < screenWidth * 3 / 4) && (screenLocation[1] < screenHeight / 2 || screenLocation[0] <= screenWidth / 2)) {
                            restoreAnimator = ObjectAnimator.ofFloat(iconView, "translationY", -v.getMeasuredWidth() * 2 / 3, 0);
                        } else {
                            restoreAnimator = ObjectAnimator.ofFloat(iconView, "translationX", v.getMeasuredWidth() * 2 / 3, 0);
                        }
                    } else {
                        restoreAnimator = ObjectAnimator.ofFloat(iconView, "translationX", -v.getMeasuredWidth() * 2 / 3, 0);
                    }
                }
                animatorSet = new AnimatorSet();
                animatorSet.playTogether(restoreAnimator);
                animatorSet.setDuration(0);
                animatorSet.start();
                break;
            // Up and cancel share one path: a large move means drag-and-snap, otherwise the
            // release counts as a tap.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // An up without a prior down is ignored.
                if (!isTouching) {
                    return false;
                }
                upRawX = ev.getRawX();
                upRawY = ev.getRawY();
                v.getLocationOnScreen(screenLocation);
                // The drag threshold is a Manhattan distance of a third of width plus height: 174
                // x 174 gives 116 px; a drag snaps and tucks away after 3 s.
                if (isDragging || (Math.abs(upRawX - downRawX) + Math.abs(upRawY - downRawY) >= (v.getMeasuredWidth() + v.getMeasuredHeight()) / 3)) {
                    snapToEdge(v, 3000);
                } else {
                    v.getLocationOnScreen(screenLocation);
                    if (screenWidth < screenHeight) {
                        // In portrait the menu opens only when the icon rests exactly at x 0 or
                        // flush with the right edge; the right-hand menu is shifted left by its
                        // own width so its right side meets the icon's.
                        if (screenLocation[0] == 0 || screenLocation[0] == screenWidth - this.getMeasuredWidth()) {
                            if (screenLocation[0] < ((screenWidth / 2) - (getMeasuredWidth() / 2))) {
                                FloatMenu.getInstance(context).setLayout(R.layout.float_left_menu_view).setTitle("").setOnMenuItemClickListener(this).setOnMenuDismissListener(this).showAtLocation(v, Gravity.NO_GRAVITY, v.getLeft(), v.getTop());
                            } else {
                                FloatMenu.getInstance(context).setLayout(R.layout.float_right_menu_view).setTitle("").setOnMenuItemClickListener(this).setOnMenuDismissListener(this).showAtLocation(v, Gravity.NO_GRAVITY, v.getRight() - FloatMenu.getInstance(context).getWidth(), v.getTop());
                            }
                        }
                    } else {
                        // In landscape an icon at a side edge outside the top zone gets the left
                        // or right menu by the same zones snapToEdge uses; otherwise a menu opens
                        // only when y is 0, on the left if x is at most half the width, else on
                        // the right.
                        if ((screenLocation[0] != 0 && screenLocation[0] != screenWidth - this.getMeasuredWidth()) || ((screenLocation[0] > screenWidth / 4) && (screenLocation[1] < screenHeight / 2 || screenLocation[0] > screenWidth / 2))) {
                            if ((screenLocation[0] != 0 && screenLocation[0] != screenWidth - this.getMeasuredWidth()) || ((screenLocation[0] < screenWidth * 3 / 4) && (screenLocation[1] < screenHeight / 2 || screenLocation[0] <= screenWidth / 2))) {
                                if (screenLocation[1] == 0) {
                                    if (screenLocation[0] <= screenWidth / 2) {
                                        FloatMenu.getInstance(context).setLayout(R.layout.float_left_menu_view).setTitle("").setOnMenuItemClickListener(this).setOnMenuDismissListener(this).showAtLocation(v, Gravity.NO_GRAVITY, v.getLeft(), v.getTop());
                                    } else {
                                        FloatMenu.getInstance(context).setLayout(R.layout.float_right_menu_view).setTitle("").setOnMenuItemClickListener(this).setOnMenuDismissListener(this).showAtLocation(v, Gravity.NO_GRAVITY, v.getRight() - FloatMenu.getInstance(context).getWidth(), v.getTop());
                                    }
                                }
                            } else {
                                FloatMenu.getInstance(context).setLayout(R.layout.float_right_menu_view).setTitle("").setOnMenuItemClickListener(this).setOnMenuDismissListener(this).showAtLocation(v, Gravity.NO_GRAVITY, v.getRight() - FloatMenu.getInstance(context).getWidth(), v.getTop());
                            }
                        } else {
                            FloatMenu.getInstance(context).setLayout(R.layout.float_left_menu_view).setTitle("").setOnMenuItemClickListener(this).setOnMenuDismissListener(this).showAtLocation(v, Gravity.NO_GRAVITY, v.getLeft(), v.getTop());
                        }
                    }
                    // A tap also re-snaps, with a 5 s idle delay; the idle step closes any menu
                    // still open.
                    snapToEdge(v, 5000);
                }
                // Clears the gesture flags so the next down starts fresh.
                isDragging = false;
                isLongPress = false;
                isTouching = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!isTouching) {
                    return false;
                }
                moveRawX = ev.getRawX();
                moveRawY = ev.getRawY();
                // Measured from the gesture's own down time, so holding 1000 ms or more turns the
                // touch into a drag even without movement.
                if (!isLongPress) {
                    isLongPress = isLongPressed(ev.getDownTime(), ev.getEventTime(), 1000);
                }
                // isDragging stays true once set, so after crossing the threshold even tiny moves
                // keep the window under the finger.
                if (isDragging || isLongPress || (Math.abs(moveRawX - downRawX) + Math.abs(moveRawY - downRawY) >= (v.getMeasuredWidth() + v.getMeasuredHeight()) / 3)) {
                    isDragging = true;
                    updatePosition();
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * 更新 FloatView 位置属性
     */
    private void updatePosition() {
        // Example: finger at raw (500, 800) that touched the view at (40, 60) puts the window at
        // (460, 740).
        layoutParams.x = (int) (moveRawX - touchOffsetX);
        layoutParams.y = (int) (moveRawY - touchOffsetY);
        windowManager.updateViewLayout(this, layoutParams);
    }

    /**
     * 向屏幕边缘滑动
     */
    private void snapToEdge(final View v, final int delay) {
        // A null view leaves position and timers untouched.
        if (v == null) {
            return;
        }
        v.getLocationOnScreen(screenLocation);
        // Portrait picks left when the icon's left side is left of width/2 - iconWidth/2; for
        // width 1080 and a 174 px icon, x below 453 goes left.
        if (screenWidth < screenHeight) {
            if (screenLocation[0] < (screenWidth / 2 - v.getMeasuredWidth() / 2)) {
                slideToEdge(0, delay);
            } else {
                slideToEdge(1, delay);
            }
        } else {
            // Landscape 1920x1080: x 1000, y 0 goes to the top (3); x 1700 or x 1200 with y 800 go
            // right (1); x 300 or x 700 with y 800 go left (0).
            if ((screenLocation[0] > screenWidth / 4) && (screenLocation[1] < screenHeight / 2 || screenLocation[0] > screenWidth / 2)) {
                if ((screenLocation[0] < screenWidth * 3 / 4) && (screenLocation[1] < screenHeight / 2 || screenLocation[0] <= screenWidth / 2)) {
                    slideToEdge(3, delay);
                } else {
                    slideToEdge(1, delay);
                }
            } else {
                slideToEdge(0, delay);
            }
        }
    }

    /**
     * 延时后播放闲置时的半隐藏动画
     */
    private void scheduleIdleAnimation(final int edge, int delay) {
        // Runs once on the timer thread; if the flag was cleared it stops the timer instead of
        // animating.
        final TimerTask idleTask = new TimerTask() {
            @Override
            public void run() {
                if (!isIdleAnimating) {
                    if (idleTimer != null) {
                        idleTimer.cancel();
                        idleTimer = null;
                    }
                    cancel();
                    return;
                }
                ((Activity) context).runOnUiThread(new Runnable() {
                    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    @Override
                    public void run() {
                        // Checked again because a touch may clear the flag between posting and
                        // running.
                        if (!isIdleAnimating) {
                            return;
                        }
                        iconView.setAlpha(0.7f);
                        ObjectAnimator moveAnimator = null;
                        ObjectAnimator spinAnimator = null;
                        if (animatorSet != null) {
                            if (animatorSet.isStarted() || animatorSet.isRunning()) {
                                animatorSet.end();
                                animatorSet.cancel();
                                animatorSet = null;
                            }
                        }
                        // Edge 1 slides the icon 2/3 of its width right spinning clockwise, 0
                        // slides left and 3 slides up, both spinning counter-clockwise, over 1000
                        // ms at 70% opacity.
                        switch (edge) {
                            case 1:
                                moveAnimator = ObjectAnimator.ofFloat(iconView, "translationX", 0, iconView.getMeasuredWidth() * 2 / 3);
                                spinAnimator = ObjectAnimator.ofFloat(iconView, "rotation", 0, 360);
                                break;
                            case 0:
                                moveAnimator = ObjectAnimator.ofFloat(iconView, "translationX", 0, -iconView.getMeasuredWidth() * 2 / 3);
                                spinAnimator = ObjectAnimator.ofFloat(iconView, "rotation", 0, -360);
                                break;
                            case 3:
                                moveAnimator = ObjectAnimator.ofFloat(iconView, "translationY", 0, -iconView.getMeasuredWidth() * 2 / 3);
                                spinAnimator = ObjectAnimator.ofFloat(iconView, "rotation", 0, -360);
                                break;
                        }
                        animatorSet = new AnimatorSet();
                        animatorSet.playTogether(moveAnimator, spinAnimator);
                        animatorSet.setDuration(1000);
                        animatorSet.start();
                    }
                });
            }
        };
        // Set before scheduling so the task finds it true unless something cancels it first; a
        // delay of 0 runs the task almost at once.
        isIdleAnimating = true;
        idleTimer = new Timer();
        idleTimer.schedule(idleTask, delay);
    }
    /**
     * 边缘侧面平滑滑动
     *
     * @param edge 0 左侧 1 右侧 3 顶部
     */
    public void slideToEdge(final int edge, final int delay) {
        // Top slides and slides with the screen taller or square step 10 px per tick; horizontal
        // slides in landscape step 15.
        if (edge == 3 || screenWidth <= screenHeight) {
            stepSize = 10;
        } else {
            stepSize = 15;
        }
        int distance = 0;
        switch (edge) {
            case 0:
                // Distances come from screenLocation as the caller last filled it: x for the left
                // edge, width minus x for the right, y for the top.
                distance = screenLocation[0];
                break;
            case 1:
                distance = screenWidth - screenLocation[0];
                break;
            case 3:
                distance = screenLocation[1];
                break;
        }
        // Integer division drops the remainder, which the final step makes up: x 453 to the left
        // at step 10 is 45 ticks, about 675 ms at 15 ms each.
        stepsRemaining = distance / stepSize;
        final TimerTask slideTask = new TimerTask() {
            @Override
            public void run() {
                // A cleared flag stops this timer on its next tick.
                if(!isSliding){
                    if (slideTimer != null) {
                        slideTimer.cancel();
                        slideTimer = null;
                    }
                    cancel();
                    return;
                }
                // Decremented first, so the first tick already moves: x 453 goes to 440, then 430,
                // down to 0.
                stepsRemaining--;
                if (stepsRemaining >= 0) {
                    switch (edge) {
                        case 0:
                            layoutParams.x = stepsRemaining * stepSize;
                            break;
                        case 1:
                            // Counts back from the right screen edge; x 700 on width 1080 gives
                            // distance 380, 38 steps, first position 1080 - 370 = 710.
                            layoutParams.x = screenWidth - stepsRemaining * stepSize;
                            break;
                        case 3:
                            layoutParams.y = stepsRemaining * stepSize;
                            break;
                    }
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Skips the update if a touch or menu callback stopped the slide after
                            // this step was posted.
                            if(!isSliding){
                                return;
                            }
                            windowManager.updateViewLayout(FloatView.this, layoutParams);
                        }
                    });
                } else {
                    // Once the steps run out the slide is over and the timer stops.
                    isSliding = false;
                    if(slideTimer != null ){
                        slideTimer.cancel();
                    }
                    // Exact final spots: left 0, right width minus the icon's measured width, top
                    // y 0 with x unchanged.
                    switch (edge) {
                        case 0:
                            layoutParams.x = 0;
                            break;
                        case 1:
                            layoutParams.x = screenWidth - getMeasuredWidth();
                            break;
                        case 3:
                            layoutParams.y = 0;
                            break;
                    }
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            windowManager.updateViewLayout(FloatView.this, layoutParams);
                            SharedPreferences sp = context.getSharedPreferences("location", Context.MODE_PRIVATE);
                            SharedPreferences.Editor spe = sp.edit();
                            // Saves the final snapped position as "x|y", which loadStartPosition
                            // reads on the next construction.
                            spe.putString("float_location", layoutParams.x + "|" + layoutParams.y);
                            spe.commit();
                        }
                    });
                    // Same half-hide as scheduleIdleAnimation, but it also closes the floating
                    // menu before tucking the icon away.
                    TimerTask idleTask = new TimerTask() {
                        @Override
                        public void run() {
                            if (!isIdleAnimating) {
                                if (idleTimer != null) {
                                    idleTimer.cancel();
                                    idleTimer = null;
                                }
                                cancel();
                                return;
                            }
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                                @Override
                                public void run() {
                                    if (!isIdleAnimating) {
                                        return;
                                    }
                                    iconView.setAlpha(0.7f);
                                    FloatMenu.getInstance(context).reset().release().close();
                                    if (animatorSet != null) {
                                        if (animatorSet.isStarted() || animatorSet.isRunning()) {
                                            animatorSet.end();
                                            animatorSet.cancel();
                                        }
                                    }
                                    ObjectAnimator moveAnimator = null;
                                    ObjectAnimator spinAnimator = null;
                                    switch (edge) {
                                        case 1:
                                            moveAnimator = ObjectAnimator.ofFloat(iconView, "translationX", 0, iconView.getMeasuredWidth() * 2 / 3);
                                            spinAnimator = ObjectAnimator.ofFloat(iconView, "rotation", 0, 360);
                                            break;
                                        case 0:
                                            moveAnimator = ObjectAnimator.ofFloat(iconView, "translationX", 0, -iconView.getMeasuredWidth() * 2 / 3);
                                            spinAnimator = ObjectAnimator.ofFloat(iconView, "rotation", 0, -360);
                                            break;
                                        case 3:
                                            moveAnimator = ObjectAnimator.ofFloat(iconView, "translationY", 0, -iconView.getMeasuredWidth() * 2 / 3);
                                            spinAnimator = ObjectAnimator.ofFloat(iconView, "rotation", 0, -360);
                                            break;
                                    }
                                    animatorSet = new AnimatorSet();
                                    animatorSet.playTogether(moveAnimator, spinAnimator);
                                    animatorSet.setDuration(1000);
                                    animatorSet.start();
                                }
                            });
                        }
                    };
                    // The delay is 3000 ms after a drag and 5000 ms after a tap, counted from the
                    // end of the slide.
                    isIdleAnimating = true;
                    idleTimer = new Timer();
                    idleTimer.schedule(idleTask, delay);
                }
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        invalidate();
                    }
                });
            }
        };
        isSliding = true;
        slideTimer = new Timer();
        slideTimer.schedule(slideTask, 0, 15);
    }

    @Override
    public void onMenuDismiss() {
        if (slideTimer != null ) {
            isSliding = false;
            slideTimer.cancel();
            slideTimer = null;
        }
        if (idleTimer != null ) {
            isIdleAnimating = false;
            idleTimer.cancel();
            idleTimer = null;
        }
        FloatMenu.getInstance(context).reset().release().close();
        this.getLocationOnScreen(screenLocation);
        if (screenWidth < screenHeight) {
            if (screenLocation[0] < ((screenWidth / 2) - (getMeasuredWidth() / 2))) {
                scheduleIdleAnimation(0, 3000);
            } else {
                scheduleIdleAnimation(1, 3000);
            }
        } else {
            if ((screenLocation[0] > screenWidth / 4) && (screenLocation[1] < screenHeight / 2 || screenLocation[0] > screenWidth / 2)) {
                if ((screenLocation[0] < screenWidth * 3 / 4) && (screenLocation[1] < screenHeight / 2 || screenLocation[0] <= screenWidth / 2)) {
                    scheduleIdleAnimation(3, 3000);
                } else {
                    scheduleIdleAnimation(1, 3000);
                }
            } else {
                scheduleIdleAnimation(0, 3000);
            }
        }
    }

    @Override
    public void onMenuItemClick(final int itemIndex) {
        if (slideTimer != null ) {
            isSliding = false;
            slideTimer.cancel();
            slideTimer = null;
        }
        if (idleTimer != null ) {
            isIdleAnimating = false;
            idleTimer.cancel();
            idleTimer = null;
        }
        FloatMenu.getInstance(context).reset().release().close();
        this.getLocationOnScreen(screenLocation);
        if (screenWidth < screenHeight) {
            if (screenLocation[0] < ((screenWidth / 2) - (getMeasuredWidth() / 2))) {
                scheduleIdleAnimation(0, 0);
            } else {
                scheduleIdleAnimation(1, 0);
            }
        } else {
            if ((screenLocation[0] > screenWidth / 4) && (screenLocation[1] < screenHeight / 2 || screenLocation[0] > screenWidth / 2)) {
                if ((screenLocation[0] < screenWidth * 3 / 4) && (screenLocation[1] < screenHeight / 2 || screenLocation[0] <= screenWidth / 2)) {
                    scheduleIdleAnimation(3, 0);
                } else {
                    scheduleIdleAnimation(1, 0);
                }
            } else {
                scheduleIdleAnimation(0, 0);
            }
        }
        // Only item 0 opens a dialog; other indexes just close the menu. The catch covers the cast
        // and the posting, not the dialog's show, which runs later on the UI thread.
        try {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (itemIndex == 0) {
                        FacebookBindDialog.getInstance((Activity) context).show();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isLongPressed(long downTime, long eventTime,
                                  long longPressTime) {
        // Inclusive: down at 0 ms and event at 1000 ms with a 1000 ms limit counts as a long
        // press.
        return (eventTime - downTime) >= longPressTime;
    }

    /**
     * Maps density buckets to a base size: up to 120 dpi gives 36, 160 gives 48, 240 gives 72, 320
     * gives 96, and anything denser, e.g. 480 dpi, gives 108.
     */
    private int sizeForDensity(int densityDpi) {
        if (densityDpi <= DisplayMetrics.DENSITY_LOW) {
            return 36;
        } else if (densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
            return 48;
        } else if (densityDpi <= DisplayMetrics.DENSITY_HIGH) {
            return 72;
        } else if (densityDpi <= DisplayMetrics.DENSITY_XHIGH) {
            return 96;
        }
        return 108;
    }
}
