/*
 * Shows a movable, pinch-zoomable floating window in the overlay window layer and hands its
 * drawing surface to an OverlaySurfaceCallback so other code can render into it. The static create
 * methods pick the TextureView-based variant on API 17 and later and the SurfaceView-based variant
 * otherwise. Callers set the listener, call show and hide, and may call resize. Both variants keep
 * the same placement state: a committed position and base scale, plus a pending drag offset and
 * zoom factor from gestures. A layout method folds these into window coordinates clamped to the
 * screen, and syncPosition commits them when a touch ends.
 */
package tv.shou.rec.utils.overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import tv.shou.rec.R;
import tv.shou.rec.utils.DeviceUtils;

/**
 * 画面サイズをオーバーレイ表示するGUIコンポーネント
 */
public abstract class OverlayDisplay {

    /**
     * オーバーレイの表示先が用意されたときに呼び出される
     */
    public static interface OverlaySurfaceCallback {

        /**
         * SurfaceViewがAndroid4.2未満で使用される
         * @param holder
         */
        void onSurfaceAvailable(SurfaceHolder holder);

        /**
         * SurfaceTextureがAndroid4.2以上で使用される
         * @param surfaceTexture
         */
        void onSurfaceAvailable(SurfaceTexture surfaceTexture);

        /**
         * 表示先が無くなったときに呼び出される
         */
        void onSurfaceReleased();
    }

    protected final Context           context;
    /**
     * Content size in pixels at scale 1; the window's on-screen size is this multiplied by the
     * clamped scale, and the layout math divides the screen size by it, so it must not be zero.
     */
    protected       int               width;
    protected       int               height;
    /**
     * Gravity bits read only at construction, to choose the starting corner.
     */
    protected final int               gravity;
    /**
     * The SurfaceView variant calls this from show and hide with no check, so it needs a listener
     * set before show; the TextureView variant skips its callbacks while this is null.
     */
    protected       OverlaySurfaceCallback listener;

    protected OverlayDisplay(final Context context, final int width, final int height, final int gravity) {
        this.context = context;
        this.width   = width;
        this.height  = height;
        this.gravity = gravity;
    }

    /**
     * OverlayDisplayを生成する
     * @param context
     * @param width
     * @param height
     * @param gravity
     * @return
     */
    public static OverlayDisplay create(final Context context, final int width, final int height, final int gravity) {
        // API 17 (Android 4.2) is the split point between the TextureView variant and the
        // SurfaceView variant.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? new VirtualDisplayOverlay(context, width, height, gravity)
                                           : new SurfaceOverlay        (context, width, height, gravity);
    }

    /**
     * 左上に配置されたOverlayDisplayを生成する
     * @param context
     * @param width
     * @param height
     * @return
     */
    public static OverlayDisplay create(final Context context, final int width, final int height) {
        // Delegates with top-left gravity, so the window starts at x 0, just below the status bar.
        return create(context, width, height, Gravity.LEFT | Gravity.TOP);
    }

    /**
     * SurfaceTextureまたはSurfaceHolderが必要になったときに呼び出されるリスナ
     * @param listener
     */
    public void setListener(final OverlaySurfaceCallback listener) {
        this.listener = listener;
    }

    /**
     * オーバーレイを表示する
     */
    public abstract void show();

    /**
     * サイズを変更する
     * @param width
     * @param height
     */
    public abstract void resize(int width, int height);

    /**
     * オーバーレイを非表示にする
     */
    public abstract void hide();

    /**
     * Android4.2以上向け実装
     * TextureView
     */
    @SuppressLint("NewApi")
    private static final class VirtualDisplayOverlay extends OverlayDisplay {

        /**
         * Used only to watch the default display for changes and removal while the window is
         * shown.
         */
        private final DisplayManager displayManager;
        private final WindowManager windowManager;
        /**
         * The default display: its metrics bound the window, and its id filters display events.
         */
        private final Display display;
        /**
         * Screen size in pixels, refilled by refreshMetrics; every clamp in applyLayout reads it.
         */
        private final DisplayMetrics metrics = new DisplayMetrics();

