/*
 * Shows a draggable floating ball over a host Activity, together with a bottom "hide zone"
 * backdrop and a text bubble, each added to the WindowManager as its own attached-dialog window.
 * Init inflates the three views by resource name and builds their layout params. show waits 500
 * ms, then GetTokenRunnable polls for the activity's window token, adds the views and slides the
 * ball to an edge. Touch events drive dragging, click detection and closing when the ball is
 * dropped in the hide zone. After release, an AnimationTimerTask on a Timer thread moves the ball
 * in steps and posts each layout update to the main-thread Handler; 2.5 s after it stops, a
 * delayed message half-hides the ball, while a one-second Timer keeps pulling it back inside the
 * screen. All state lives in the singleton's fields and in the static flags IS_SHOW_BALL,
 * IS_SHOW_BUBBLE, direction and isInit, so Init must run before show has any effect.
 */
package com.mirotro.sdk.android.floatingball;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirotro.sdk.android.MirotroLog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Normally reached through getInstance. AnimationTimerTask and GetTokenRunnable also go back to
 * the singleton, so a second instance built with the public constructor would still send hide
 * messages to, and read mContext from, the shared one.
 */
public class FloatingBall {

    /**
     * Edge codes stored in direction by the stick methods and read by the animation and by
     * calculateHalfHiddenPosition.
     */
    private static final int directionLeft = 0;
    private static final int directionRight = 1;
    private static final int directionTop = 2;
    /**
     * Static and shared: -1 means no stick is pending. A touch-down resets it to -1, which makes a
     * running AnimationTimerTask cancel itself and makes hidePop do nothing.
     */
    private static int direction = -1;
    private final String TAG = "[mirotroFloatBall]";
    /**
     * Read only by ActivityOnCreate to decide whether to re-show the ball for a new activity;
     * cleared when the ball is dropped in the hide zone.
     */
    private boolean IS_OPEN = false;
    private View mFloatView;
    private WindowManager.LayoutParams mBackgroundLayoutParams;
    private View mBackGroundView;
    private WindowManager.LayoutParams mLayoutParams;
    private ImageView mBallImage;
    private ImageView mBallHideImage;
    private WindowManager mWindowManager;
    /**
     * Set on each ACTION_DOWN and compared in isOnClickEvent; it starts at 0, so no touch counts
     * as a click until one has gone down.
     */
    private long mLastTouchDownTime;
    private ImageView mBubbleImage;
    private View mBubbleView;
    private TextView mBubbleTextView;
    private Activity mContext;
    private Timer mCheckLayoutTimer;
    private Timer mAnimationTimer;
    private AnimationTimerTask mAnimationTask;

    /**
     * Real display size in pixels, including system bar areas. It is read only in
     * initLayoutParams, so it changes only when Init or ActivityOnCreate runs again.
     */
    private float mScreenWidth;
    private float mScreenHeight;
    /**
     * True from the moment show passes its guard until close. Background, bubble and animation
     * updates check it before touching the window.
     */
    public static boolean IS_SHOW_BALL;
    private ImageView mBarRed;
    private FloatingLayerListener mListener;
    /**
     * Remembered bubble state, so GetTokenRunnable can restore the bubble's visibility when it
     * re-adds the views.
     */
    private static boolean IS_SHOW_BUBBLE;
    /**
     * Time of the last click that was accepted; isFastDoubleClick updates it only when it lets a
     * click through.
     */
    private long lastClickTime;
    /**
     * Last non-empty bubble text; BubbleShow keeps it when it is passed null or "".
     */
    private String mBubbleText;
    private WindowManager.LayoutParams mBubbleLayoutParams;
    /**
     * Static and set only by Init; show and close do nothing beyond visibility changes until it is
     * true.
     */
    protected static boolean isInit;

    public void floatBallOpen(boolean isOpen) {
        this.IS_OPEN = isOpen;
    }

    // 单例模式
    public static FloatingBall getInstance() {
        // The holder idiom creates the instance on the first call, using class initialisation.
        // That call should happen on a thread with a Looper, because both Handler fields are built
        // in the constructor.
        return FloatingBall.SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static final FloatingBall INSTANCE = new FloatingBall();
    }

    // 小球
    public FloatingBall() {
    }

    // activity创建时重新初始化
    public void ActivityOnCreate(Activity activity) {
        Log.d(TAG, "ActivityOnCreate: ");
        mContext = activity;
        // 初始化一下
        initWindowManager();
        initLayoutParams();
        initDrag();

        if (IS_OPEN) {
            show();
        }
    }

    // activity被销毁
    public void ActivityOnDestroy(Activity activity) {
        // Removes every view from the destroyed activity's window, so the next ActivityOnCreate
        // can add them to its own window.
        Log.d(TAG, "ActivityOnDestroy: ");
        close();
    }

    // 悬浮球初始化
    public void Init(Activity activity) {
        // InitView must run first: initDrag attaches listeners to the views it inflates, and
        // initLayoutParams needs mWindowManager, which is set just before it.
        mContext = activity;
        InitView();
        initWindowManager();
        initLayoutParams();
        initDrag();
        isInit = true; // 在这里设置为true
    }

    public boolean isIsInit() {
        return isInit;
    }

    // 对所有控件初始化
    private void InitView() {
        if (mContext == null) {
            return;
        }
        String package_name = mContext.getPackageName();
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFloatView = inflater.inflate(mContext.getResources().getIdentifier("amoeba_float_ball", "layout", package_name), null);
        mBallImage = mFloatView.findViewById(mContext.getResources().getIdentifier("amoeba_float_ball", "id", package_name));
        mBarRed = mFloatView.findViewById(mContext.getResources().getIdentifier("barRed", "id", package_name));
        mBackGroundView = inflater.inflate(mContext.getResources().getIdentifier("amoeba_float_ball_hide", "layout", package_name), null);
        mBallHideImage = mBackGroundView.findViewById(mContext.getResources().getIdentifier("amoeba_hide_icon", "id", package_name));
        // 泡泡
        mBubbleView = inflater.inflate(mContext.getResources().getIdentifier("mirotro_float_ball_bubble", "layout", package_name), null);
        mBubbleTextView = mBubbleView.findViewById(mContext.getResources().getIdentifier("mirotro_bubble_text", "id", package_name));
        mBubbleImage = mBubbleView.findViewById(mContext.getResources().getIdentifier("mirotro_bubble_image", "id", package_name));
    }

