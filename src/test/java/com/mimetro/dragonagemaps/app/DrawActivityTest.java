/*
 * Robolectric tests for the path screen. Each test opens DrawActivity through the intent the main
 * menu starts, paints one stroke, and then checks pixels of the view drawn into a bitmap. Touches
 * come from TestViews, so all coordinates are view pixels.
 */
package com.mimetro.dragonagemaps.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.Switch;

import com.mimetro.dragonagemaps.app.views.MpView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static com.mimetro.dragonagemaps.app.TestViews.assertColor;
import static com.mimetro.dragonagemaps.app.TestViews.draw;
import static com.mimetro.dragonagemaps.app.TestViews.drag;
import static com.mimetro.dragonagemaps.app.TestViews.pinch;
import static com.mimetro.dragonagemaps.app.TestViews.touch;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawActivityTest {

	/**
	 * Expected pixel colours: BG1 where nothing is painted, PATH2 along the first stroke.
	 */
	static final int BG1 = Color.rgb(100, 160, 60);
	static final int PATH2 = Color.rgb(120, 70, 20);

	DrawActivity activity;

	/** Opens the drawing from the main menu, and paints a stroke from (50, 100) to (150, 100). */
	MpView openAndPaint() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		shadowOf(main).clickMenuItem(R.id.action_settings);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(DrawActivity.class.getName(), intent.getComponent().getClassName());
		// Built from the intent that was captured, so the activity starts just as the menu starts
		// it.
		activity = Robolectric.buildActivity(DrawActivity.class, intent).setup().get();
		MpView view = activity.findViewById(R.id.mpView);
		// Checks the background before anything is painted, so the later PATH2 check at (100, 100)
		// shows the stroke changed that pixel.
		assertColor(BG1, draw(view), 100, 100);
		drag(view, 50, 100, 100, 100, 150, 100, 200, 100);
		return view;
	}

	@Test
	public void strokesKeepTheTextureAndWidthOfTheirStart() {
		MpView view = openAndPaint();
		// Texture and grid size change between the strokes. The first stroke stays PATH2 and thin,
		// so 12 px off it shows BG1, while the second stroke shows the dragon both on its line and
		// 12 px off it.
		view.setPaintTexture(R.drawable.dragon1);
		view.setGridSize(30);
		drag(view, 50, 200, 100, 200, 150, 200, 200, 200);

		Bitmap screen = draw(view);
		assertColor(PATH2, screen, 100, 100);
		assertColor(BG1, screen, 100, 112);
		assertColor(MainActivityTest.DRAGON, screen, 100, 200);
		assertColor(MainActivityTest.DRAGON, screen, 100, 212);
	}

	@Test
	public void secondFingerLiftedRightAfterACurveEndsTheStrokeStraight() {
		MpView view = openAndPaint();
		touch(view, MotionEvent.ACTION_DOWN, 50, 250);
		touch(view, MotionEvent.ACTION_MOVE, 150, 250);
		touch(view, MotionEvent.ACTION_MOVE, 250, 250);
		// Pointer index 1 in the action's index bits marks the second finger's down and up.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(view, MotionEvent.ACTION_POINTER_DOWN | second, 250, 250, 250, 350);
		touch(view, MotionEvent.ACTION_POINTER_UP | second, 250, 250, 250, 350);
		touch(view, MotionEvent.ACTION_UP, 250, 250);

		Bitmap screen = draw(view);
		// (250, 300), halfway between the two fingers, must be painted, and (200, 268), off that
		// line, must stay background.
		assertColor(PATH2, screen, 250, 300);
		assertColor(BG1, screen, 200, 268);
	}

	@Test
	public void withTheSwitchOnADragPansAndAPinchZooms() {
		MpView view = openAndPaint();
		((Switch) activity.findViewById(R.id.switch1)).performClick();
		drag(view, 100, 300, 150, 330);

		Bitmap screen = draw(view);
		// The drag shifts the content by (50, 30): the stroke from x 50 to 200 at y 100 now runs
		// from 100 to 250 at y 130, which leaves (75, 100) as background.
		assertColor(BG1, screen, 75, 100);
		assertColor(PATH2, screen, 175, 130);
		// The span falls from 3000 to 300, a tenth, yet the expected scale is 0.5 and not the 0.1
		// that the span ratio alone would give.
		pinch(view, 160, 240, 3000, 2900, 300);
		assertEquals(0.5f, (float) ReflectionHelpers.getField(view, "scale"), 0);
	}
}