        // View関係
        private View rootView;
        private TextureView textureView;
        /**
         * Hidden once the first frame reaches the texture.
         */
        private ProgressBar progressBar;
        /**
         * One params object, reused for addView and for every updateViewLayout call.
         */
        private WindowManager.LayoutParams layoutParams;

        // スケール状態
        private boolean attached;
        /**
         * Committed top-left window position in screen pixels, changed only by syncPosition and
         * the start logic in initView.
         */
        private int posX, posY;
        /**
         * Committed scale; starts at 0.5 and becomes the clamped visible scale after each gesture.
         */
        private float baseScale;
        /**
         * Pending drag offset in pixels since the last touch ended.
         */
        private float dragX, dragY;
        /**
         * Pending pinch factor multiplied into baseScale; 1 means no pinch.
         */
        private float zoom = 1;

        /**
         * 初期化
         * @param context
         * @param width
         * @param height
         * @param gravity
         */
        public VirtualDisplayOverlay(final Context context, final int width, final int height, final int gravity) {
            super(context, width, height, gravity);
            displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            windowManager  = (WindowManager)  context.getSystemService(Context.WINDOW_SERVICE);
            display        = windowManager.getDefaultDisplay();

            // Metrics must be filled before initView, whose layout math reads the screen size.
            refreshMetrics();
            initView();
        }

        /**
         * WindowManagerにTextureViewを追加する
         */
        @Override
        public void show() {
            // Calls made while the window is shown are ignored, so the root view is never added
            // twice.
            if (attached) {
                return;
            }

            // The texture is kept hidden and only gets its surface listener in the delayed
            // message, so surface callbacks start after the window is in place.
            textureView.setVisibility(View.GONE);
            // Registered before the view is added, so display changes during showing are tracked;
            // with a null handler, events arrive on the calling thread's looper.
            displayManager.registerDisplayListener(displayListener, null);

            if (! refreshMetrics()) {
                // The listener is dropped again, so nothing stays registered when the window is
                // not added.
                displayManager.unregisterDisplayListener(displayListener);
                return;
            }

            // add TextureView
            resetTransform();
            applyLayout();
            windowManager.addView(rootView, layoutParams);
            attached = true;

            // After 500 ms the handler shows the texture and attaches the surface listener,
            // provided hide has not run in between.
            handler.sendEmptyMessageDelayed(MSG_START_UPDATE_SURFACE, 500);
        }

        /**
         * WindowManagerからTextureViewを削除する
         */
        @Override
        public void hide() {
            if (! attached) {
                return;
            }

            // Unregistering first stops display events from calling updateLayout or hide for a
            // view that is no longer added.
            displayManager.unregisterDisplayListener(displayListener);
            windowManager.removeView(rootView);
            attached = false;
        }

        /**
         * 表示サイズを変更する
         * @param width
         * @param height
         */
        @Override
        public void resize(final int width, final int height) {
            this.width  = width;
            this.height = height;

            if (this.width * height < this.height * width) {
                textureView.getLayoutParams().width  = this.width;
                textureView.getLayoutParams().height = this.width * height / width;
            } else {
                textureView.getLayoutParams().width  = this.height * width / height;
                textureView.getLayoutParams().height = this.height;
            }

            // While hidden this only stores the sizes; show runs applyLayout with them before
            // adding the view.
            updateLayout();
        }

        /**
         * WindowManagerに表示位置を再設定する
         */
        private void updateLayout() {
            // updateViewLayout needs an attached view, so nothing is pushed before show.
            if (attached) {
                applyLayout();
                windowManager.updateViewLayout(rootView, layoutParams);
            }
        }

        /**
         * スクリーンサイズを再取得する
         * @return
         */
        private boolean refreshMetrics() {
            // Fills metrics with the default display's current size in pixels.
            display.getMetrics(metrics);
            return true;
        }

