/*
 * Shows a zoomable, pannable map: a background bitmap stretched to the view width with a square
 * grid over it, plus numbered or image markers that can be dragged and dropped onto a delete icon.
 * Every touch event goes first to a ScaleGestureDetector, which updates the shared zoom factor.
 * The switch in onTouchEvent then either moves the marker hit on ACTION_DOWN or pans the map
 * through posX/posY. onDraw scales and then translates the canvas, so marker coordinates are
 * stored in unscaled map units and appear on screen at (coordinate + pos) * scale. Image markers
 * are decoded once per resource id and cached until the grid size changes.
 */
package com.mimetro.dragonagemaps.app.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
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

import com.mimetro.dragonagemaps.app.Point;
import com.mimetro.dragonagemaps.app.R;

import java.util.ArrayList;
import java.util.HashMap;

public class GridView extends View {
    /**
     * Marks that no pointer is being tracked; set when a gesture ends through ACTION_UP or
     * ACTION_CANCEL.
     */
    private static int INVALID_POINTER_ID = -1;

    /**
     * A placed marker. x and y are in unscaled map units. lastX and lastY hold the last screen
     * touch position while the marker is dragged, and id is the number drawn on colour markers.
     */
    public class UserPoint {
        public float x;
        public float y;
        public float lastX;
        public float lastY;
        public int id;
        public Point point;
    }

    // Mantener último Id de punto utilizado
    private static int lastId = 1;

    /**
     * Grid line spacing in map units, also the base unit for marker radius, hit box and label
     * size; gridSize / 3 is integer division, giving 3 for the default 10.
     */
    private Integer gridSize = 10;
    private Paint paintBmp;
    Paint userPaint;
    private Bitmap deleteIcon, backgroundBitmap;
    /**
     * Zoom factor, kept between 1 and 5 by ScaleListener.
     */
    private float scale = 1.f;
    private ScaleGestureDetector mScaleDetector;
    /**
     * Pan offset in unscaled map units, applied after the canvas is scaled.
     */
    private float posX, posY;
    /**
     * Last screen position of the tracked pointer, used as the anchor for pan deltas.
     */
    private float lastX, lastY;
    private int pointerId;
    /**
     * Size of the whole display, read once in init rather than the view size; used both to place
     * the delete icon and to test the drop zone.
     */
    private int width, height;
    /**
     * Non-null only from an ACTION_DOWN on a marker until the gesture ends; while set, onDraw
     * draws the halo rings and the delete icon.
     */
    private UserPoint selectedPoint = null;
    private BitmapShader shader;
    private Matrix matrix, matrix1;
    private Rect srcRect, dstRect;


    //Puntos
    private ArrayList<UserPoint> puntos = new ArrayList<GridView.UserPoint>();
    /**
     * Keyed by the drawable resource id from Point.getValue(); each bitmap is scaled to the
     * gridSize in force when it was decoded.
     */
    private HashMap<Integer, Bitmap> bitmapCache = new HashMap<Integer, Bitmap>();

    public GridView(Context context) {
        super(context);
        init(null, 0);
    }

    public GridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public GridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Places the new point at the centre of the background rect as onDraw stretches it to the view
     * width, mapped back to unscaled coordinates. Example: an 800 px wide view, scale 2, posX 100
     * gives x = 400 / 2 - 100 = 100.
     */
    public void addPoint(Point point) {
        UserPoint userPoint = new UserPoint();

        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        double ratio = (float) getWidth() / backgroundBitmap.getScaledWidth(metrics);
        // Before layout getWidth() is 0, so the rect is empty and the new point lands at (-posX,
        // -posY).
        dstRect = new Rect(0, 0, getWidth(), (int) Math.floor(backgroundBitmap.getScaledHeight(metrics) * ratio));
        userPoint.x = dstRect.exactCenterX() / scale - posX;
        userPoint.y = dstRect.exactCenterY() / scale - posY;
        userPoint.lastX = userPoint.x;
        userPoint.lastY = userPoint.y;
        userPoint.point = point;
        // The counter is static, so all GridView instances share it; removing a marker leaves a
        // gap, and only clearPoints restarts numbering at 1.
        userPoint.id = lastId;
        lastId++;
        puntos.add(userPoint);
        invalidate();

    }

    public void clearPoints() {
        puntos.clear();
        invalidate();
        lastId = 1;
    }