    // 初始化窗口参数
    private void initWindowManager() {
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Starting position comes from FloatingBallConfig: a non-negative absolute coordinate wins,
     * otherwise a ratio of the screen is used. For example, a width of 1080 and an x ratio of 0.9
     * give x = 972. The bubble starts 220 px above the ball, and the backdrop is a full-width
     * strip 360 px tall.
     */
    private void initLayoutParams() {
        // 小球
        DisplayMetrics dm = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getRealMetrics(dm);
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;
        // TYPE_APPLICATION_ATTACHED_DIALOG needs the activity window's token before addView will
        // succeed, which is why GetTokenRunnable sets the token first. FLAG_NOT_FOCUSABLE leaves
        // key input with the activity.
        mLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                PixelFormat.TRANSLUCENT);
        // With top-left gravity, x and y are plain pixel offsets from the screen's top-left
        // corner, which the drag and clamp code depends on.
        mLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;

        FloatingBallConfig config = FloatingBallConfig.getDefault();
        if (config.getInitialX() >= 0) {
            mLayoutParams.x = config.getInitialX();
        }else {
            mLayoutParams.x = (int) (mScreenWidth * config.getInitialXRatio());
        }

        if (config.getInitialY() >= 0) {
            mLayoutParams.y = config.getInitialY();
        }else {
            mLayoutParams.y = (int) (mScreenHeight * config.getInitialYRatio());
        }

        // 背景蒙板
        mBackgroundLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                360, WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                PixelFormat.TRANSLUCENT);
        // With bottom gravity, y is an offset from the bottom edge: 0 puts the strip flush with
        // the bottom, and hideBackground moves it a full screen height away.
        mBackgroundLayoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        mBackgroundLayoutParams.x = 0;
        mBackgroundLayoutParams.y = 0;

        // 泡泡
        mBubbleLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        // Unlike the ball, the bubble has no FLAG_LAYOUT_IN_SCREEN or FLAG_FULLSCREEN, so only
        // FLAG_LAYOUT_NO_LIMITS governs where it may go.
        mBubbleLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;

        if (config.getInitialX() >= 0) {
            mBubbleLayoutParams.x = config.getInitialX();
        }else {
            mBubbleLayoutParams.x = (int) (mScreenWidth * config.getInitialXRatio());
        }

