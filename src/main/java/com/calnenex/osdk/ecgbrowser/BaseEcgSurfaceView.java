/*
 * Runs a SurfaceView whose frames are drawn by a FrameRateThread rather than by the UI thread's
 * onDraw. When the surface is created, any earlier thread is stopped and a new one is started at
 * the stored rate with frameCallback; when the surface is destroyed, the thread is stopped.
 * doDrawFrame locks the surface canvas, lets the subclass paint through drawFrame and drawFPS, and
 * posts any canvas it locked. Subclasses supply the layout, size, surface and per-frame hooks, and
 * the rate setters reach the thread only while one exists.
 */
package com.calnenex.osdk.ecgbrowser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public abstract class BaseEcgSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Null until the first surfaceCreated and replaced on each later one, so the rate getters
     * return 0 before any surface exists.
     */
    private FrameRateThread frameThread;
    String displayName;
    protected Paint paint = new Paint();
    /**
     * The constructor overwrites this initial 100 with 0.
     */
    protected int frameCount = 100;
    protected int fpsFontSize = 10;
    /**
     * Caps applied by resolveSize in AT_MOST and unspecified modes; an EXACTLY spec ignores them.
     */
    protected int maxWidth = Integer.MAX_VALUE;
    protected int maxHeight = Integer.MAX_VALUE;
    /**
     * Sizes used when the parent does not force one; for example, an unspecified parent gets 800
     * by 480.
     */
    protected int defaultWidth = 800;
    protected int defaultHeight = 480;

    public abstract void changeLayout();

    public abstract void changeSize();

    abstract void checkOnDrawing(); // 对可能会变更的数据结构进行检查。

    public abstract void drawFrame(Canvas canvas);

    public abstract void surfaceCreated();

    public abstract void surfaceDestroyed();

    public String getName() {
        return displayName == null ? getClass().getSimpleName() : displayName;
    }

    public BaseEcgSurfaceView(Context context) {
        this(context, null);
    }

    public BaseEcgSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseEcgSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.frameCount = 0;

        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        setFocusable(true);

        // No thread exists yet, so this only stores 50 for surfaceCreated to use. Field
        // initializers, including fps = 0, run before this body, so the 50 is kept.
        this.setFPS(50);

        // Uses media-overlay Z order with a translucent pixel format; setIsTop can later move the
        // surface on top of the window.
        setZOrderOnTop(false);
        setZOrderMediaOverlay(true);
        getHolder().setFormat(PixelFormat.TRANSPARENT);

    }

    public void setIsTop(boolean onTop) {
        setZOrderOnTop(onTop);
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceCreated();
        // Stops a thread left over from an earlier surface before a fresh one is started with the
        // stored rate and callback.
        if (frameThread != null) {
            frameThread.stop();
            frameThread = null;
        }
        this.frameThread = new FrameRateThread();
        this.frameThread.setTargetFps(fps);
        this.frameThread.start(frameCallback);
    }

    private boolean fpsShown = false; // on/off

    public boolean isShowFPS() {
        return this.fpsShown;
    }

    public void setShowFPS(boolean showFPS) {
        this.fpsShown = showFPS;
    }

    public long getTargetFps() {
        FrameRateThread thread = this.frameThread;
        return thread == null ? 0 : thread.getTargetFps();
    }

    private int fps = 0;

    /**
     * The value is stored even without a thread, so surfaceCreated applies it when it builds one.
     */
    public void setFPS(int fps) {
        this.fps = fps;
        FrameRateThread thread = this.frameThread;
        if (thread != null) {
            thread.setTargetFps(fps);
        }
    }


    FrameRateThread.FrameCallback frameCallback = new SurfaceFrameCallback(this);

    private SurfaceHolder surfaceHolder;

    public void doDrawFrame() {
        Canvas canvas = null;
        try {
            // lockCanvas can return null when the surface is not valid, and the frame is then
            // skipped.
            canvas = surfaceHolder.lockCanvas(null);
            if (canvas != null) {
                canvas.save();
                drawFrame(canvas);
                drawFPS(canvas);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (canvas != null) {
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * Changes only the pause between frames, not the stored target rate, and is ignored while no
     * thread exists.
     */
    protected final void setFrameInterval(long intervalInMillis) {
        FrameRateThread thread = this.frameThread;
        if (thread != null) {
            thread.setFrameInterval(intervalInMillis);
        }
    }

    /**
     * Empty here; subclasses override it to paint a rate readout after each frame.
     */
    public void drawFPS(android.graphics.Canvas canvas) {
    }


    public float getFPS() {
        FrameRateThread thread = this.frameThread;
        return thread == null ? 0 : thread.getFps();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int a, int b) {
        changeSize();
    }


    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The thread is stopped before the subclass hook runs, so the loop stops requesting frames
        // before the subclass tears down.
        FrameRateThread thread = this.frameThread;
        if (thread != null) {
            thread.stop();
        }
        surfaceDestroyed();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        this.setMeasuredDimension(
                resolveSize(this.defaultWidth, this.maxWidth, widthMeasureSpec),
                resolveSize(this.defaultHeight, this.maxHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed) changeLayout();
    }

    /**
     * For example, AT_MOST 600 with default 800 gives 600, AT_MOST 1000 gives 800, and EXACTLY
     * 1000 gives 1000.
     */
    private static int resolveSize(int defaultSize, int maxSize, int measureSpecSize) {
        int specMode = View.MeasureSpec.getMode(measureSpecSize);
        int specSize = View.MeasureSpec.getSize(measureSpecSize);

        switch (specMode) {
            case View.MeasureSpec.EXACTLY:
                return specSize;

            case View.MeasureSpec.AT_MOST:
                return Math.min(Math.min(defaultSize, specSize), maxSize);

            default:
                return Math.min(defaultSize, maxSize);
        }
    }

    public void setName(String name) {
        displayName = name;
    }

    /**
     * Renders the current frame into a new view-sized bitmap that is first cleared to transparent.
     * It returns null when creation or drawing throws, for example when the view has zero width or
     * height.
     */
    public Bitmap getDrawingEcgImage() {
        Bitmap image;
        try {
            image = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(image);
            canvas.drawColor(Color.WHITE, PorterDuff.Mode.CLEAR);
            drawFrame(canvas);
        } catch (Exception e) {
            image = null;
        }
        return image;
    }
}
