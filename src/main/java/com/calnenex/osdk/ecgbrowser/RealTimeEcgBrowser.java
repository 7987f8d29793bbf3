/*
 * Draws one live ECG trace on the surface supplied by the base class. Samples arrive through
 * ecgPackage, which writes them under ecgLock into the per-lead ring buffers of buffer.
 * checkOnDrawing reallocates that buffer when the lead count or the width-derived sample count
 * changes, recenters the lane, drains zoom and clear events queued by postEvent, and picks the
 * frame interval. drawFrame then paints the background, grid, wave, calibration rectangle, lead
 * tag, and speed and gain text. lastUpdateTime is stamped by data, touch and setting changes, and
 * it decides when power saving slows the frame rate.
 */
package com.calnenex.osdk.ecgbrowser;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.calnenex.osdk.ecgbrowser.render.GridRenderer;

import java.util.LinkedList;

/**
 * 实时绘制ECG波形的SurfaceView控件。
 */
public class RealTimeEcgBrowser extends BaseEcgSurfaceView implements EcgBrowserInterface {
    /**
     * When true, checkOnDrawing drops to one frame per second after 3 s pass without an update
     * stamp.
     */
    private boolean savePower = true;
    GestureHandler touchHandler = new GestureHandler();
    /**
     * Null until checkOnDrawing allocates it with a positive sample count; ecgPackage drops
     * samples while it is null.
     */
    EcgBuffer buffer;
    protected DpiConverter dpiConverter = new DpiConverter();
    private WaveRenderer waveRenderer = new WaveRenderer();
    private int backgroundColor = Color.WHITE;
    private int ecgColor = Color.BLACK;
    private int standLineColor = Color.RED;
    private int leadTagColor = Color.GRAY;
    private float leadTagFontSize = 2;
    private float speedGainFontSize = 2;
    private int speedGainColor = Color.GRAY;
    private int gridLineColor = 0xFFF9D3CA;
    private int gridBgColor = 0xFFF7A8AB;

    /**
     * Tag text for each lead; drawFrame reads only index 0.
     */
    private String[] leadNames = new String[]{"ECG"};
    private int leadCount = 1;
    protected int topMargin = 0;
    private boolean gridVisible = true;
    private boolean standRectVisible = true;
    private boolean speedGainVisible = true;
    private String speedText;
    private String gainText;
    private boolean fillEnabled = false;
    private boolean fpsVisible = false;
    private boolean touchEnabled = true;
    /**
     * The number of samples per lead that buffer holds; checkOnDrawing replaces it with the
     * width-derived value.
     */
    private int sampleCount = 800;
    /**
     * Vertical lane size, recomputed by updateLayout as the smaller of half the view height and
     * two millivolts in pixels.
     */
    private int laneHeight = 120;
    /**
     * Guards replacement, clearing and filling (ecgPackage) of buffer.
     */
    Object ecgLock = new Object();
    GridRenderer gridRenderer = new GridRenderer();
    private EcgBrowserInteractive interactiveListener = null;
    /**
     * Time of the last data, touch, layout or setting change; checkOnDrawing compares it with the
     * clock to decide on power saving.
     */
    long lastUpdateTime = 0;

    /**
     * Work queued by touch handling and buffer reallocation; dispatchEvents runs it in order
     * inside checkOnDrawing.
     */
    enum EcgEvent {
        EVENT_ID_ZOOM_IN_X,
        EVENT_ID_ZOOM_IN_Y,
        EVENT_ID_ZOOM_IN_XY,
        EVENT_ID_ZOOM_OUT_X,
        EVENT_ID_ZOOM_OUT_Y,
        EVENT_ID_ZOOM_OUT_XY,
        EVENT_ID_ECG_CLEARED
    }

    Scale scale;
    /**
     * zoomController receives the dispatched zoom calls, while zoomListener, which is handed to
     * touchHandler, only queues them as events.
     */
    private final ZoomListener zoomController = new ZoomAdapter(this);
    private final ZoomListener zoomListener = new ZoomEventForwarder(this);
    private final GestureDetector.OnGestureListener gestureListener = new GestureAdapter(this);
    private final GestureDetector.OnDoubleTapListener doubleTapListener = new DoubleTapAdapter(this);
    GestureDetector gestureDetector;
    private final View.OnTouchListener touchListener = new BrowserTouchListener(this);

    /**
     * Guards pendingEvents and is held only for an append or for the swap of the list, never while
     * events run.
     */
    private Object eventLock = new Object();