        /**
         * 表示を準備する
         */
        @SuppressLint({"InflateParams", "RtlHardcoded"})
        private void initView() {
            // Inflated with no parent because the WindowManager becomes its parent in show;
            // touches anywhere on the root drive drag and pinch.
            rootView     = LayoutInflater.from(context).inflate(R.layout.overlay_display_window, null);
            rootView.setOnTouchListener(touchListener);

            textureView  = (TextureView)   rootView.findViewById(R.id.overlay_display_window_texture);
            // A pivot at the top-left makes setScale shrink toward the window origin, so the
            // scaled texture fills the window from its corner.
            textureView.setPivotX(0);
            textureView.setPivotY(0);
            textureView.getLayoutParams().width  = width;
            textureView.getLayoutParams().height = height;
            // Non-opaque, so the area behind the window stays visible where nothing has been
            // drawn.
            textureView.setOpaque(false);

            progressBar  = (ProgressBar)   rootView.findViewById(R.id.overlay_window_progress_bar);

            // Android O and later require TYPE_APPLICATION_OVERLAY for app overlays; older
            // versions use TYPE_SYSTEM_ALERT.
            final int type = DeviceUtils.isOreoOrLater() ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            layoutParams = new WindowManager.LayoutParams(type);
            // Not focusable and not touch-modal, so key events and touches outside the window
            // reach the app below; the layout flags measure x and y against the whole screen.
            layoutParams.flags   |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
            layoutParams.alpha   = 1;
            // Fixed top-left gravity makes x and y absolute offsets from the screen's top-left
            // corner; the constructor gravity only affects the starting position.
            layoutParams.gravity = Gravity.LEFT | Gravity.TOP;

            gestureDetector = new GestureDetector(context, gestureListener);
            scaleDetector   = new ScaleGestureDetector(context, scaleListener);

            // A non-left gravity starts at the right edge, and applyLayout then clamps the window
            // back by its own width.
            posX      = (gravity & Gravity.LEFT)   == Gravity.LEFT   ? 0 : metrics.widthPixels;
            posY      = (gravity & Gravity.TOP)    == Gravity.TOP    ? 0 : metrics.heightPixels;
            // Whatever the gravity, the vertical start is the status bar height, just below the
            // bar.
            posY      = DeviceUtils.getStatusBarHeight(context);
            baseScale = 0.5f;

            // Running the layout and then syncing turns the starting values into the clamped
            // position and scale.
            applyLayout();
            syncPosition();
        }

        /**
         * 表示位置と倍率を決定する
         * 縮小率は0.3〜1に制限される
         */
        private void applyLayout() {
            // The largest scale at which the whole content fits the screen both ways, e.g.
            // 1080x1920 screen, 1920x1080 content: min(0.5625, 1.78) = 0.5625.
            final float visibleScaleLimit = Math.min(metrics.widthPixels / (float) width, metrics.heightPixels / (float) height);
            // Pending scale capped by that fit and by 1, then floored at 0.3; the floor is applied
            // last, so it wins over the fit. E.g. base 0.5 and zoom 3 give 1.5, capped to 0.5625.
            final float visibleScale      = Math.max(0.3f, Math.min(1f, Math.min(baseScale * zoom, visibleScaleLimit)));
            // Growth relative to the committed scale, e.g. 0.5625 / 0.5 - 1 = 0.125.
            final float scaleDiff         = (visibleScale / baseScale) - 1;

            final int visibleWidth  = (int) (visibleScale * width);
            final int visibleHeight = (int) (visibleScale * height);

            // Subtracting half the growth makes a pinch expand the window roughly about its
            // middle: with visible width 1080 and growth 0.125 the origin moves 67.5 pixels left.
            final int centerX    = (int) (posX      + dragX - visibleWidth  * (scaleDiff / 2));
            final int centerY    = (int) (posY      + dragY - visibleHeight * (scaleDiff / 2));
            // Keeps the window fully on screen; if it is wider than the screen, the max with 0
            // pins it to the left edge.
            final int clippedX   = Math.max(0, Math.min(centerX, metrics.widthPixels  - visibleWidth));
            final int clippedY   = Math.max(0, Math.min(centerY, metrics.heightPixels - visibleHeight));

            // The view is scaled, not resized, while the window gets the scaled size, so content
            // keeps its pixel layout at any zoom.
            textureView.setScaleX(visibleScale);
            textureView.setScaleY(visibleScale);
            // Centres a texture whose layout size is smaller than the content size; when they are
            // equal the translation is 0.
            textureView.setTranslationX(visibleScale * (width  - textureView.getLayoutParams().width)  / 2);
            textureView.setTranslationY(visibleScale * (height - textureView.getLayoutParams().height) / 2);
            layoutParams.x      = clippedX;
            layoutParams.y      = clippedY;
            layoutParams.width  = visibleWidth;
            layoutParams.height = visibleHeight;
        }

