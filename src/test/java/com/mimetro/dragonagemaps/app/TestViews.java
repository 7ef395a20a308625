/*
 * Builds finger MotionEvents and pixel checks for all the activity tests. touch is the only place
 * events are made; drag and pinch combine it into whole gestures with matching DOWN, MOVE and UP
 * actions. draw renders a view into a bitmap the size of its current layout, and assertColor then
 * checks a pixel of it one channel at a time.
 */
package com.mimetro.dragonagemaps.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import static org.junit.Assert.assertTrue;

/** Touches and pixels of views, for the tests. */
class TestViews {

	/** Sends one touch event with a pointer at each (x, y) pair. */
	static void touch(View view, int action, float... xy) {
		// Coordinates are read in pairs, and an odd last value is ignored. Pointer ids are 0, 1
		// and so on in argument order, so each id stays tied to its position across calls.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0));
	}

	/** One finger down at the first point, moved through the others, and lifted at the last. */
	static void drag(View view, float... xy) {
		// Needs at least one pair. With a single pair the finger goes down and up at the same
		// spot, with no MOVE.
		touch(view, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
		for (int i = 2; i < xy.length; i += 2)
			touch(view, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
		touch(view, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
	}

	/** Two fingers on a horizontal line through (x, y), their distance going through the spans. */
	static void pinch(View view, float x, float y, float... spans) {
		// The first finger goes down alone, then the second joins spans[0] away, with pointer
		// index 1 in the action bits.
		touch(view, MotionEvent.ACTION_DOWN, x - spans[0] / 2, y);
		touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				x - spans[0] / 2, y, x + spans[0] / 2, y);
		// One MOVE for each span, including the first, so the first move repeats the down
		// position.
		for (float span : spans)
			touch(view, MotionEvent.ACTION_MOVE, x - span / 2, y, x + span / 2, y);
		float last = spans[spans.length - 1];
		// The second finger lifts first, then the first finger lifts at its last position.
		touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				x - last / 2, y, x + last / 2, y);
		touch(view, MotionEvent.ACTION_UP, x - last / 2, y);
	}

	static Bitmap draw(View view) {
		// The view must be laid out, since a width or height of 0 makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** The pixel is within a small distance of the colour, which JPEG may shift a little. */
	static void assertColor(int expected, Bitmap bitmap, int x, int y) {
		assertColor(expected, bitmap, x, y, 12);
	}

	/** The same with room for edges that cover a pixel in part, such as thin lines and tokens. */
	static void assertColor(int expected, Bitmap bitmap, int x, int y, int distance) {
		int pixel = bitmap.getPixel(x, y);
		// Each colour channel must differ by less than distance, and alpha is not compared. With
		// distance 12 and an expected red of 200, a red of 188 fails and 189 passes.
		assertTrue(String.format("pixel %d,%d is %08x, not %08x", x, y, pixel, expected),
				Math.abs(Color.red(pixel) - Color.red(expected)) < distance
						&& Math.abs(Color.green(pixel) - Color.green(expected)) < distance
						&& Math.abs(Color.blue(pixel) - Color.blue(expected)) < distance);
	}
}