    // 采用队列的方式来应对并发
    private LinkedList<EcgEvent> pendingEvents = new LinkedList<EcgEvent>();



    public RealTimeEcgBrowser(Context context) {
        this(context, null);
    }

    public RealTimeEcgBrowser(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RealTimeEcgBrowser(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Starts from the display's vertical DPI; setScreenDPI can replace it later.
        WindowManager windowService = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowService.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        dpiConverter.setDpi(metrics.ydpi);
        scale = new Scale(dpiConverter.getPxPerMm());
        setSpeedAndGain(Scale.SPEED_25MM_S, Scale.GAIN_10MM_MV);
        lastUpdateTime = System.currentTimeMillis();

        // The view height is still 0 here, so laneHeight and topMargin both become 0 until a later
        // updateLayout call from checkOnDrawing sees real dimensions.
        updateLayout();

        // Touch gestures reach the zoom code only as queued events.
        touchHandler.zoomListener = zoomListener;

        if (gestureDetector == null) {
            gestureDetector = new GestureDetector(gestureListener);
            gestureDetector.setOnDoubleTapListener(doubleTapListener);
        }
        lastUpdateTime = System.currentTimeMillis();
    }

    public boolean isSavePower() {
        return savePower;
    }

    @Override
    public void setSavePower(boolean savePower) {
        this.savePower = savePower;
    }


    public boolean isGridVisible() {
        return gridVisible;
    }

    @Override
    public void setGridVisible(boolean gridVisible) {
        this.gridVisible = gridVisible;
    }

    public boolean isStandRectVisible() {
        return standRectVisible;
    }

    @Override
    public void setStandRectVisible(boolean standRectVisible) {
        this.standRectVisible = standRectVisible;
    }

    public boolean isSpeedGainVisible() {
        return speedGainVisible;
    }

    @Override
    public void setSpeedGainVisible(boolean speedGainVisible) {
        this.speedGainVisible = speedGainVisible;
    }

    @Override
    public void setEcgBrowserInteractive(EcgBrowserInteractive interactive) {
        // The new listener is notified at once with the current gain and speed.
        this.interactiveListener = interactive;
        notifyGainAndSpeed();
    }


    @Override
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    @Override
    public void showFps(boolean visible) {
        this.fpsVisible = visible;
    }

    @Override
    public void setScreenDPI(float dpi) {
        // Recomputes pixels per millimetre so the wave scale and calibration rectangle follow the
        // new density from the next frame.
        dpiConverter.setDpi(dpi);
        scale.setPxPerMm(dpiConverter.getPxPerMm());
        lastUpdateTime = System.currentTimeMillis();
    }

    @Override
    public void setScreenDPI(float inches, int xPixels, int yPixels) {
        this.setScreenDPI(getDisplayDPI(inches, xPixels, yPixels));
    }

    @Override
    public void setSpeedAndGain(float speed, float gain) {
        // Scale's setter takes gain before speed.
        scale.setGainAndSpeed(gain, speed);
        updateSpeedGainText();
        notifyGainAndSpeed();
        lastUpdateTime = System.currentTimeMillis();
    }


    @Override
    public void setOpenTouch(boolean open) {
        this.touchEnabled = open;
    }

    @Override
    public void setSample(int sample) {
        // Only the scale learns the sample rate; the buffer follows once getScaleWidth changes in
        // checkOnDrawing.
        scale.setSample(sample);
        lastUpdateTime = System.currentTimeMillis();
    }

    @Override
    public void setEcgColor(int color) {
        ecgColor = color;
    }

    @Override
    public void setTagColor(int color) {
        leadTagColor = color;
    }

    @Override
    public void setGridColor(int color, int bgColor) {
        this.gridLineColor = color;
        this.gridBgColor = bgColor;
    }

    /**
     * leadData needs one entry per buffer lead, read by position. Each value goes into its lead's
     * ring at writeIndex, which then wraps with modulo. With 800 slots, writing slot 798 moves
     * writeIndex to 799 and sets full, and writing slot 799 wraps it to 0. Samples that arrive
     * while buffer is null are dropped and do not stamp lastUpdateTime.
     */
    @Override
    public void ecgPackage(int[] leadData) {
        // Under ecgLock, so clearEcg or a buffer swapped in by checkOnDrawing cannot come mid-loop.
        synchronized (ecgLock) {
            final EcgBuffer buffer = this.buffer;
            if (buffer != null) {
                int leadIndex = 0;
                for (LeadBuffer b : buffer.leads) {
                    int value = leadData[leadIndex];
                    if (b.writeIndex < b.data.length) {
                        b.data[b.writeIndex] = value;
                        b.writeIndex++;
                        if (b.writeIndex >= b.data.length - 1) b.full = true;
                        b.writeIndex %= b.data.length;
                    }
                    leadIndex++;
                }
                lastUpdateTime = System.currentTimeMillis();
            }
        }
    }


    @Override
    public void clearEcg() {
        // The buffer is emptied under ecgLock, but the layout update and time stamp run outside
        // the lock.
        synchronized (ecgLock) {
            if (buffer != null) {
                buffer.clear();
            }
        }
        updateLayout();
        lastUpdateTime = System.currentTimeMillis();
    }

    @Override
    public void drawFrame(Canvas canvas) {
        Rect rect = getRect();
        canvas.drawColor(backgroundColor);

        WaveRenderer renderer = this.waveRenderer;
        // Scale supplies the horizontal step and vertical factor on every frame, so speed, gain or
        // DPI changes show on the next frame.
        renderer.setXStep(scale.getXStep());
        renderer.setYScale(scale.getYScale());

        LeadBuffer[] leadSets = buffer.leads;
        int leadLaneHeight = laneHeight;
        int leadLanetTop = leadLaneHeight + rect.top;
        int left = rect.left;
        int leadOrigin = leadLanetTop + topMargin;
        int leadOffset = left;

        if (gridVisible) {
            // Grid colors, density and area are pushed on every frame, so setter changes need no
            // extra call.
            gridRenderer.setColors(gridLineColor, gridBgColor);
            gridRenderer.setDensity(dpiConverter.getDpi(), dpiConverter.getPxPerMm());
            gridRenderer.setArea(rect.width(), rect.height(), rect.top, rect.bottom);
            gridRenderer.draw(canvas);
        }

        paint.setColor(ecgColor);
        paint.setStyle(Paint.Style.STROKE);

        // Only lane 0 is drawn, whatever leadCount holds. A lane is skipped when its band of one
        // millivolt on either side of the baseline lies wholly above the view, or begins more than
        // 10 px above the bottom edge's limit.
        for (int lead = 0; lead < 1; lead++) {
            final int y = leadOrigin + leadLaneHeight * lead;
            if (y + scale.getMvPixels() < 0 || y - scale.getMvPixels() > rect.bottom - rect.top - 10) continue;

            renderer.drawWave(canvas, leadSets[lead], leadOffset, y, paint);
        }

        paint.setColor(getStandLineColor());
        paint.setStyle(Paint.Style.STROKE);
        // standLineLeft is 0.5 mm in from the left edge, and standLineTop is 0.5 mm beyond that.
        int standLineLeft = (int) (left + dpiConverter.mmToPx(0.5f));
        int standLineTop = (int) (standLineLeft + dpiConverter.mmToPx(0.5f));
        float fontSize = dpiConverter.mmToPx(leadTagFontSize);
        for (int lead = 0; lead < 1; lead++) {
            int y = leadOrigin + leadLaneHeight * lead;
            if (y + scale.getMvPixels() < 0 || y - scale.getMvPixels() > rect.bottom - rect.top - 10) continue;

            if (standRectVisible) {
                WaveRenderer.drawStandRect(canvas, paint, standLineLeft, y, scale.getMvPixels());
                WaveRenderer.drawLeadTag(canvas, paint, standLineTop, y, leadNames[lead], scale.getMvPixels(), getLeadTagColor(), fontSize);
            }
        }

        // Speed text is drawn left-aligned at x 0 and gain text right-aligned at the view width.
        // Both have their baseline one text height below the top, so they sit inside the view.
        if (speedGainVisible) {
            paint.setColor(speedGainColor);
            paint.setStyle(Paint.Style.FILL);
            float textSize = dpiConverter.mmToPx(getSpeedGainFontSize());
            paint.setTextSize(textSize);
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("" + speedText, 0, textSize, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("" + gainText, getWidth(), textSize, paint);
        }
    }


    @Override
    public void changeSize() {
        // Size and layout changes only stamp the time so the full frame rate resumes; the lane and
        // buffer adapt on the next checkOnDrawing.
        lastUpdateTime = System.currentTimeMillis();
    }

    @Override
    public void changeLayout() {
        lastUpdateTime = System.currentTimeMillis();
    }

    @Override
    public void surfaceDestroyed() {

    }

    @Override
    public void surfaceCreated() {
        lastUpdateTime = System.currentTimeMillis();
    }

    @Override
    public void checkOnDrawing() {
        boolean reallocate = false;
        // The number of samples that fit across the view at the current scale; for example, 800 px
        // at 1.25 samples per pixel gives 1000, and the cast drops fractions.
        int newSampleCount = (int) this.getScaleWidth();
        if (sampleCount != newSampleCount) {
            reallocate = true;
        }
        if (reallocate) {
            sampleCount = (int) this.getScaleWidth();
        }
        synchronized (ecgLock) {
            // A new buffer is made when none exists, when the lead count changed or when the
            // sample count changed. A count of 0, as before the first layout, leaves buffer
            // unchanged.
            if (buffer == null || buffer.leads.length != leadCount || buffer.sampleCount != sampleCount) {
                if (sampleCount > 0) {
                    // Replacing the buffer discards every earlier sample, which is why
                    // EVENT_ID_ECG_CLEARED is posted.
                    buffer = new EcgBuffer(leadCount, sampleCount);
                    boolean fill = this.fillEnabled;
                    synchronized (ecgLock) {
                        if (buffer != null) {
                            EcgBuffer ecgBuffer = buffer;
                            for (int i = 0; i < ecgBuffer.leads.length; i++) {
                                ecgBuffer.leads[i].fillEnabled = fill;
                            }
                        }
                    }

                    postEvent(EcgEvent.EVENT_ID_ECG_CLEARED);
                }
            }
        }

        // Check if re-layout is needed.
        updateLayout();

        // Major events dispatching.
        LinkedList<EcgEvent> events = null;
        synchronized (eventLock) {
            if (!pendingEvents.isEmpty()) {
                events = pendingEvents;
                // Reset events so that it can receive events while traversing.
                pendingEvents = new LinkedList<EcgEvent>();
            }
        }
        // Events run outside eventLock, so a handler that posts again adds to the fresh list for
        // the next call.
        if (events != null && !events.isEmpty()) {
            dispatchEvents(events);
        }

        long currentTimeMillis = System.currentTimeMillis();

        //保电，3秒之后，降低频率
        long fr = 1000;
        // With savePower, the interval is 1000 ms, or one frame per second, once 3 s pass without
        // a stamp, and 1000 divided by the target rate otherwise, for example 20 ms at 50 fps.
        // Without savePower, the target rate always applies.
        if (savePower) {
            if ((currentTimeMillis - lastUpdateTime) < 3000) {
                fr = 1000 / getTargetFps();
            }
        } else {
            fr = 1000 / getTargetFps();
        }

        setFrameInterval(fr);
    }

    private void dispatchEvents(LinkedList<EcgEvent> events) {
        for (EcgEvent c : events) {
            switch (c) {
                case EVENT_ID_ECG_CLEARED:
                    onEcgCleared();
                    break;

                case EVENT_ID_ZOOM_IN_X:
                    zoomController.zoomInX();
                    break;

                case EVENT_ID_ZOOM_IN_XY:
                    zoomController.zoomInXY();
                    break;

                case EVENT_ID_ZOOM_IN_Y:
                    zoomController.zoomInY();
                    break;

                case EVENT_ID_ZOOM_OUT_X:
                    zoomController.zoomOutX();
                    break;

                case EVENT_ID_ZOOM_OUT_XY:
                    zoomController.zoomOutXY();
                    break;

                case EVENT_ID_ZOOM_OUT_Y:
                    zoomController.zoomOutY();
                    break;
            }
        }
    }

    /**
     * Hook run from checkOnDrawing after the buffer has been replaced; empty here.
     */
    protected void onEcgCleared() {
    }

    protected final float getScaleWidth() {
        // rightMargin stays 0 in this class, so the whole width counts.
        return (getRect().width() - this.rightMargin) * scale.getSamplesPerPixel();
    }

    protected final Scale getScale() {
        return scale;
    }

    private int rightMargin = 0;

    public Rect getRect() {
        // Returns a new rectangle in view coordinates on each call, so callers may change it
        // freely.
        return new Rect(0, 0, getWidth(), getHeight());
    }

    // 获取DPI
    public float getDisplayDPI() {
        WindowManager windowService = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowService.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics.ydpi;
    }

    public float getDisplayDPI(float inches, int xPixels, int yPixels) {
        // Divides diagonal pixels by diagonal inches; for example, 1080 by 1920 on a 5-inch screen
        // gives about 2202.9 / 5 ≈ 440.6.
        return (float) Math.sqrt(xPixels * xPixels + yPixels * yPixels) / inches;
    }


    @Override
    public void drawFPS(Canvas canvas) {
        // The readout is shown when either showFps here or setShowFPS in the base class turned it
        // on. paint.reset clears the state drawFrame left before the 2 mm bold grey readout is
        // styled.
        if (fpsVisible || isShowFPS()) {
            super.drawFPS(canvas);
            // fpsFontSize是在父类中定义的，表示字号
            fpsFontSize = (int) dpiConverter.mmToPx(2f);
            paint.reset();
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(fpsFontSize);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setColor(Color.GRAY);
            canvas.drawText("fps:" + getFPS(), getLeft() + this.getWidth() / 2, fpsFontSize, paint);
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false when touch is off leaves the event unconsumed; the base result is
        // ignored and touchListener decides.
        if (!touchEnabled) {
            return false;
        }
        super.onTouchEvent(event);
        return touchListener.onTouch(this, event);
    }

    /**
     * Shifting up (negative distance) is allowed while the first lane's baseline stays at or above
     * the bottom, and shifting down while the last lane's baseline stays at or below the top; zero
     * always passes. For example, laneHeight 80, topMargin 160, one lead and a shift of -100 give
     * 340, which is at most 480, so the result is true.
     */
    protected final boolean isScrolledOut(float moveYDistance) {
        final Rect rect = getRect();
        int height = laneHeight;
        int leadTop0 = (int) (topMargin - moveYDistance + height + rect.top);  // 算上顶部边界
        int leadBotton1 = (int) ((leadCount - 1) * height + topMargin - moveYDistance + height + rect.top);
        return moveYDistance < 0 ? leadTop0 <= rect.bottom :
                (moveYDistance > 0 ? leadBotton1 >= rect.top : true);
    }

    /**
     * Appends under eventLock so callers do not race the swap in checkOnDrawing, which runs the
     * event on its next call.
     */
    void postEvent(EcgEvent evt) {
        synchronized (eventLock) {
            pendingEvents.add(evt);
        }
    }

    protected void onReset() {
    }

    protected void onDragX(float dxPixel) {
    }

    /**
     * Sends gain and speed times ten, truncated: 10 mm/mV and 25 mm/s arrive as 100 and 250, and
     * 12.5 arrives as 125.
     */
    final void notifyGainAndSpeed() {
        if (interactiveListener != null) {
            int gain = (int) (scale.getGain() * 10);
            int speed = (int) (scale.getSpeed() * 10);
            interactiveListener.onChangeGainAndSpeed(gain, speed);
        }
    }

    // 仅管理波形的布局
    final void updateLayout() {
        // laneHeight becomes the smaller of half the view height and two millivolts in pixels.
        // topMargin is recomputed only when that value changes, taking half of the height left
        // after the lanes and one more lane height so that the lanes sit centered.
        int wave = (int) (scale.getMvPixels() * 2);
        int halfHeight = getHeight() / 2;
        int active = (halfHeight);
        if (active >= wave) {
            active = wave;
        }
        if (active != this.laneHeight) {
            this.laneHeight = active;
            int laneHeight = this.laneHeight;
            this.topMargin = 0;
            // Recalculate top margin, make the leads centered.
            Rect rect = getRect();
            int usedHeightByLeads = (this.leadCount - 1) * laneHeight + laneHeight + rect.top;
            int verticalMargin = rect.bottom - laneHeight - usedHeightByLeads;
            if (verticalMargin > 0) {
                topMargin += verticalMargin / 2;
            }
        }
    }

    final void updateSpeedGainText() {
        // Uses the numbers' string form, for example 25.0 mm/s for a speed of 25.
        speedText = scale.getSpeed() + " mm/s";
        gainText = scale.getGain() + " mm/mV";
    }

    public int getStandLineColor() {
        return standLineColor;
    }

    @Override
    public void setStandLineColor(int standLineColor) {
        this.standLineColor = standLineColor;
    }

    public int getLeadTagColor() {
        return leadTagColor;
    }

    public float getSpeedGainFontSize() {
        return speedGainFontSize;
    }

    @Override
    public void setSpeedGainFontSize(float speedGainFontSize) {
        this.speedGainFontSize = speedGainFontSize;
    }

}
