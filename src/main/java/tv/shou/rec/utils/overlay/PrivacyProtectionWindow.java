/*
 * Shows a small draggable floating window with an animated icon, starting at the screen's right
 * edge and padded below the status bar. The constructor inflates and measures the view and builds
 * the window params once. show adds the window and starts the animation, hide stops the animation
 * and removes the window, and touches drag the window while it is attached.
 */
package tv.shou.rec.utils.overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import tv.shou.rec.R;
import tv.shou.rec.utils.DeviceUtils;

/**
 * プライバシー保護中に表示するロゴや画像
 */
@SuppressLint("HandlerLeak")
public class PrivacyProtectionWindow implements View.OnTouchListener {

    private final WindowManager    windowManager;
    private       Context          context;
    /**
     * Read once at construction; only the starting x uses it.
     */
    private final Point            screenSize = new Point();
    private WindowManager.LayoutParams params;
    private LinearLayout           container;
    private ImageView              icon;
    private AnimationDrawable      animation;
    private boolean                attached;
    /**
     * Finger and window positions at ACTION_DOWN; each move places the window at that start plus
     * the finger's offset.
     */
    private final PointF           touchDown   = new PointF();
    private final Point            windowStart = new Point();

    /**
     * 初期化
     * @param context
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("InflateParams")
    public PrivacyProtectionWindow(final Context context) {
        this.context  = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getSize(screenSize);

        params    = createParams();
        container = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.window_privacy_protection_view, null);
        // Top padding equal to the status bar height keeps the icon below the bar while the window
        // sits at y 0.
        container.setPadding(0, DeviceUtils.getStatusBarHeight(context), 0, 0);
        icon      = (ImageView)    container.findViewById(R.id.icon);
        animation = (AnimationDrawable) icon.getDrawable();

        // Measured up front so the start x can be the screen width minus the view width, placing
        // the window at the right edge.
        container.measure(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        params.x = screenSize.x - container.getMeasuredWidth();
        container.setOnTouchListener(this);
    }

    /**
     * 表示する
     */
    public void show() {
        if (! attached) {
            windowManager.addView(container, params);
            attached  = true;
            animation.start();
        }
    }

    /**
     * 表示を削除する
     */
    public void hide() {
        if (attached) {
            animation.stop();
            windowManager.removeView(container);
            attached  = false;
        }
    }

    /**
     * WindowManagerのパラメータを生成する
     * @return
     */
    @SuppressWarnings("deprecation")
    private WindowManager.LayoutParams createParams() {
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width   = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height  = WindowManager.LayoutParams.WRAP_CONTENT;
        params.type    = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params.flags   = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE      |
                         WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL    |
                         WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN   |
                         WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                         WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        // A translucent format lets transparent parts of the layout show what is below.
        params.format  = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        return params;
    }

    /**
     * 指定座標へ動かす
     * @param x
     * @param y
     */
    private void moveTo(final int x, final int y) {
        // Moves made while hidden are dropped, since updateViewLayout needs an attached view.
        if (attached) {
            params.x = x;
            params.y = y;
            windowManager.updateViewLayout(container, params);
        }
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                windowStart.set(params.x, params.y);
                touchDown.set(event.getRawX(), event.getRawY());
                break;

            case MotionEvent.ACTION_MOVE:
                // Raw screen coordinates stay stable while the window moves under the finger; e.g.
                // window start 100 and a finger move of +40 give x 140.
                moveTo(windowStart.x + (int) (event.getRawX() - touchDown.x), windowStart.y + (int) (event.getRawY() - touchDown.y));
                break;

            default:
                break;
        }
        return true;
    }
}