        /**
         * 表示位置を変数と同期させる
         */
        private void syncPosition() {
            // Commits the clamped position and the scale actually shown, then clears pending
            // offsets, so the next gesture starts from what is on screen.
            posX      = layoutParams.x;
            posY      = layoutParams.y;
            baseScale = textureView.getScaleX();
            resetTransform();
        }

        /**
         * 表示位置をリセットする
         */
        private void resetTransform() {
            dragX = dragY = 0;
            zoom  = 1;
        }

        private static final int MSG_START_UPDATE_SURFACE = 1;

        /**
         * ハンドラ
         */
        @SuppressLint("HandlerLeak")
        Handler handler = new Handler() {

            @Override
            public void handleMessage(final Message msg) {
                switch (msg.what) {
                    case MSG_START_UPDATE_SURFACE:
                        // Skips the reveal if hide ran during the delay.
                        if (attached) {
                            textureView.setVisibility(View.VISIBLE);
                            textureView.setSurfaceTextureListener(surfaceListener);
                            windowManager.updateViewLayout(rootView, layoutParams);
                        }
                        break;

                    default:
                        break;
                }
            }
        };

        private final DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
            @Override public void onDisplayAdded(final int displayId) { /** 無視 */ }

            @Override
            public void onDisplayChanged(final int displayId) {
                // Events for other displays are ignored.
                if (displayId != display.getDisplayId()) {
                    return;
                }

                // A change to this display re-clamps the window against the new screen size.
                if (refreshMetrics()) {
                    updateLayout();
                } else {
                    hide();
                }
            }

            @Override
            public void onDisplayRemoved(final int displayId) {
                if (displayId != display.getDisplayId()) {
                    return;
                }

                hide();
            }
        };

