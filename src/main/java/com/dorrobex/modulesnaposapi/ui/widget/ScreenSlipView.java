/*
 * Draws a horizontal slider: a track with five ticks, min and max labels and a circular knob.
 * Touch moves update movingx, the knob's offset from the left end of the track, and request a
 * redraw. onDraw clamps the knob to the track between x=50 and width-50, maps its position
 * linearly onto min..max and hands the result to the listener on every draw. setPosition performs
 * the reverse mapping, and both use the display width rather than the view's own width.
 */
package com.dorrobex.modulesnaposapi.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class ScreenSlipView extends View {
    /**
     * Offset from the track start; it is not clamped, so it can run past either end while only the
     * drawn knob is held in range.
     */
    private float movingx=0; //x坐标位置
    private float startX=0; //开始点
    /**
     * Despite its name, holds the clamped knob centre x computed in onDraw.
     */
    private float movingOld=0; //记录上一次拖动完毕点位置
    private float max=6; //最大数值
    private float min=2; //最小数值
    private float[] scaleLines;
    private Paint paintLine;//设置线画笔
    private Paint paintText;//设置线画笔
    private Paint painCri;//设置圆画笔
    private Paint painCri2;//设置圆画笔
    private int width;//屏幕宽度
    private OnSlipActionListener onSlipActionListener;
    private float value;
    public ScreenSlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }
    public ScreenSlipView(Context context) {
        super(context);
        initView();
    }
    public ScreenSlipView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        initView();
    }

    @Override
    public boolean callOnClick() {
        return super.callOnClick();
    }

    public void initView(){
        WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        width =    wm.getDefaultDisplay().getWidth();//获取屏幕宽度
        // Quarter of the track length; for a 1080 px display, (1080-100)/4 = 245, giving ticks at
        // 50, 295, 540, 785 and 1030.
        int rectangle=(width-100)/4; //根据屏幕算出棒子到圆点间距
        // Each group of four floats is one segment x0,y0,x1,y1: the left tick, the track at y=110,
        // three inner ticks, then the right tick.
        scaleLines = new float[]{
                //五条竖线
                50, 100, 50, 120, 
                50, 110, width-50, 110,
                50+rectangle, 100, 50+rectangle, 120, 
                50+rectangle*2, 100, 50+rectangle*2, 120, 
                50+rectangle*3, 100, 50+rectangle*3, 120, 
                width-50, 100, width-50, 120};
        paintLine =new Paint();
        paintLine.setColor(Color.GRAY);//设置线颜色
        paintLine.setStyle(Paint.Style.STROKE);//是否填充
        paintLine.setStrokeWidth(3);//设置线粗
        paintText =new Paint();
        paintText.setColor(Color.GRAY);//设置线颜色
        paintText.setStyle(Paint.Style.FILL);//是否填充
        paintText.setStrokeWidth(3);//设置线粗
        paintText.setTextSize(26);//设置字大小：单位 PX
        painCri =new Paint();
        painCri.setColor(Color.WHITE);//设置圆颜色
        painCri.setStyle(Paint.Style.FILL);//是否填充
        painCri.setStrokeWidth(3);
        painCri.setAntiAlias(true);//是否抗锯齿 
        painCri2 =new Paint();
        painCri2.setColor(Color.GRAY);//设置圆颜色
        painCri2.setStyle(Paint.Style.STROKE);//是否填充
        painCri2.setStrokeWidth(3);
        painCri2.setAntiAlias(true);//是否抗锯齿
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        movingOld=movingx+50;
        if(movingOld<50){
            movingOld=50;
        }
        if(movingOld>width-50){
            movingOld=width-50;
        }
        canvas.drawLines(scaleLines, paintLine);
        canvas.drawText(getShowText(min), 40, 75, paintText);
        canvas.drawText(getShowText(max), width-65, 75, paintText);
        canvas.drawCircle(movingOld, 110, 20, painCri);
        canvas.drawCircle(movingOld, 110, 20, painCri2);
        // Worked example: width 1080, range 3.5-14, movingx 490 gives knob x 540 and value
        // 490/980*10.5+3.5 = 8.75.
        value=(movingOld-50)/(width-100)*(max-min)+min;
        if(onSlipActionListener!=null){
            onSlipActionListener.changeListener(value);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                // Subtracting the current offset makes the drag continue from the knob's place
                // instead of jumping under the finger; since movingx may lie beyond the track, the
                // knob can stay pinned until the finger comes back.
                if(movingx!=0){
                    startX=startX-movingx;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                movingx=event.getX()-startX;
                invalidate();//重新绘制 调用onDraw
                break;
        }
        // Returning true for every event keeps the gesture, so ACTION_MOVE events keep arriving.
        return true;
    }
    //限制最大和最小值
    public void setOnSlipActionListener(float min, float max, OnSlipActionListener Listener) {
        this.max=max;
        this.min=min;
        this.onSlipActionListener = Listener;
    }
    //设置当前默认值
    public void setPosition(float f) {
        WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        int width =    wm.getDefaultDisplay().getWidth();
        // Example: f = 6 with range 3.5-14 gives fraction 2.5/10.5 ≈ 0.238, so movingx ≈ 233 on a
        // 1080 px display.
        float fraction=(f-min)/(max-min);
        movingx=fraction*(width-100);
        invalidate(); //重新绘制 调用onDraw
    }
    public String getShowText(float f) {
        // Whole floats drop their ".0", so 14.0 shows as "14" while 3.5 stays "3.5".
        return  (String.valueOf(f).endsWith(".0")?String.valueOf((int)f):String.valueOf(f));
    }
    //当移动 ACTION_MOVE 方法触发之后，添加一个回调 
    public interface OnSlipActionListener{
        public void changeListener(float value); //返回当前值
    }
}
