/*
 * Collects finger strokes into a bitmap the size of the view. Touch events build a Path, and
 * onDraw paints that path live on top of the bitmap. When the finger lifts, the path is drawn into
 * the bitmap through a Canvas that wraps it, and then the path is reset. onSizeChanged creates
 * both the bitmap and that canvas, so a touch, clear or image load needs the view to have been
 * laid out first. Loading an existing image clears the pad and stretches the image over the whole
 * bitmap, so new strokes go on top of it.
 */
package com.telsavia.workbook.CustomView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The pad the finger writes one word on. The strokes are kept in bb, a transparent bitmap the size
 * of the view, which the writing screen saves as the word's png.
 */
public class DrawLineCanvas extends View {
    public Bitmap bb;
    private Canvas cc;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public DrawLineCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The 8 is scaled by screen density so strokes look equally thick on every screen; at
        // density 2 the stroke is 16 px wide.
        paint.setStrokeWidth(8 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Every size change creates a new blank bitmap, so strokes drawn before a resize are not
        // carried over.
        bb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        cc = new Canvas(bb);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(bb, 0, 0, null);
        // The stroke still in progress is painted over the bitmap here, but it only becomes part
        // of bb at ACTION_UP.
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                // Draws the finished stroke into bb. The path is then reset, so the next
                // ACTION_DOWN starts a new path and onDraw does not paint the old stroke a second
                // time.
                cc.drawPath(path, paint);
                path.reset();
                break;
            default:
                // Other actions are not consumed and leave the path unchanged.
                return false;
        }
        invalidate();
        return true;
    }

    //清除作畫板
    public void ClearCC() {
        path.reset();
        bb.eraseColor(Color.TRANSPARENT);
        invalidate();
    }

    //將已存的字圖放上作畫板，可再續寫
    public void PutExistImageInHW(Bitmap bmp) {
        ClearCC();
        // A null source rect takes the whole image, which is stretched to the bitmap's size; a
        // 200x100 image on a 400x400 pad fills the pad, distorted.
        cc.drawBitmap(bmp, null, new Rect(0, 0, bb.getWidth(), bb.getHeight()), null);
        invalidate();
    }
}