        /**
         * TextureListener
         */
        private final TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {

            @Override
            public void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
                // A listener set after the surface appeared receives nothing for that surface.
                if (listener != null) {
                    listener.onSurfaceAvailable(surface);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(final SurfaceTexture surface, final int width, final int height) { /** nop */ }

            @Override
            public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
                if (listener != null) {
                    listener.onSurfaceReleased();
                }
                // Returning true lets the TextureView release the SurfaceTexture itself after this
                // callback.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(final SurfaceTexture surface) {
                // The first drawn frame hides the spinner; later frames repeat the same harmless
                // call.
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        };

        /**
         * 移動・スケールジェスチャ
         */
        private final View.OnTouchListener   touchListener   = new View.OnTouchListener  () {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                // The view-relative coordinates are saved because the detectors are given raw
                // screen coordinates: the window moves under the finger, so view-relative
                // positions would shift with each move.
                final float currentX = event.getX();
                final float currentY = event.getY();

                event.setLocation(event.getRawX(), event.getRawY());
                // Both detectors see every event; onScroll adds to the drag offset and onScale
                // multiplies zoom, and each then re-lays out the window.
                gestureDetector.onTouchEvent(event);
                scaleDetector.onTouchEvent(event);

                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Ending the touch commits the clamped result, so drag offsets never pile
                        // up past the screen edge.
                        syncPosition();
                        break;

                    default:
                        break;
                }

                // The original coordinates are restored before the event is returned.
                event.setLocation(currentX, currentY);
                return true;
            }
        };

        /**
         * Created in initView during construction, before the touch listener can run.
         */
        private GestureDetector      gestureDetector;
        private ScaleGestureDetector scaleDetector;

        private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
                // distanceX is the previous minus the current position, so subtracting it adds the
                // finger's movement: a 30-pixel move right gives distanceX -30 and dragX +30.
                dragX = dragX - distanceX;
                dragY = dragY - distanceY;
                updateLayout();
                return true;
            }
        };

        private final ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(final ScaleGestureDetector detector) {
                // Factors compound over a pinch: two steps of 1.1 give zoom 1.21.
                zoom = zoom * detector.getScaleFactor();
                updateLayout();
                return true;
            }
        };
    }

    /**
     * Android4.2未満向け互換実装
     * SurfaceView
     */
    private static final class SurfaceOverlay extends OverlayDisplay {

        private final WindowManager       windowManager;
        private final Display             display;
        private SurfaceView               surfaceView;
        /**
         * Passed to the listener on every show.
         */
        private SurfaceHolder             surfaceHolder;
        private final DisplayMetrics      metrics = new DisplayMetrics();
        private WindowManager.LayoutParams layoutParams;

        // スケール状態
        private boolean attached;
        /**
         * Committed window origin; syncPosition copies the clamped layout position here.
         */
        private int posX, posY;
        /**
         * Stays at 0.5 in this variant, because syncPosition commits only the position.
         */
        private float baseScale;
        private float dragX, dragY;
        /**
         * Never reset here, so each pinch multiplies onto the zoom left by the last one.
         */
        private float zoom = 1;

        /**
         * 初期化
         * @param context
         * @param width
         * @param height
         * @param gravity
         */
        public SurfaceOverlay(final Context context, final int width, final int height, final int gravity) {
            super(context, width, height, gravity);

            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            display       = windowManager.getDefaultDisplay();
            surfaceView   = new SurfaceView(this.context);
            // The detectors exist before the touch listener is set, so the first touch can reach
            // them.
            gestureDetector = new GestureDetector(this.context, gestureListener);
            scaleDetector   = new ScaleGestureDetector(this.context, scaleListener);
            surfaceView.setOnTouchListener(touchListener);

            // Metrics come before initLayout, whose clamping reads the screen size.
            refreshMetrics();
            initLayout();
            surfaceHolder = surfaceView.getHolder();
            // The buffer type older Android versions need for surfaces filled by producers such as
            // camera or media; later versions set it themselves and ignore this call.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        /**
         * SurfaceViewをWindowManagerに表示する
         */
        @Override
        public void show() {
            if (! attached) {
                windowManager.addView(surfaceView, layoutParams);
                attached = true;
                // The holder is handed over straight after addView.
                listener.onSurfaceAvailable(surfaceHolder);
            }
        }

        /**
         * SurfaceViewをWindowManagerから削除する
         */
        @Override
        public void hide() {
            if (attached) {
                // The listener hears of the release before the view is removed, so it can stop
                // drawing while the surface still exists.
                listener.onSurfaceReleased();
                windowManager.removeView(surfaceView);
                attached = false;
            }
        }

        /**
         * (nop)
         */
        @Override
        public void resize(int width, int height) { /** 無視する */ }

        /**
         * 画面サイズを取得する
         * @return
         */
        @SuppressWarnings("deprecation")
        private boolean refreshMetrics() {
            display.getMetrics(metrics);
            return true;
        }

        /**
         * 表示位置を変数と同期させる
         */
        private void syncPosition() {
            // Unlike the TextureView variant, only the position is committed; baseScale and zoom
            // are left as they are.
            posX      = layoutParams.x;
            posY      = layoutParams.y;
            resetDrag();
        }

        /**
         * 表示位置をリセットする
         */
        private void resetDrag() {
            dragX = dragY = 0;
        }

        /**
         * 表示中ならレイアウトを更新する
         */
        private void refreshLayout() {
            // Skipped while hidden, since updateViewLayout needs an attached view.
            if (attached) {
                updateLayout();
                windowManager.updateViewLayout(surfaceView, layoutParams);
            }
        }

        /**
         * WindowManagerのレイアウトを生成する
         */
        @SuppressLint("InflateParams")
        @SuppressWarnings("deprecation")
        private void initLayout() {
            // Same window type choice as the TextureView variant.
            final int type = DeviceUtils.isOreoOrLater() ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            layoutParams = new WindowManager.LayoutParams(type);
            layoutParams.flags   |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
            layoutParams.alpha   = 1;
            layoutParams.gravity = Gravity.LEFT | Gravity.TOP;

            // Same start rule as the TextureView variant: right edge for non-left gravity, and the
            // status bar height for y.
            posX      = (gravity & Gravity.LEFT)   == Gravity.LEFT   ? 0 : metrics.widthPixels;
            posY      = (gravity & Gravity.TOP)    == Gravity.TOP    ? 0 : metrics.heightPixels;
            posY      = DeviceUtils.getStatusBarHeight(context);
            baseScale = 0.5f;

            // Layout and then sync turn the start values into the clamped on-screen position.
            updateLayout();
            syncPosition();
        }

        /**
         * 表示位置と倍率を決定する
         * 縮小率は0.3〜1に制限される
         */
        private void updateLayout() {
            // Same clamping as applyLayout in the TextureView variant, but here the result sizes
            // the window alone; the SurfaceView fills it with no view scaling or translation.
            final float visibleScaleLimit = Math.min(metrics.widthPixels / (float) width, metrics.heightPixels / (float) height);
            final float visibleScale      = Math.max(0.3f, Math.min(1f, Math.min(baseScale * zoom, visibleScaleLimit)));
            final float scaleDiff         = (visibleScale / baseScale) - 1;

            final int visibleWidth  = (int) (visibleScale * width);
            final int visibleHeight = (int) (visibleScale * height);

            final int centerX    = (int) (posX      + dragX - visibleWidth  * (scaleDiff / 2));
            final int centerY    = (int) (posY      + dragY - visibleHeight * (scaleDiff / 2));
            final int clippedX   = Math.max(0, Math.min(centerX, metrics.widthPixels  - visibleWidth));
            final int clippedY   = Math.max(0, Math.min(centerY, metrics.heightPixels - visibleHeight));

            layoutParams.x      = clippedX;
            layoutParams.y      = clippedY;
            layoutParams.width  = visibleWidth;
            layoutParams.height = visibleHeight;
        }

        /**
         * 移動・スケールジェスチャ
         */
        @SuppressLint("ClickableViewAccessibility")
        private final View.OnTouchListener   touchListener   = new View.OnTouchListener  () {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                final float currentX = event.getX();
                final float currentY = event.getY();

                // Raw coordinates are used because the window moves under the finger.
                event.setLocation(event.getRawX(), event.getRawY());
                gestureDetector.onTouchEvent(event);
                scaleDetector.onTouchEvent(event);

                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Commits the clamped position when the touch ends.
                        syncPosition();
                        break;

                    default:
                        break;
                }

                event.setLocation(currentX, currentY);
                return true;
            }
        };

        private GestureDetector      gestureDetector;
        private ScaleGestureDetector scaleDetector;

        private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
                dragX = dragX - distanceX;
                dragY = dragY - distanceY;
                refreshLayout();
                return true;
            }
        };

        private final ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(final ScaleGestureDetector detector) {
                // zoom is never reset in this variant, so each pinch builds on the previous one.
                zoom = zoom * detector.getScaleFactor();
                refreshLayout();
                return true;
            }
        };
    }
}
