/*
 * Records finger strokes as textured curves or, in scaling mode, pans and zooms the view and drags
 * selected points. Touch positions become content coordinates through x / scale - posX, the
 * inverse of the scale-then-translate in onDraw, so strokes stay fixed to the content as the view
 * moves. onTouchEvent builds each stroke as a PathTextureSize of chained cubic segments,
 * ScaleListener updates scale, and onDraw repaints a tiled background plus every stored stroke.
 * setIsScaling picks the mode, and the scale detector sees events only while it is true.
 */
package com.mimetro.dragonagemaps.app.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;

import com.mimetro.dragonagemaps.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class MpView extends View {

    /**
     * One stroke: its chained segment paths, the texture bitmap taken at touch-down and the stroke
     * width copied from gridSize at that moment.
     */
    public class PathTextureSize{
        public LinkedList<Path> paths;
        public Bitmap texture;
        public Integer size;

        public PathTextureSize(){
            paths = new LinkedList<Path>();
        }
    }

    /**
     * A draggable point whose x and y are content coordinates, while lastX and lastY hold the
     * previous raw screen touch so a drag is applied as a delta.
     */
    public class UserPoint{
        public float x;
        public float y;
        public int color;

        public float lastX;
        public float lastY;
    }

    /**
     * Sets the stroke width of new strokes and the hit-box size in getPointFromMotionEvent.
     */
    private Integer gridSize = 10; //Tamaño del grid en pixeles

    /**
     * Zoom factor, kept between 0.5 and 8 by ScaleListener; screen deltas are divided by it to get
     * content units.
     */
    private float scale = 1;

    private static int INVALID_POINTER_ID = -1;
    private ScaleGestureDetector mScaleDetector;
    private UserPoint selectedPoint = null;

    private Point lastPoint, firstPoint, mediumPoint;

    private Rect srcRect, dstRect;

    /**
     * Points that scaling mode can drag, and remove by dropping them in the bottom-right corner.
     */
    private ArrayList<UserPoint> puntos = new ArrayList<UserPoint>();
    /**
     * All strokes in drawing order; the last entry is the one ACTION_MOVE and ACTION_POINTER_UP
     * extend.
     */
    private ArrayList<PathTextureSize> paths = new ArrayList<PathTextureSize>();
    private HashMap<Point, Bitmap> cacheMatrix =  new HashMap<Point, Bitmap>();
    private Bitmap cache;
    private Canvas cacheCanvas;
    /**
     * backgroundBitmap sizes the view in onMeasure and onLayout, paintTexture shades new strokes
     * and sets the drop area, and bg is tiled behind the strokes.
     */
    private Bitmap backgroundBitmap, paintTexture , bg;
    private boolean isScaling = false;
    /**
     * Previous screen position of the active pointer while panning.
     */
    private float lastX;
    private float lastY;
    /**
     * Pointer whose coordinates ACTION_MOVE and ACTION_UP read; reset to INVALID_POINTER_ID when a
     * gesture ends.
     */
    private int
            pointerId;
    private DisplayMetrics displayMetrics = new DisplayMetrics();

    private int width, height;

    private Matrix matrix = new Matrix();

    /**
     * Pan offset in content units, applied after scaling in onDraw.
     */
    private float posX;
    private float posY;
    // Counts touch samples of the current stroke to group them into cubic segments
    private int i = 1;

    public MpView(Context context) {
        super(context);
        init(null, 0);
    }

    public MpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public MpView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    public void clearPoints() {
        puntos.clear();
        invalidate();
    }


    /**
     * Decodes the default bitmaps and reads the display size into width and height, which
     * ACTION_UP uses for the removal corner; with no WindowManager they stay 0.
     */
    private void init(AttributeSet attrs, int defStyle) {
        backgroundBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.background1);
        paintTexture = BitmapFactory.decodeResource(getResources(),R.drawable.ic_path2);
        bg = BitmapFactory.decodeResource(getResources(),R.drawable.ic_bg1);
        mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        if(wm!=null) {
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            this.width = size.x;
            this.height = size.y;
            display.getMetrics(displayMetrics);

        }
    }


    public void setBackground(Bitmap bitmap){
        backgroundBitmap = bitmap;
        invalidate();
    }

    /**
     * Only strokes started after this call use the new texture, because each stroke kept its own
     * bitmap reference at touch-down.
     */
    public void setPaintTexture(int texturePaint) {
        paintTexture = BitmapFactory.decodeResource(getResources(), texturePaint);
    }

    public void setIsScaling(boolean isScaling){
        this.isScaling = isScaling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // While drawing, the detector never sees events, so a pinch cannot change scale.
        if(isScaling) {
            // Let the ScaleGestureDetector inspect all events.
            mScaleDetector.onTouchEvent(ev);
        }

        final int action = MotionEventCompat.getActionMasked(ev);

        int pointerIndex;
        float x, y;

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // The hit test runs in both modes, but only scaling mode uses the result to drag.
                selectedPoint = getPointFromMotionEvent(ev);

                pointerIndex = MotionEventCompat.getActionIndex(ev);

                x = MotionEventCompat.getX(ev, pointerIndex);
                y = MotionEventCompat.getY(ev, pointerIndex);

                // Drawing opens a new stroke whose first segment starts at the touch in content
                // coordinates; i = 1 means the segment has only its start point.
                if(!isScaling ) {
                    Path p = new Path();
                    PathTextureSize pathTextureSize = new PathTextureSize();
                    pathTextureSize.paths.add(p);
                    pathTextureSize.size = gridSize;
                    pathTextureSize.texture = Bitmap.createBitmap(paintTexture);
                    i = 1;
                    paths.add(pathTextureSize);
                    p.moveTo(x / scale - posX, y / scale - posY);
                    firstPoint = new Point((int) (x / scale - posX), (int) (y / scale - posY));
                }else{
                    // Panning stores the screen position so ACTION_MOVE can compute the delta.
                    lastX = x; lastY = y;
                }
                // Save the ID of this pointer
                pointerId = MotionEventCompat.getPointerId(ev, 0);

            }
            break;

            case MotionEvent.ACTION_MOVE: {

                // Find the index of the active pointer and fetch its position
                pointerIndex =MotionEventCompat.findPointerIndex(ev, pointerId);

                x = MotionEventCompat.getX(ev, pointerIndex);
                y = MotionEventCompat.getY(ev, pointerIndex);

                if (!isScaling) {

                    PathTextureSize pts = paths.get(paths.size() - 1);

                    Path p = pts.paths.get(pts.paths.size() - 1);

                    // Samples cycle with period three. After touch-down i = 1; the first move
                    // makes i = 2 and stores mediumPoint; the second makes i = 3, stores lastPoint
                    // and draws a cubic from firstPoint with controls firstPoint and mediumPoint;
                    // the third makes i = 4, opens a new Path at lastPoint and jumps to 5 so this
                    // sample is the next mediumPoint; the fourth, i = 6, closes the next cubic.
                    i++;

                    if (i % 3 == 2) {
                        mediumPoint = new Point((int) (x / scale - posX), (int) (y / scale - posY));
                    }


                    if (i % 3 == 0) {
                        lastPoint = new Point((int) (x / scale - posX), (int) (y / scale - posY));
                        p.cubicTo(firstPoint.x, firstPoint.y,
                                mediumPoint.x, mediumPoint.y,
                                lastPoint.x, lastPoint.y);
                    }

                    // The extra increment skips the i % 3 == 2 state, since this sample already
                    // serves as the control point.
                    if (i % 3 == 1) {
                        Path p2 = new Path();
                        pts.paths.add(p2);
                        p2.moveTo(lastPoint.x, lastPoint.y);
                        firstPoint = lastPoint;
                        i++;
                        mediumPoint = new Point((int) (x / scale - posX), (int) (y / scale - posY));
                    }
                }

                if (isScaling) {

                    // A selected point moves by the screen delta divided by scale, so it follows
                    // the finger at any zoom: a 40 px move at scale 2 shifts it 20 content units.
                    if (selectedPoint != null) {
                        final float dx = x - selectedPoint.lastX;
                        final float dy = y - selectedPoint.lastY;

                        selectedPoint.x += dx/scale;
                        selectedPoint.y += dy/scale;

                        invalidate();

                        selectedPoint.lastX = x;
                        selectedPoint.lastY = y;
                    } else {
                        // With no point selected the content pans; posX grows by dx / scale
                        // because onDraw translates after scaling.
                        final float dx = x - lastX;
                        final float dy = y - lastY;

                        posX += dx / scale;
                        posY += dy / scale;

                        lastX = x;
                        lastY = y;
                    }
                }

                invalidate();
            }
            break;

            case MotionEvent.ACTION_UP: {
                pointerIndex =MotionEventCompat.findPointerIndex(ev, pointerId);

                x = MotionEventCompat.getX(ev, pointerIndex);
                y = MotionEventCompat.getY(ev, pointerIndex);

                // Releasing a dragged point in the bottom-right corner deletes it: x must exceed
                // display width minus texture width minus 10, and y display height minus texture
                // height. With width 1080 and a 64 px texture, x must be over 1006.
                if(selectedPoint!=null && x > width - paintTexture.getWidth() - 10
                        && y > height - paintTexture.getHeight()){
                        puntos.remove(selectedPoint);
                }

                // No pointer is tracked until the next touch-down.
                pointerId = INVALID_POINTER_ID;
                selectedPoint = null;

                invalidate();
            }
            break;

            case MotionEvent.ACTION_CANCEL: {
                pointerId = INVALID_POINTER_ID;
                selectedPoint = null;
                invalidate();
            }
            break;

            case MotionEvent.ACTION_POINTER_UP: {

                // The lifted pointer may or may not be the active one.
                final int pointerIndex2 = MotionEventCompat.getActionIndex(ev);
                final int pointerId2 = MotionEventCompat.getPointerId(ev, pointerIndex2);

                if (isScaling) {
                    // If the active finger lifted, tracking moves to the other index and lastX,
                    // lastY take its position, so the next move does not jump the pan by the
                    // distance between fingers.
                    if (pointerId == pointerId2) {
                        final int newPointerIndex = pointerIndex2 == 0 ? 1 : 0;
                        pointerId = MotionEventCompat.getPointerId(ev,
                                newPointerIndex);

                        lastX = MotionEventCompat.getX(ev, newPointerIndex);
                        lastY = MotionEventCompat.getY(ev, newPointerIndex);
                    }

                    if(selectedPoint!=null) {
                        selectedPoint.lastX = selectedPoint.x;
                        selectedPoint.lastY = selectedPoint.y;
                    }

                }

                x = MotionEventCompat.getX(ev, pointerIndex2);
                y = MotionEventCompat.getY(ev, pointerIndex2);

                if(!isScaling) {
                    // Drawing mode also hands tracking to the remaining finger so ACTION_MOVE
                    // keeps reading a live pointer.
                    if (pointerId == pointerId2) {
                        final int newPointerIndex = pointerIndex2 == 0 ? 1 : 0;
                        pointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
                    }

                    PathTextureSize pts = paths.get(paths.size() - 1);

                    Path p = pts.paths.get(pts.paths.size() - 1);

                    // Lifting a second finger closes the open segment. Right after a cubic ended
                    // (i % 3 == 1) the segment starts at its end, as in ACTION_MOVE. With no control
                    // point collected (i % 3 == 2), a straight line is drawn from the segment start.
                    // Otherwise a cubic ends at the lift position.
                    i++;

                    if (i % 3 == 1) {
                        firstPoint = lastPoint;
                        i++;
                    }
                    if (i % 3 == 2) {
                        p.moveTo(firstPoint.x, firstPoint.y);
                        p.lineTo(x / scale - posX, y / scale - posY);
                    } else {
                        lastPoint = new Point((int) (x / scale - posX), (int) (y / scale - posY));
                        p.cubicTo(firstPoint.x, firstPoint.y,
                                mediumPoint.x, mediumPoint.y,
                                lastPoint.x, lastPoint.y);
                    }
                }
                selectedPoint = null;
                invalidate();
            }
            break;

        }
        return true;
    }

    /**
     * Returns the last point in puntos whose square hit box holds the touch, or null. The
     * half-size is gridSize / 3 (integer division) times scale in content units, mapped to screen
     * by (c + pos) * scale. With gridSize 10, scale 2, posX 0 and p.x 100: 10 / 3 = 3, so the box
     * spans (100 - 6) * 2 = 188 to (100 + 6) * 2 = 212.
     */
    private UserPoint getPointFromMotionEvent(MotionEvent ev) {

        UserPoint ret = null;

        // These raw coordinates belong to the first pointer of the event.
        float x = ev.getX();
        float y = ev.getY();

        for (UserPoint p : puntos) {
            //Comprobar si algun punto se ha pulsado
            Rect aux = new Rect(
                    (int)(((p.x - gridSize / 3 * scale)+posX)*scale),
                    (int)(((p.y - gridSize / 3 * scale)+posY)*scale),
                    (int)(((p.x + gridSize / 3 * scale)+posX)*scale),
                    (int)(((p.y + gridSize / 3 * scale)+posY)*scale));

            if (aux.contains((int) x, (int) y)) {
                // There is no break, so on overlap the later point in the list wins.
                ret = p;
            }
        }
        return ret;
    }



    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Maps a content point c to screen (c + posX) * scale, the inverse of the conversion in
        // onTouchEvent.
        canvas.save();
        canvas.scale(scale, scale);
        canvas.translate(posX, posY);

        BitmapShader bs = new BitmapShader(bg, Shader.TileMode.REPEAT, Shader.TileMode.MIRROR);

        Paint p2 = new Paint();
        p2.setShader(bs);

        // After the transform, getClipBounds gives the visible area in content coordinates, so the
        // tiled bg fills the screen and moves with pan and zoom.
        canvas.drawRect(canvas.getClipBounds(),p2);

        canvas.restore();

        canvas.save();
        canvas.scale(scale, scale);
        canvas.translate(posX, posY);

        // Each stroke is drawn with one shared texture shader in three passes: widths size + 2 and
        // size + 5 at alpha 66 of 255, then full opacity at size on top, which softens the edge.
        for (PathTextureSize pts : paths) {

            BitmapShader bs1 = new BitmapShader(pts.texture, Shader.TileMode.MIRROR, Shader.TileMode.REPEAT);
            Paint d = new Paint();
            d.setStrokeWidth(pts.size);
            d.setStyle(Paint.Style.FILL_AND_STROKE);

            d.setAntiAlias(true);
            d.setDither(true);
            d.setShader(bs1);

            Paint d1 = new Paint();
            d1.setStrokeWidth(pts.size + 5);
            d1.setAlpha(66);

            d1.setAntiAlias(true);
            d1.setDither(true);
            d1.setStyle(Paint.Style.FILL_AND_STROKE);
            d1.setShader(bs1);

            Paint d2 = new Paint();
            d2.setStrokeWidth(pts.size + 2);
            d2.setAlpha(66);

            d2.setAntiAlias(true);
            d2.setDither(true);
            d2.setStyle(Paint.Style.FILL_AND_STROKE);
            d2.setShader(bs1);

            // Each segment gets all three passes before the next segment is drawn.
            for (Path p : pts.paths) {

                canvas.drawPath(p, d2);
                canvas.drawPath(p, d1);
                canvas.drawPath(p, d);

            }
        }

        canvas.restore();
    }

    /**
     * Width comes from the spec and height keeps the bitmap's aspect. Whichever branch sets ratio,
     * it cancels: height * ratio * totalWidth / (width * ratio) = totalWidth * height / width. For
     * a 1000x500 bitmap at 800 px: ratio 2, totalHeight 0.4, height ceil(500 * 2 * 0.4) = 400.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // Width measurements of the content

        float width = backgroundBitmap.getScaledWidth(metrics);
        int height = backgroundBitmap.getScaledHeight(metrics);

        float ratio;

        if (widthMeasureSpec > heightMeasureSpec && backgroundBitmap.getScaledWidth(metrics) > backgroundBitmap.getScaledHeight(metrics))
            ratio = width / height;
        else
            // default to portrait
            ratio = height / width;

        float totalWidth = MeasureSpec.getSize(widthMeasureSpec);
        float totalHeight = totalWidth / (width * ratio);

        setMeasuredDimension((int) totalWidth, (int) Math.ceil(height * ratio * totalHeight));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // Width measurements of the content
        int width = backgroundBitmap.getScaledWidth(metrics);
        int height = backgroundBitmap.getScaledHeight(metrics);
        // Right and bottom are clamped to the background's scaled size, and changed is passed as
        // true.
        super.onLayout(true, left, top, Math.min(right, left + width), Math.min(bottom, top + height));
    }



    // Stores the gridSize size
    public void setGridSize(Integer gridSize) {
        // Applies to strokes started later, and at once to the point hit-box size.
        this.gridSize = gridSize;
        invalidate();
    }

    // Reading the gridSize size
    public Integer getGridSize() {
        return gridSize;
    }

    /**
     * Multiplies scale by each pinch step's factor and clamps it; scale 6 with factor 1.5 gives 9,
     * clamped to 8.
     */
    private class ScaleListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scale *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            scale = Math.max(0.5f, Math.min(scale, 8.0f));

            invalidate();
            return true;
        }
    }
}