        if (config.getInitialY() >= 0) {
            mBubbleLayoutParams.y = config.getInitialY() - 220;
        }else {
            mBubbleLayoutParams.y = (int) (mScreenHeight * config.getInitialYRatio()) - 220;
        }
    }

    /**
     * The highlighted image is shown while the ball is pressed; floatImageDark restores the normal
     * one once the ball has settled or auto-hide is off.
     */
    private void floatImageLight() {
        String package_name = mContext.getPackageName();
        mBallImage.setImageResource(mContext.getResources().getIdentifier("mirotro_float_ball_hight_light", "drawable", package_name));
    }

    private void floatImageDark() {
        String package_name = mContext.getPackageName();
        mBallImage.setImageResource(mContext.getResources().getIdentifier("mirotro_float_ball", "drawable", package_name));
    }

    // 初始化触摸事件
    private void initDrag() {
        // mFloatView is null when Init has not run, for example when ActivityOnCreate comes first;
        // then neither the ball nor the bubble gets a listener.
        if (mFloatView == null) {
            Log.e(TAG, "initDrag: ");

            return;
        }
        mFloatView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        _handleFloatBallTouchDown();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        _handleFloatBallTouchMove(event);
                        break;
                    case MotionEvent.ACTION_UP:
                        _handleFloatBallTouchUp();
                        break;
                    default:
                        // other action
                }
                return false;
            }
        });

        // 泡泡
        if (mBubbleView == null) {
            // 泡泡为空
            return;
        }
        mBubbleView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_UP:
                        // The close target is a 40 px square at the bubble's outer top corner,
                        // found from the raw tap position minus the bubble's window origin. When
                        // the ball sits right of centre, the bubble lies to its left and the
                        // target is the top-left corner. For example, with the bubble at (500,
                        // 300), a tap at (520, 320) gives deltas of 20 and 20, which closes it.
                        boolean isCloseBubble = false;
                        // 看下是否在关闭按钮上面
                        float eventX = event.getRawX();
                        float eventY = event.getRawY();

                        int closeHitSize = 40;
                        float bubbleX = mBubbleLayoutParams.x;
                        float bubbleY = mBubbleLayoutParams.y;

                        float deltaX = eventX - bubbleX;
                        float deltaY = eventY - bubbleY;

                        // Uses the same left/right test as updateBubble, so the corner checked
                        // matches the side the bubble was drawn on.
                        if (mLayoutParams.x + mFloatView.getWidth() > (int) mScreenWidth / 2) {
                            if (deltaX <= closeHitSize && deltaY <= closeHitSize) {
                                isCloseBubble = true;
                            }
                        } else {
                            if (deltaX >= (mBubbleView.getWidth() - closeHitSize) && deltaY <= closeHitSize) {
                                isCloseBubble = true;
                            }
                        }

                        // The bubble is removed before either callback runs, so a listener that
                        // calls BubbleShow re-adds it.
                        BubbleHide();
                        if (isCloseBubble) {
                            if (mListener != null) {
                                mListener.onBubbleClose();
                            }
                        } else {
                            if (mListener != null) {
                                mListener.onBubbleClick();
                            }
                        }

                        break;
                    default:
                        // other action
                }
                return false;
            }
        });
    }

    // 按下, 显示背景
    private void _handleFloatBallTouchDown() {
        // Resetting direction here stops any running stick animation and makes a pending hidePop a
        // no-op for this gesture.
        mLastTouchDownTime = System.currentTimeMillis();
        direction = -1;
        floatImageLight();
        _checkHideAreaStatus();
        // Shows the hide-zone strip only while a finger is down; the matching hideBackground runs
        // on ACTION_UP.
        displayBackground();
    }

    private void _handleFloatBallTouchUp() {

        // 隐藏背景布局
        hideBackground();
        // 是否是点击事件
        if (isOnClickEvent()) {
            // A rejected fast repeat returns before the hide-zone check and the stick, so the ball
            // stays exactly where it was released.
            if (isFastDoubleClick()) {
                Log.d(TAG, "_handleFloatBallTouchUp: ");
                return;
            }

            // 去掉小红点
            redDotViewGone();

            if (mListener != null) {
                mListener.onClick();
            }
        }

        // 判断在不在关闭按钮位置， 并且在关闭按钮上松手的就隐藏
        float hideZoneLeft = mScreenWidth / 2 - 180;
        float hideZoneRight = mScreenWidth / 2 + 180;
        if (mLayoutParams.y + mFloatView.getHeight() > ((int) mScreenHeight / 3 * 2) &&
                mLayoutParams.x > hideZoneLeft && mLayoutParams.x < hideZoneRight) {
            close();
            // Clearing IS_OPEN keeps the next ActivityOnCreate from showing the ball again.
            floatBallOpen(false);
            return;
        } else {
            // 放手时停靠到边缘
            stickToTheEdge();
        }
    }

    // 触摸移动时处理
    private void _handleFloatBallTouchMove(MotionEvent event) {
        // Centres the ball under the finger using raw screen coordinates, then clamps it so the
        // whole ball stays inside the safe insets.
        mLayoutParams.x = (int) event.getRawX() - mFloatView.getWidth() / 2;
        mLayoutParams.y = (int) event.getRawY() - mFloatView.getWidth() / 2;

        // 添加边界限制
        int minX = getSafeLeft();
        int maxX = (int) (mScreenWidth - getSafeRight() - mFloatView.getWidth());
        int minY = getSafeTop();
        int maxY = (int) (mScreenHeight - getSafeBottom() - mFloatView.getWidth());

        // 强制限制位置
        if (mLayoutParams.x < minX) {
            mLayoutParams.x = minX;
        }
        if (mLayoutParams.x > maxX) {
            mLayoutParams.x = maxX;
        }
        if (mLayoutParams.y < minY) {
            mLayoutParams.y = minY;
        }
        if (mLayoutParams.y > maxY) {
            mLayoutParams.y = maxY;
        }

        try {
            // updateViewLayout throws when the ball is not attached to a window, for example
            // before GetTokenRunnable has added it; the catch keeps dragging from crashing.
            mWindowManager.updateViewLayout(mFloatView, mLayoutParams);
            updateBubble();
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }

        // Runs after the move so the hide icon's highlight follows the ball's new position.
        _checkHideAreaStatus();
    }

    /**
     * Returns inset widths, not coordinates: each field is the margin to keep clear on that side.
     * Display-cutout insets are used only on API 28+ when the activity lays out into short-edge
     * cutouts. Otherwise the status-bar height is put on one side, for example left = 72 in
     * landscape with ROTATION_90 and a 72 px bar.
     */
    private Rect getSafeRect() {
        Rect safeRect = new Rect();
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && mContext != null && mContext.getWindow().getAttributes().layoutInDisplayCutoutMode == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES)) {
            // 处理刘海屏等全面屏设备的安全区域
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && mContext != null) {
                try {
                    // getRootWindowInsets is null until the decor view is attached, which leaves
                    // the rect all zero.
                    WindowInsets rootWindowInsets = mContext.getWindow().getDecorView().getRootWindowInsets();
                    if (rootWindowInsets != null) {
                        DisplayCutout cutout = rootWindowInsets.getDisplayCutout();
                        if (cutout != null) {
                            safeRect.set(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(), cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error getting safe inset rect: " + e.getMessage(), e);
                }
            }
        } else {
            // 默认处理，确保在状态栏/导航栏显示时不覆盖它们
            // 尝试获取状态栏高度作为顶部安全区域
            int statusBarHeight = getStatusBarHeight();
            if (statusBarHeight > 0) {
                // 仅当横屏且状态栏在侧边时才考虑左右安全区域
                int orientation = mContext.getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // 横屏情况下检查状态栏是否在左侧或右侧
                    int rotation = mContext.getWindowManager().getDefaultDisplay().getRotation();
                    if (rotation == Surface.ROTATION_90) {
                        // 通常为左侧
                        safeRect.set(statusBarHeight, 0, 0, 0);
                    } else if (rotation == Surface.ROTATION_270) {
                        // 通常为右侧
                        safeRect.set(0, 0, statusBarHeight, 0);
                    } else {
                        // 未明确的横屏方向，默认只考虑顶部
                        safeRect.set(0, statusBarHeight, 0, 0);
                    }
                } else {
                    // 竖屏情况下，默认为状态栏在顶部
                    safeRect.set(0, statusBarHeight, 0, 0);
                }
            }
        }
        return safeRect;
    }

    /**
     * 获取状态栏高度
     */
    private int getStatusBarHeight() {
        if (mContext == null) {
            return 0;
        }

        try {
            // 方法1: 通过Window的DecorView获取状态栏插入的高度（API 30+）
            View decorView = mContext.getWindow().getDecorView();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // API 30+
                if (decorView != null) {
                    WindowInsets insets = decorView.getRootWindowInsets();
                    if (insets != null) {
                        Insets statusBarInsets = insets.getInsets(WindowInsets.Type.statusBars());
                        if (statusBarInsets != null && statusBarInsets.top > 0) {
                            return statusBarInsets.top;
                        }
                    }
                }
            }

            // 方法2: 针对Android 10
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                if (decorView != null) {
                    WindowInsets insets = decorView.getRootWindowInsets();
                    if (insets != null) {
                        Insets systemWindowInsets = insets.getSystemWindowInsets();
                        if (systemWindowInsets != null && systemWindowInsets.top > 0) {
                            return systemWindowInsets.top;
                        }
                    }
                }
            }

            // 方法3: 通过旧版API获取
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                WindowInsets insets = decorView != null ? decorView.getRootWindowInsets() : null;
                if (insets != null) {
                    int top = insets.getSystemWindowInsetTop();
                    if (top > 0) {
                        return top;
                    }
                }
            }

            // 方法4: 通过Window visible display frame计算
            if (decorView != null) {
                Rect rect = new Rect();
                decorView.getWindowVisibleDisplayFrame(rect);
                // The visible frame's top is where app content starts, which equals the bar height
                // when the bar is shown at the top.
                int topValue = rect.top;
                if (topValue > 0) {
                    return topValue;
                }
            }

            // 方法5: 通过系统资源获取（最后的备选方案）
            Resources resources = mContext.getResources();
            int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                return resources.getDimensionPixelSize(resourceId);
            }
        } catch (Throwable e) {
            Log.e(TAG, "Error getting status bar height: " + e.getMessage(), e);
        }

        return 0; // 如果所有方法都失败，返回0
    }

    private enum SafeInsetType {LEFT, TOP, RIGHT, BOTTOM}

    private int getSafeLeft() {
        return getSafeInset(SafeInsetType.LEFT);
    }

    private int getSafeRight() {
        return getSafeInset(SafeInsetType.RIGHT);
    }

    private int getSafeBottom() {
        return getSafeInset(SafeInsetType.BOTTOM);
    }

    private int getSafeTop() {
        return getSafeInset(SafeInsetType.TOP);
    }

    /**
     * Returns 0 for every side when the config turns the safe-area limit off. Otherwise it
     * rebuilds the whole safe rect on each call, so one bounds calculation queries the insets once
     * per side.
     */
    private int getSafeInset(SafeInsetType type) {
        FloatingBallConfig config = FloatingBallConfig.getDefault();
        if (!config.isUseSafeAreaLimit()) {
            return 0;
        }

        Rect safeRect = getSafeRect();
        switch (type) {
            case LEFT:
                return safeRect.left;
            case TOP:
                return safeRect.top;
            case RIGHT:
                return safeRect.right;
            case BOTTOM:
                return safeRect.bottom;
            default:
                return 0;
        }
    }

    // 隐藏距离
    private void _checkHideAreaStatus() {
        // Uses the same zone test as _handleFloatBallTouchUp, so the lit hide icon exactly
        // predicts whether releasing now will close the ball.
        String package_name = mContext.getPackageName();

        float hideZoneLeft = mScreenWidth / 2 - 180;
        float hideZoneRight = mScreenWidth / 2 + 180;
        if (mLayoutParams.y + mFloatView.getHeight() > ((int) mScreenHeight / 3 * 2) &&
                mLayoutParams.x > hideZoneLeft && mLayoutParams.x < hideZoneRight) {
            mBallHideImage.setImageResource(mContext.getResources().getIdentifier("mirotro_float_hide_button_light", "drawable", package_name));
        } else {
            mBallHideImage.setImageResource(mContext.getResources().getIdentifier("mirotro_float_hide_button", "drawable", package_name));
        }
    }

    // 定一个定时器，每秒检测一下mFloatView是否超出屏幕范围
    private void initCheckoutTimer() {
        // The timer is created once and reused while it lives; close cancels it and sets it to
        // null, so the next show builds a new one. Rescheduling a cancelled Timer would throw
        // IllegalStateException.
        if (mCheckLayoutTimer == null) {
            mCheckLayoutTimer = new Timer();
        }
        mCheckLayoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Checked on the UI thread, which also moves the ball while it is dragged.
                mHandler.post(() -> checkoutFloatBall());
            }
        }, 1000, 1000);
    }

    // 定时器，每秒执行一次的事件
    private void checkoutFloatBall() {
        // Corrects at most one bound per axis each second, and pushes a layout update only when
        // something actually moved.
        if (IS_SHOW_BALL) {
            // 检查悬浮球是否超出屏幕范围
            boolean needUpdate = false;

            // 计算悬浮球的实际边界（考虑安全区域）
            FloatBallBounds bounds = calculateFloatBallBounds();

            // 检查并修正水平位置
            if (mLayoutParams.x < bounds.minX) {
                mLayoutParams.x = bounds.minX;
                needUpdate = true;
            } else if (mLayoutParams.x > bounds.maxX) {
                mLayoutParams.x = bounds.maxX;
                needUpdate = true;
            }

            // 检查并修正垂直位置
            if (mLayoutParams.y < bounds.minY) {
                mLayoutParams.y = bounds.minY;
                needUpdate = true;
            } else if (mLayoutParams.y > bounds.maxY) {
                mLayoutParams.y = bounds.maxY;
                needUpdate = true;
            }

            // 如果位置需要更新，则应用更改
            if (needUpdate) {
                // Already on the main thread here, so runOnUiThread runs the update at once
                // instead of queueing it.
                updateFloatBallPosition();
            }
        }
    }

    /**
     * 计算悬浮球的实际边界
     */
    private FloatBallBounds calculateFloatBallBounds() {
        // Lets half the ball leave the screen before it is pulled back. For example, with a 150 px
        // ball on a 1080 px wide screen and no safe limit, x is kept between -75 and 1005.
        int halfWidth = mFloatView.getWidth() / 2;
        int halfHeight = mFloatView.getHeight() / 2;

        FloatingBallConfig config = FloatingBallConfig.getDefault();
        if (config != null && config.isUseSafeAreaLimit()) {
            // 使用安全区域限制
            return new FloatBallBounds(
                    -halfWidth + getSafeLeft(),
                    (int) mScreenWidth - halfWidth - getSafeRight(),
                    -halfWidth + getSafeTop(),
                    (int) mScreenHeight - halfHeight - getSafeBottom()
            );
        } else {
            // 允许部分隐藏，但完全超出屏幕范围时自动贴边
            return new FloatBallBounds(
                    -halfWidth,
                    (int) mScreenWidth - halfWidth,
                    -halfWidth,
                    (int) mScreenHeight - halfHeight
            );
        }
    }

    /**
     * 悬浮球边界信息类
     */
    private static class FloatBallBounds {
        /**
         * Allowed top-left positions for the ball's window, in screen pixels.
         */
        int minX, maxX, minY, maxY;

        FloatBallBounds(int minX, int maxX, int minY, int maxY) {
            this.minX = minX;
            this.maxX = maxX;
            this.minY = minY;
            this.maxY = maxY;
        }
    }

    /**
     * 更新悬浮球位置到窗口管理器
     */
    private void updateFloatBallPosition() {
        try {
            mContext.runOnUiThread(() -> {
                try {
                    mWindowManager.updateViewLayout(mFloatView, mLayoutParams);
                    updateBubble();
                } catch (Exception e) {
                    Log.e(TAG, "Error updating float ball position in UI thread: " + e.getMessage(), e);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Error posting to UI thread: " + e.getMessage(), e);
        }
    }

    /**
     * When the ball is not shown, the bubble is parked at y = -200 and made invisible. Otherwise
     * it sits on the side of the ball facing the screen centre and is centred vertically. For
     * example, a ball at x = 900 and 150 px wide on a 1080 px screen ends at 1050, which is past
     * 540, so the bubble goes to its left at x = 900 - bubbleWidth. A 200 px bubble next to a 150
     * px ball gets y = ball.y - 25, clamped to the screen.
     */
    private void updateBubble() {
        if (!IS_SHOW_BALL) {
            mBubbleLayoutParams.x = 0;
            mBubbleLayoutParams.y = -200;
            if (mBubbleView.isAttachedToWindow()) {
                mWindowManager.updateViewLayout(mBubbleView, mBubbleLayoutParams);
            }
            mBubbleView.setVisibility(View.INVISIBLE);
            return;
        }

        float bubbleX = 0;
        float bubbleY = 0;

        // Both sizes are 0 before the bubble's first layout pass, so the first placement can be
        // off until the next update.
        float bubbleViewWidth = mBubbleView.getWidth();
        float bubbleViewHeight = mBubbleView.getHeight();

        // 气泡位置在左
        if (mLayoutParams.x + mFloatView.getWidth() > (int) mScreenWidth / 2) {
            bubbleX = mLayoutParams.x - bubbleViewWidth;
            // 更换背景
            mBubbleImage.setImageResource(mContext.getResources().getIdentifier("mirotro_bubble_left_1", "drawable", mContext.getPackageName()));
        } else {
            // 右侧
            bubbleX = mLayoutParams.x + mFloatView.getWidth();
            // 更换背景
            mBubbleImage.setImageResource(mContext.getResources().getIdentifier("mirotro_bubble_right_1", "drawable", mContext.getPackageName()));
        }

        // 调整垂直位置，使气泡中心对齐悬浮球中心
        float offsetY = (bubbleViewHeight - mFloatView.getHeight()) / 2;
        bubbleY = mLayoutParams.y - offsetY;
        // 确保不会超出屏幕边界
        if (bubbleY < 0) {
            bubbleY = 0;
        }
        if (bubbleY + bubbleViewHeight > (int) mScreenHeight) {
            bubbleY = (int) mScreenHeight - bubbleViewHeight;
        }
        // 更新位置
        try {
            mBubbleLayoutParams.x = (int) bubbleX;
            mBubbleLayoutParams.y = (int) bubbleY;

            // Throws when the bubble is not attached, for example after BubbleHide has removed it;
            // the catch keeps the caller running.
            mWindowManager.updateViewLayout(mBubbleView, mBubbleLayoutParams);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Changes only visibility: the window stays attached, keeps its position and IS_SHOW_BALL is
     * unchanged.
     */
    public void hide() {
        if (mFloatView != null) {
            mFloatView.setVisibility(View.INVISIBLE);
        }
    }

    public void display() {
        if (mFloatView != null) {
            mFloatView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Re-adds the bubble only while the ball is attached, since BubbleHide detaches it. When the
     * ball is not yet shown, GetTokenRunnable adds the bubble later and uses IS_SHOW_BUBBLE to
     * restore its visibility.
     */
    public void BubbleShow(String text) {
        if (text != null && !text.isEmpty()) {
            mBubbleText = text;
        }

        if (mBubbleView != null) {
            // BubbleHide removes the bubble, so it joins the shown ball again here.
            if (mFloatView.isAttachedToWindow()) {
                addViewIfNeeded(mBubbleView, mBubbleLayoutParams);
            }
            updateBubble();

            mBubbleTextView.setText(mBubbleText);
            mBubbleView.setVisibility(View.VISIBLE);
            IS_SHOW_BUBBLE = true;
        }
    }

    /**
     * Removes the bubble's window instead of only hiding it; it comes back only through BubbleShow
     * or GetTokenRunnable.
     */
    public void BubbleHide() {
        if (mBubbleView != null) {
            removeViewIfAttached(mBubbleView);
            // removeViewImmediate detaches synchronously, so the view is still attached here only
            // if removal failed.
            if (!mBubbleView.isAttachedToWindow()) {
                mBubbleView.setVisibility(View.INVISIBLE);
            }
        }
        IS_SHOW_BUBBLE = false;
    }

    // 设置小红点
    public void redDotVisible() {
        if (mBarRed != null) {
            mBarRed.setVisibility(View.VISIBLE);
        }
    }

    // 去掉小红点
    public void redDotViewGone() {
        // 去掉小红点
        if (mBarRed != null) {
            mBarRed.setVisibility(View.GONE);
        }
    }

    // 设置提示消息
    public void updateRedDotByCount(Activity activity, String notReadMsgCount) {

        MirotroLog.logD("悬浮球 ：" + notReadMsgCount);

        // Double quotes and surrounding whitespace are stripped before parsing. For example,
        // "\"3\"" becomes 3 and shows the dot, while null, "", or non-numeric text leaves 0 and
        // hides it. The switch runs on the UI thread of the activity passed in.
        int msgCount = 0;
        if (notReadMsgCount != null) {
            try {
                // 移除前后可能的引号字符
                msgCount = Integer.parseInt(notReadMsgCount.replace("\"", "").trim());
            } catch (NumberFormatException e) {
            }
        }

        MirotroLog.logD("悬浮球 finalMsgCount ：" + msgCount);

        try {
            final int finalMsgCount = msgCount;
            activity.runOnUiThread(() -> {
                if (finalMsgCount > 0) {
                    redDotVisible();
                } else {
                    redDotViewGone();
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "updateRedDotByCount error: " + e.getMessage(), e);
        }
    }

    // 显示悬浮球 要看小球是否处于隐藏状态，是的话，就是显示，否则就是新建并显示
    public void show() {
        // IS_SHOW_BALL becomes true as soon as the add is scheduled, so a second show during the
        // 500 ms delay only changes visibility. Before Init, this path only calls display, which
        // does nothing while mFloatView is null.
        if (IS_SHOW_BALL || !isIsInit()) {
            // 处于隐藏状态，就显示出来
            display();
            return;
        }

        FloatingBallConfig config = FloatingBallConfig.getDefault();
        if (config.getInitialX() >= 0) {
            mLayoutParams.x = config.getInitialX();
        }else {
            mLayoutParams.x = (int) (mScreenWidth * config.getInitialXRatio());
        }

        if (config.getInitialY() >= 0) {
            mLayoutParams.y = config.getInitialY();
        }else {
            mLayoutParams.y = (int) (mScreenHeight * config.getInitialYRatio());
        }
        mBackgroundLayoutParams.x = 0;
        mBackgroundLayoutParams.y = 0;

        // Each show gets a fresh runnable with its retry count at 0; close removes it if it is
        // still queued.
        mGetTokenRunnable = new FloatingBall.GetTokenRunnable();
        // 延时500ms后再添加
        mHandler.postDelayed(mGetTokenRunnable, 500);

        IS_SHOW_BALL = true;

        // 启动定时器
        initCheckoutTimer();
    }

    // 隐藏背景
    private void hideBackground() {
        if (mBackGroundView == null) {
            return;
        }
        if (!IS_SHOW_BALL) {
            return;
        }
        // With bottom gravity, a y of one full screen height moves the strip off the display while
        // it stays attached, ready for displayBackground.
        mBackgroundLayoutParams.y = (int) mScreenHeight;
        mWindowManager.updateViewLayout(mBackGroundView, mBackgroundLayoutParams);
        mBackGroundView.setVisibility(View.INVISIBLE);
    }

    // 显示背景
    private void displayBackground() {
        if (mBackGroundView == null) {
            return;
        }
        if (!IS_SHOW_BALL) {
            return;
        }
        mBackgroundLayoutParams.y = 0;
        mWindowManager.updateViewLayout(mBackGroundView, mBackgroundLayoutParams);
        mBackGroundView.setVisibility(View.VISIBLE);
    }

    // 动画效果，该往哪一侧靠拢
    private void stickToTheEdge() {
        FloatingBallConfig config = FloatingBallConfig.getDefault();
        if (config.isAutoStickToEdge()) {
            // A new Timer ticks every 16 ms, about 60 frames per second. The task chooses its
            // target edge when it is constructed, from the ball's position at that moment.
            mAnimationTimer = new Timer();
            mAnimationTask = new AnimationTimerTask();
            mAnimationTimer.schedule(mAnimationTask, 0, 16);
        } else {
            // 如果不自动粘附到边缘，就将图标变暗
            floatImageDark();
        }
    }

    private void cancelStickAnimationAndHidePop() {
        // 取消隐藏动画
        mHidePopHandler.removeMessages(1);
        // 取消停靠动画
        if (mAnimationTask != null) {
            mAnimationTask.cancel();
            mAnimationTask = null;
        }
        if (mAnimationTimer != null) {
            mAnimationTimer.cancel();
            mAnimationTimer = null;
        }
    }

    private void cancelGetTokenRunnable() {
        if (mGetTokenRunnable != null) {
            mHandler.removeCallbacks(mGetTokenRunnable);
            mGetTokenRunnable = null;
        }
    }

    // 安全移除View的辅助方法
    private void removeViewIfAttached(View view) {
        // Views that are not attached are skipped, so calling this twice or before any show does
        // nothing.
        if (view != null && mWindowManager != null) {
            if (view.isAttachedToWindow()) {
                try {
                    mWindowManager.removeViewImmediate(view);
                } catch (Exception e) {
                    Log.e(TAG, "Error removing view: " + e.getMessage(), e);
                }
            }
        }
    }

    // 安全添加View的辅助方法
    private void addViewIfNeeded(View view, WindowManager.LayoutParams params) {
        // The attached check keeps addView from being called twice for the same view, which
        // WindowManager rejects.
        if (view != null && mWindowManager != null && params != null) {
            if (!view.isAttachedToWindow()) {
                mWindowManager.addView(view, params);
            }
        }
    }

    // 关闭悬浮球
    public void close() {
        // Cancels the animation and any pending add before removing views, so neither can act on a
        // detached ball. Views, IS_SHOW_BALL and the check timer are touched only after Init has
        // run. IS_OPEN is left as it is.
        try {
            cancelStickAnimationAndHidePop();
            cancelGetTokenRunnable();
            if (isIsInit()) {
                removeViewIfAttached(mFloatView);
                removeViewIfAttached(mBackGroundView);
                BubbleHide();

                IS_SHOW_BALL = false;

                if (mCheckLayoutTimer != null) {
                    mCheckLayoutTimer.cancel();
                    mCheckLayoutTimer = null;
                }
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    public void sendMsgToHidePop() {
        // hidePop runs 2.5 s later on the Looper that mHidePopHandler was created on.
        Message msg = new Message();
        msg.what = 1;
        mHidePopHandler.sendMessageDelayed(msg, 2500);
    }

    /**
     * A click within 500 ms of the last accepted one is rejected without updating lastClickTime.
     * For example, with clicks at 1000, 1300 and 1600 ms, 1000 is accepted, 1300 is rejected after
     * 300 ms, and 1600 is accepted because it is 600 ms after 1000.
     */
    private boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long sinceLastClick = time - lastClickTime;
        if (sinceLastClick < 500) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    protected boolean isOnClickEvent() {
        // A press of under 150 ms counts as a click whatever the distance dragged, since only time
        // is checked.
        return (System.currentTimeMillis() - mLastTouchDownTime) < 150;
    }

    // 若开启自动隐藏，那么自动检测一边边缘，并隐藏到最近一边
    private void hidePop() {
        // Skips the half-hide if the ball was closed or detached during the 2.5 s delay.
        if (!IS_SHOW_BALL || mFloatView == null) {
            return;
        }

        if (!mFloatView.isAttachedToWindow()) {
            return;
        }

        FloatingBallConfig config = FloatingBallConfig.getDefault();
        if (!config.isAutoHide()) {
            floatImageDark();
            return;
        }

        // 检测是否靠近某一边缘
        if (direction == -1 || isAlreadyAtEdge()) {
            return;
        }

        // 计算半隐藏位置
        calculateHalfHiddenPosition();
        
        // 更新位置和视觉效果
        updateFloatingBallToEdge();
    }
    
    /**
     * 检查悬浮球是否已经在边缘
     */
    private boolean isAlreadyAtEdge() {
        // The half-width is used for every edge, so the top test assumes the ball is about as tall
        // as it is wide.
        int halfWidth = mFloatView.getWidth() / 2;
        
        // 检查是否超出右边界
        if (mLayoutParams.x >= (int) mScreenWidth - halfWidth) {
            return true;
        }
        
        // 检查是否超出左边界
        if (mLayoutParams.x <= -halfWidth) {
            return true;
        }
        
        // 检查是否超出上边界
        return mLayoutParams.y <= -halfWidth;
    }
    
    /**
     * 计算半隐藏位置
     */
    private void calculateHalfHiddenPosition() {
        // Moves the ball half its width past the chosen edge, adjusted by the safe inset. For
        // example, a 150 px ball on the left edge goes to x = -75 + safeLeft, and y is kept.
        int halfWidth = mFloatView.getWidth() / 2;
        
        switch (direction) {
            case directionLeft:
                mLayoutParams.x = -halfWidth + getSafeLeft();
                break;
            case directionRight:
                mLayoutParams.x = (int) mScreenWidth - halfWidth - getSafeRight();
                break;
            case directionTop:
                mLayoutParams.y = -halfWidth + getSafeTop();
                break;
        }
    }
    
    /**
     * 更新悬浮球到边缘位置
     */
    private void updateFloatingBallToEdge() {
        try {
            mWindowManager.updateViewLayout(mFloatView, mLayoutParams);
            floatImageDark();
            updateBubble();
        } catch (Exception e) {
            Log.e(TAG, "Error updating floating ball to edge: " + e.getMessage(), e);
        }
    }

    /**
     * Fields are fixed in the constructor: the target position and the signed step per 16 ms tick
     * along the one axis that moves.
     */
    class AnimationTimerTask extends TimerTask {
        int mDestX;
        int mDestY;
        int mStepX;
        int mStepY;

        public AnimationTimerTask() {
            int x = FloatingBall.this.mLayoutParams.x;
            int y = FloatingBall.this.mLayoutParams.y;

            // With integer division the screen is split into quarters. For example, at 1080 px
            // wide, x < 270 goes left, x > 810 goes right, and anything between goes to the top.
            int leftZoneEnd = (int) mScreenWidth / 4;
            int rightZoneStart = leftZoneEnd * 3;

            if (x < leftZoneEnd) {
                // 停靠到左边, 设置好停靠点的坐标
                stickToLeft(x, y);
                return;
            }

            if (x > rightZoneStart) {
                // 停靠到右边
                stickToRight(x, y);
                return;
            }

            // 停靠顶部
            stickToTop(x, y);
        }

        private void stickToLeft(int x, int y) {
            direction = directionLeft;
            mDestX = getSafeLeft();
            mDestY = y;

            // 修改位置
            int distance = Math.abs(mDestX - x);
            int steps = calculateAnimationSteps(distance);
            // The step is negative when moving left; run uses its absolute value and snaps to
            // mDestX once it is reached or passed.
            mStepX = (mDestX - x) / steps;
            mStepY = 0;
        }

        private void stickToRight(int x, int y) {
            direction = directionRight;
            // Unlike the half-hidden position, the right target keeps the full ball on screen
            // inside the safe inset.
            mDestX = (int) mScreenWidth - mFloatView.getWidth() - getSafeRight();
            mDestY = y;

            // 修改位置
            int distance = Math.abs(mDestX - x);
            int steps = calculateAnimationSteps(distance);
            mStepX = (mDestX - x) / steps;
            mStepY = 0;
        }

        private void stickToTop(int x, int y) {
            direction = directionTop;
            mDestX = x;
            mDestY = getSafeTop();

            // 修改位置
            int distance = Math.abs(mDestY - y);
            int steps = calculateAnimationSteps(distance);
            mStepX = 0;
            mStepY = (mDestY - y) / steps;
        }

        /**
         * 根据距离计算动画步数，确保动画流畅
         */
        private int calculateAnimationSteps(int distance) {
            // 基础步数计算：根据距离动态调整
            int baseSteps = (int) (distance / 100.0 * 3); // 距离越大，步数越多
            // 最小3步，最大8步
            if (baseSteps < 3) {
                return 3;
            }
            if (baseSteps > 8) {
                return 8;
            }
            return baseSteps;
        }

        @Override
        public void run() {
            if (direction == -1) {
                // 这里直接暴力关闭了
                mAnimationTask.cancel();
                mAnimationTimer.cancel();
                return;
            }

            switch (direction) {
                case directionLeft: {
                    if (mLayoutParams.x <= mDestX) {
                        mLayoutParams.x = mDestX;
                    } else {
                        mLayoutParams.x -= Math.abs(mStepX);
                    }
                    break;
                }
                case directionRight: {
                    if (mLayoutParams.x >= mDestX) {
                        mLayoutParams.x = mDestX;
                    } else {
                        mLayoutParams.x += mStepX;
                    }
                    break;
                }
                case directionTop: {
                    if (mLayoutParams.y <= mDestY) {
                        mLayoutParams.y = mDestY;
                    } else {
                        mLayoutParams.y -= Math.abs(mStepY);
                    }
                    break;
                }
                default: {
                    // other position
                    break;
                }
            }

            try {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the main thread, because close may have run between the
                        // post and its execution.
                        if (IS_SHOW_BALL) {
                            mWindowManager.updateViewLayout(mFloatView, mLayoutParams);
                        }
                        if (mBubbleView.getVisibility() == View.VISIBLE) {
                            updateBubble();
                        }
                    }
                });
            } catch (Exception e) {
                Log.d(TAG, e.toString());
            }
            // Done only when both coordinates equal the target; the axis that does not move
            // already holds its destination.
            if (mLayoutParams.x == mDestX && mLayoutParams.y == mDestY) {
                mAnimationTask.cancel();
                mAnimationTimer.cancel();

                if (IS_SHOW_BALL) {
                    // 悬浮球停靠完毕，发送隐藏指令
                    FloatingBall.getInstance().sendMsgToHidePop();
                }
            }
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the singleton and
     * throws if that thread has none.
     */
    private final Handler mHidePopHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 执行代码逻辑，这里就是隐藏
            if (msg.what == 1) {
                // 隐藏按钮的图标
                hidePop();
            }
        }
    };

    /**
     * Also bound to the constructing thread's Looper; timer tasks post through it so that window
     * updates happen on that thread.
     */
    private final Handler mHandler = new Handler();
    private GetTokenRunnable mGetTokenRunnable;

    /**
     * GetWindowToken Runnable
     */
    class GetTokenRunnable implements Runnable {

        /**
         * Failed attempts so far. The same instance is reposted, so the count carries over: after
         * the tenth failure count reaches 10 and no retry is queued.
         */
        int count = 0;

        public GetTokenRunnable() {
        }

        @Override
        public void run() {
            // Stops if close ran during the 500 ms delay, or if there is no activity to take a
            // token from.
            if (!IS_SHOW_BALL || FloatingBall.getInstance().mContext == null) {
                return;
            }

            IBinder token = null;
            try {
                Activity activity = FloatingBall.getInstance().mContext;
                // The decor view has no token until its window is attached, so early attempts
                // often get null and retry.
                token = activity.getWindow().getDecorView().getWindowToken();
            } catch (Exception e) {
                Log.e(TAG, "Error getting window token: " + e.getMessage(), e);
                token = null;
            }

            if (token != null) {
                try {
                    mLayoutParams.token = token;

                    // 背景层
                    if (mBackGroundView != null && mBackgroundLayoutParams != null) {
                        // 检查背景层是否已附加到窗口，如果没有则添加
                        addViewIfNeeded(mBackGroundView, mBackgroundLayoutParams);
                        // The backdrop is added hidden and appears only when a touch on the ball
                        // calls displayBackground.
                        mBackGroundView.setVisibility(View.INVISIBLE);
                    }

                    // 悬浮球
                    if (mFloatView != null && mLayoutParams != null) {
                        // 检查悬浮球是否已附加到窗口，如果没有则添加
                        addViewIfNeeded(mFloatView, mLayoutParams);
                    }

                    // 气泡
                    if (mBubbleView != null && mBubbleLayoutParams != null) {
                        // 检查气泡是否已附加到窗口，如果没有则添加
                        addViewIfNeeded(mBubbleView, mBubbleLayoutParams);
                        // Restores the bubble to the state last set by BubbleShow or BubbleHide.
                        if (IS_SHOW_BUBBLE) {
                            mBubbleView.setVisibility(View.VISIBLE);
                        } else {
                            mBubbleView.setVisibility(View.INVISIBLE);
                        }
                    }

                    // 移动到边界
                    stickToTheEdge();
                    return;
                } catch (Exception e) {
                    Log.e(TAG, "Error adding views to window manager: " + e.getMessage(), e);
                }
            }

            // 获取不到token或添加失败时，延时重试
            if (IS_SHOW_BALL) {
                count++;
                // Clearing the token keeps a stale value from being used if a later attempt gets
                // none.
                mLayoutParams.token = null;

                // 最多尝试10次
                if (count < 10 && mBackgroundLayoutParams != null) {
                    mHandler.postDelayed(mGetTokenRunnable, 500);
                }
            }
        }
    }

    /**
     * Callbacks run on the thread that delivers the touch events, and each caller checks the
     * listener for null first.
     */
    public interface FloatingLayerListener {
        void onClick();         // 点主图标

        void onClose();         // 关闭浮层

        void onBubbleClick();   // 点气泡

        void onBubbleClose();   // 关闭气泡
    }

    public void setListener(FloatingLayerListener listener) {
        // May be null; every call site checks before invoking a callback.
        this.mListener = listener;
    }
}