    private void init(AttributeSet attrs, int defStyle) {

        // The display size is captured once here and is not refreshed later.
        backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.background1);
        deleteIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_clearp);
        mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        android.graphics.Point size = new android.graphics.Point();
        display.getSize(size);
        width = size.x;
        height = size.y;

        paintBmp = new Paint();
        matrix1 = new Matrix();
        matrix = new Matrix();
        userPaint = new Paint();

        userPaint.setAntiAlias(true);
        paintBmp.setDither(true);
        paintBmp.setAntiAlias(true);
    }

    /**
     * Only invalidates, so the size computed in onMeasure from the previous bitmap is not
     * recomputed by this call.
     */
    public void setBackground(Bitmap bitmap) {
        this.backgroundBitmap = bitmap;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // The detector sees each event before the switch, so during a pinch the same MOVE events
        // also pan the map or drag the selected marker.
        mScaleDetector.onTouchEvent(ev);

        final int action = MotionEventCompat.getActionMasked(ev);

        switch (action) {
            case MotionEvent.ACTION_DOWN: {

                // Check first if the user does a tap over a point
                UserPoint pointPressed = getPointFromMotionEvent(ev);
                if (pointPressed != null) {
                    // The user is going to drag the point
                    selectedPoint = pointPressed;
                    final int pointerIndex = MotionEventCompat.getActionIndex(ev);
                    final float x = MotionEventCompat.getX(ev, pointerIndex);
                    final float y = MotionEventCompat.getY(ev, pointerIndex);
                    // Seeds the drag anchor with the screen touch position, so the first MOVE
                    // delta is measured from where the finger landed.
                    selectedPoint.lastX = x;
                    selectedPoint.lastY = y;
                }

                // The pan anchor is set whether or not a marker was hit.
                final int pointerIndex = MotionEventCompat.getActionIndex(ev);
                final float x = MotionEventCompat.getX(ev, pointerIndex);
                final float y = MotionEventCompat.getY(ev, pointerIndex);

                lastX = x;
                lastY = y;

                // On ACTION_DOWN only one pointer is down, so index 0 is the pointer that caused
                // the event.
                pointerId = MotionEventCompat.getPointerId(ev, 0);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Looks the tracked pointer up by id, so after a second finger lands the pan still
                // follows the first finger.
                final int pointerIndex = MotionEventCompat.findPointerIndex(ev, pointerId);
                final float x = MotionEventCompat.getX(ev, pointerIndex);
                final float y = MotionEventCompat.getY(ev, pointerIndex);

                if (selectedPoint != null) {
                    // The user is dragging the selected point
                    final float dx = x - selectedPoint.lastX;
                    final float dy = y - selectedPoint.lastY;

                    // Screen deltas are divided by scale to get map units: at scale 2 a 40 px drag
                    // moves the marker 20 units.
                    selectedPoint.x += dx / scale;
                    selectedPoint.y += dy / scale;

                    invalidate();
                    selectedPoint.lastX = x;
                    selectedPoint.lastY = y;

                    // Leaves the switch before the pan code, so the map stays still while a marker
                    // is dragged.
                    break;
                }

                final float dx = x - lastX;
                final float dy = y - lastY;

                // Same conversion as for dragging, applied to the pan offset.
                posX += dx / scale;
                posY += dy / scale;

                invalidate();
                lastX = x;
                lastY = y;
                break;
            }

            case MotionEvent.ACTION_UP: {
                final int pointerIndex = MotionEventCompat.findPointerIndex(ev, pointerId);
                final float x = MotionEventCompat.getX(ev, pointerIndex);
                final float y = MotionEventCompat.getY(ev, pointerIndex);

                // Eliminar el punto si se suelta sobre el icono de borrado
                if (selectedPoint != null) {
                    // The delete zone is the bottom icon height of the display, from width / 2 -
                    // icon width - 10 to width / 2 + icon width + 10.
                    if (x > width / 2 - deleteIcon.getWidth() - 10 && x < width / 2 + deleteIcon.getWidth() + 10 && y > (height - deleteIcon.getHeight())) {
                        puntos.remove(selectedPoint);
                    }
                }

                // Ends tracking after the delete test; the marker is kept if it was released
                // outside the zone.
                pointerId = INVALID_POINTER_ID;
                selectedPoint = null;
                invalidate();
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                pointerId = INVALID_POINTER_ID;
                selectedPoint = null;
                invalidate();
                break;
            }

            // When the lifted finger is the tracked one, tracking moves to whichever of the first
            // two indices is still down, and the pan anchor is reset there so the next MOVE does
            // not jump.
            case MotionEvent.ACTION_POINTER_UP: {
                final int pointerIndex = MotionEventCompat.getActionIndex(ev);
                final int auxPointerId = MotionEventCompat.getPointerId(ev, pointerIndex);

                if (pointerId == auxPointerId) {
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    lastX = MotionEventCompat.getX(ev, newPointerIndex);
                    lastY = MotionEventCompat.getY(ev, newPointerIndex);
                    pointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
                }

                // Any drag ends once a second finger is lifted, and the remaining finger pans the
                // map instead.
                if (selectedPoint != null) {
                    selectedPoint.lastX = selectedPoint.x;
                    selectedPoint.lastY = selectedPoint.y;
                }
                selectedPoint = null;
                invalidate();
                break;
            }
        }

        return true;
    }

    /**
     * Hit-tests the first pointer against a square of half-width gridSize / 3 around each marker,
     * converted to screen coordinates. Example: p.x 50, posX 0, scale 2, gridSize 10 gives a box
     * from 94 to 106 px. The loop visits every marker, so where boxes overlap the last one added,
     * which is also drawn on top, is returned.
     */
    private UserPoint getPointFromMotionEvent(MotionEvent ev) {
        UserPoint ret = null;
        final float x = ev.getX();
        final float y = ev.getY();

        for (UserPoint p : puntos) {
            Rect aux = new Rect((int) ((p.x - gridSize / 3 + posX) * scale), (int) ((p.y - gridSize / 3 + posY) * scale), (int) ((p.x + gridSize / 3 + posX) * scale), (int) ((p.y + gridSize / 3 + posY) * scale));

            if (aux.contains((int) x, (int) y)) {
                ret = p;
            }
        }

        return ret;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(Color.TRANSPARENT);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        Paint dark = new Paint();
        dark.setColor(getResources().getColor(android.R.color.black));

        Paint darkStroke = new Paint();
        darkStroke.setColor(getResources().getColor(android.R.color.black));
        darkStroke.setStyle(Paint.Style.STROKE);
        darkStroke.setTextAlign(Paint.Align.CENTER);
        darkStroke.setTextSize(gridSize / 3);


        // Everything drawn until restore is in map units; a map point appears on screen at (map +
        // pos) * scale.
        canvas.save();
        canvas.scale(scale, scale);
        canvas.translate(posX, posY);

        // Falls back to twice the bitmap's pixel size when the density-scaled size comes out as 0.
        int widthScaled = backgroundBitmap.getScaledWidth(canvas) > 0 ? backgroundBitmap.getScaledWidth(canvas) : backgroundBitmap.getWidth() * 2;
        int heightScaled = backgroundBitmap.getScaledHeight(canvas) > 0 ? backgroundBitmap.getScaledHeight(canvas) : backgroundBitmap.getHeight() * 2;
        srcRect = new Rect(0, 0, widthScaled, heightScaled);
        // Stretches the bitmap to the view width and keeps its aspect ratio: a 400x300 bitmap in
        // an 800 px view gives ratio 2 and a 800x600 rect.
        double ratio = (float) getWidth() / widthScaled;
        dstRect = new Rect(0, 0, getWidth(), (int) Math.floor(heightScaled * ratio));
        canvas.drawBitmap(backgroundBitmap, srcRect, dstRect, paint);

        // Lines cover only the background rect and lie gridSize map units apart, which is gridSize
        // * scale pixels on screen.
        int i = 0, max = dstRect.width();

        for (i = 0; i < max; i += gridSize) {
            canvas.drawLine(i, 0, i, dstRect.height(), dark);
        }

        max = dstRect.height();
        for (i = 0; i < max; i += gridSize) {
            canvas.drawLine(0, i, dstRect.width(), i, dark);
        }

        // Highlights the dragged marker with four rings of radius 1 to 4 grid units, the innermost
        // more opaque (alpha 150) than the outer three (alpha 50).
        if (selectedPoint != null) {
            Paint userPaint3 = new Paint();
            userPaint3.setAntiAlias(true);
            userPaint3.setColor(Color.argb(150, 255, 255, 255));
            canvas.drawCircle(selectedPoint.x, selectedPoint.y, gridSize, userPaint3);
            canvas.drawCircle(selectedPoint.x, selectedPoint.y, gridSize, darkStroke);

            Paint userPaint4 = new Paint();
            userPaint4.setAntiAlias(true);
            userPaint4.setColor(Color.argb(50, 255, 255, 255));
            canvas.drawCircle(selectedPoint.x, selectedPoint.y, gridSize * 2, userPaint4);
            canvas.drawCircle(selectedPoint.x, selectedPoint.y, gridSize * 2, darkStroke);

            Paint userPaint5 = new Paint();
            userPaint5.setAntiAlias(true);
            userPaint5.setColor(Color.argb(50, 255, 255, 255));
            canvas.drawCircle(selectedPoint.x, selectedPoint.y, gridSize * 3, userPaint5);
            canvas.drawCircle(selectedPoint.x, selectedPoint.y, gridSize * 3, darkStroke);

            Paint userPaint6 = new Paint();
            userPaint6.setAntiAlias(true);
            userPaint6.setColor(Color.argb(50, 255, 255, 255));
            canvas.drawCircle(selectedPoint.x, selectedPoint.y, gridSize * 4, userPaint6);
            canvas.drawCircle(selectedPoint.x, selectedPoint.y, gridSize * 4, darkStroke);
        }

        for (UserPoint p : puntos) {

            // The cached bitmap is getSize() * gridSize / 2 on a side, and the circle's radius is
            // half that side. The shader is translated so the bitmap's top-left corner meets the
            // circle's bounding box, which fills the circle; for size 2 and grid 10 that is a 10
            // px bitmap and radius 5.
            if (p.point.getType() == Point.TYPE.IMAGE) {

                matrix1.reset();
                Bitmap bitmap;

                // The cache key is the resource id alone, so markers that share an id reuse the
                // bitmap sized for the first one decoded, whatever their own getSize().
                if (bitmapCache.get(p.point.getValue()) != null) {
                    bitmap = bitmapCache.get(p.point.getValue());
                } else {
                    Bitmap bm = BitmapFactory.decodeResource(getContext().getResources(), p.point.getValue());
                    bitmap = Bitmap.createScaledBitmap(bm, Math.round(p.point.getSize() * gridSize / 2), Math.round(p.point.getSize() * gridSize / 2), true);
                    bitmapCache.put(p.point.getValue(), bitmap);
                }

                this.shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

                matrix1.setTranslate(p.x - (p.point.getSize() * gridSize / 4), p.y - (p.point.getSize() * gridSize / 4));

                this.shader.setLocalMatrix(matrix1);
                paintBmp.setShader(this.shader);

                canvas.drawCircle(p.x, p.y, p.point.getSize() * gridSize / 4, paintBmp);

            } else {
                // For non-image markers getValue() is read as a colour resource id.
                userPaint.setColor(getResources().getColor(p.point.getValue()));

                if (p == selectedPoint) {
                    canvas.drawCircle(selectedPoint.x, selectedPoint.y, gridSize / 4 + 1, userPaint);
                }

                canvas.drawCircle(p.x, p.y, p.point.getSize() * gridSize / 4, userPaint);

                // The label is centred horizontally by Align.CENTER; ascent is negative, so
                // subtracting ascent / 2.2 shifts the text down towards the vertical centre.
                canvas.drawText(p.id + "", p.x + 1, p.y - darkStroke.ascent() / 2.2f, darkStroke);
            }
        }

        // Restores the unscaled canvas so the delete icon stays fixed on screen while the map is
        // zoomed or panned. Its left edge matches the left bound of the drop zone in ACTION_UP.
        canvas.restore();
        canvas.save();
        if (selectedPoint != null) {
            Paint userPaint7 = new Paint();
            canvas.drawBitmap(deleteIcon, width / 2 - deleteIcon.getWidth() - 10, height - deleteIcon.getHeight(), userPaint7);
        }
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        float width = backgroundBitmap.getScaledWidth(metrics);
        int height = backgroundBitmap.getScaledHeight(metrics);
        float ratio = widthMeasureSpec > heightMeasureSpec && backgroundBitmap.getScaledWidth(metrics) > backgroundBitmap.getScaledHeight(metrics) ? width / height : height / width;
        float totalWidth = MeasureSpec.getSize(widthMeasureSpec);
        float scale = totalWidth / (width * ratio);
        setMeasuredDimension((int) totalWidth, (int) Math.ceil(height * ratio * scale));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        int width = backgroundBitmap.getScaledWidth(metrics);
        int height = backgroundBitmap.getScaledHeight(metrics);
        // Passes bounds cut down to the background's density-scaled size, and always passes
        // changed as true.
        super.onLayout(true, left, top, Math.min(right, left + width), Math.min(bottom, top + height));
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Zoom compounds each step and is then clamped: 4.5 * 1.2 = 5.4 becomes 5. posX and
            // posY are left as they are, so zoom is anchored at the canvas origin rather than the
            // pinch focus.
            scale *= detector.getScaleFactor();
            scale = Math.max(1.0f, Math.min(scale, 5.0f));
            invalidate();
            return true;
        }
    }

    /**
     * Cached marker bitmaps were sized from the old grid, so the cache is cleared; stored marker
     * coordinates stay as they are.
     */
    public void setGridSize(Integer gridSize) {
        this.gridSize = gridSize;
        bitmapCache.clear();
        invalidate();
    }

    public Integer getGridSize() {
        return gridSize;
    }
}
