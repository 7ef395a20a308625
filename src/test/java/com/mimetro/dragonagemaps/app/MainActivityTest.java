/*
 * Robolectric tests for the battle grid screen. The activity starts from the package's launch
 * intent, which also checks that MainActivity is the launcher. Tokens are added through real menu
 * and palette clicks, and touches come from TestViews. Results are read from pixels of the grid
 * drawn into a bitmap, or from private GridView fields reached by reflection, such as the token
 * list, the scale and the picture cache. The last test goes through SelectMapActivity and passes
 * its result back itself.
 */
package com.mimetro.dragonagemaps.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import static com.mimetro.dragonagemaps.app.TestViews.assertColor;
import static com.mimetro.dragonagemaps.app.TestViews.draw;
import static com.mimetro.dragonagemaps.app.TestViews.drag;
import static com.mimetro.dragonagemaps.app.TestViews.pinch;
import static com.mimetro.dragonagemaps.app.TestViews.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Expected pixel colours: the first map, a colour token, the dragon picture and the delete
	 * bin.
	 */
	static final int BACKGROUND1 = Color.rgb(200, 220, 160);
	static final int RED_TOKEN = 0xffcc0000;
	static final int DRAGON = Color.rgb(200, 0, 0);
	static final int BIN = Color.rgb(30, 30, 120);

	MainActivity activity;

	MainActivity start() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		// Also stores the activity in the field that addToken and tokens use.
		return activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
	}

	/** Opens the palette and taps the token at the position of the colour or picture grid. */
	void addToken(int paletteId, int position) {
		shadowOf(activity).clickMenuItem(R.id.action_add);
		assertEquals(View.VISIBLE, activity.colorsLayout.getVisibility());
		shadowOf((GridView) activity.findViewById(paletteId)).performItemClick(position);
		assertEquals(View.GONE, activity.colorsLayout.getVisibility());
	}

	List<com.mimetro.dragonagemaps.app.views.GridView.UserPoint> tokens() {
		// Reads GridView's private token list by its field name, so renaming that field breaks
		// these tests only at run time.
		return ReflectionHelpers.getField(activity.gridView, "puntos");
	}

	@Test
	public void opensOnTheGridOverTheFirstMap() {
		Bitmap screen = draw(start().gridView);
		// (5, 5) lies inside the first cell, so it shows the map and not a grid line.
		assertColor(BACKGROUND1, screen, 5, 5);
		assertColor(Color.BLACK, screen, 10, 5, 120);
		assertColor(Color.BLACK, screen, 5, 470, 120);
	}

	@Test
	public void paletteAddsNumberedColourAndLargerPictureTokens() {
		start();
		// Eight colours and twelve pictures, the sizes of DMLogic's two lists.
		assertEquals(8, ((GridView) activity.findViewById(R.id.colorsGrid)).getAdapter().getCount());
		assertEquals(12, ((GridView) activity.findViewById(R.id.imagesGrid)).getAdapter().getCount());
		addToken(R.id.colorsGrid, 1);
		// A new colour token is placed at the grid's centre, about (160, 240) on the test screen.
		assertColor(RED_TOKEN, draw(activity.gridView), 159, 240, 90);

		addToken(R.id.imagesGrid, 4);
		// Ids are consecutive in the order tokens are added.
		assertEquals(tokens().get(0).id + 1, tokens().get(1).id);
		Bitmap screen = draw(activity.gridView);
		// The dragon, three times a colour token, covers it at the grid's centre.
		assertColor(DRAGON, screen, 164, 242);
		assertColor(BACKGROUND1, screen, 167, 243);
	}

	@Test
	public void tokenIsDraggedWithRingsAndTheGridPansAndZooms() {
		start();
		addToken(R.id.colorsGrid, 1);
		// DOWN on the token picks it up. The MOVE alone, before UP, is enough for the drawn frame
		// to show the token at its new place with a lighter ring.
		touch(activity.gridView, MotionEvent.ACTION_DOWN, 160, 240);
		touch(activity.gridView, MotionEvent.ACTION_MOVE, 200, 260);
		Bitmap dragging = draw(activity.gridView);
		assertColor(RED_TOKEN, dragging, 199, 260, 90);
		assertTrue("a ring lightens the map", Color.blue(dragging.getPixel(205, 263)) > 200);
		touch(activity.gridView, MotionEvent.ACTION_UP, 200, 260);

		// A drag that starts off any token pans the whole grid: the shift of (30, 40) moves the
		// token from (200, 260) to about (230, 300).
		drag(activity.gridView, 50, 50, 80, 90);
		assertColor(RED_TOKEN, draw(activity.gridView), 229, 300, 90);

		// The span grows tenfold, from 300 to 3000, yet the scale is expected to stop at 5.
		pinch(activity.gridView, 160, 240, 300, 400, 3000);
		assertEquals(5f, (float) ReflectionHelpers.getField(activity.gridView, "scale"), 0);
	}

	@Test
	public void tokenDroppedOnTheBinIsDeleted() {
		start();
		addToken(R.id.colorsGrid, 1);
		touch(activity.gridView, MotionEvent.ACTION_DOWN, 160, 240);
		// While a token is held at the bottom, the bin is drawn there, so (110, 440) shows its
		// colour.
		touch(activity.gridView, MotionEvent.ACTION_MOVE, 150, 460);
		assertColor(BIN, draw(activity.gridView), 110, 440);
		touch(activity.gridView, MotionEvent.ACTION_UP, 150, 460);
		assertTrue(tokens().isEmpty());
	}

	@Test
	public void clearRemovesTokensAndNumberingStartsAgain() {
		start();
		addToken(R.id.colorsGrid, 0);
		addToken(R.id.imagesGrid, 0);
		// Clear empties the list and resets the numbering, so the next token gets id 1 and not 3.
		shadowOf(activity).clickMenuItem(R.id.action_clear);
		assertTrue(tokens().isEmpty());
		addToken(R.id.colorsGrid, 0);
		assertEquals(1, tokens().get(0).id);
	}

	@Test
	public void gridSizeBarResizesTheGridAndTokenPictures() {
		start();
		addToken(R.id.imagesGrid, 4);
		// Draws once so the dragon picture is in the cache at the old size before the resize.
		draw(activity.gridView);
		shadowOf(activity).clickMenuItem(R.id.action_edit);
		assertEquals(View.VISIBLE, activity.seekLayout.getVisibility());
		SeekBar bar = activity.findViewById(R.id.seekBar);

		// setProgress fires the listener, so the grid size becomes 40. The first vertical line
		// moves to x 40, and the cached dragon is rebuilt 60 px wide.
		bar.setProgress(40);
		Bitmap screen = draw(activity.gridView);
		assertColor(Color.BLACK, screen, 40, 5, 120);
		assertColor(BACKGROUND1, screen, 10, 5);
		HashMap<Integer, Bitmap> pictures = ReflectionHelpers.getField(activity.gridView, "bitmapCache");
		assertEquals(60, pictures.get(R.drawable.dragon1).getWidth());

		// Progress 0 is raised to the floor of 2 by MainActivity's listener.
		bar.setProgress(0);
		assertEquals(2, (int) activity.gridView.getGridSize());
		activity.findViewById(R.id.seekButton).performClick();
		assertEquals(View.GONE, activity.seekLayout.getVisibility());
	}

	@Test
	public void ownPictureChosenInThePickerBecomesTheBackground() throws Exception {
		// Stored before start, so the picker lists this picture after the 11 built-in maps, at
		// position 11.
		SelectMapActivityTest.storeOwnPictures(Color.BLUE, "mapDA1.jpg");
		start();
		shadowOf(activity).clickMenuItem(R.id.action_map);
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(SelectMapActivity.class.getName(), request.getComponent().getClassName());
		// Runs the picker's background tasks on the calling thread, so its list is full before the
		// click.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		SelectMapActivity picker = SelectMapActivityTest.start(request);
		shadowOf(picker.grid).performItemClick(11);
		// Feeds the picker's result code and intent into MainActivity's onActivityResult, paired
		// with the request it started.
		shadowOf(activity).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// Lets the main looper run posted work before anything is drawn.
		shadowOf(Looper.getMainLooper()).idle();

		addToken(R.id.colorsGrid, 1);
		Bitmap screen = draw(activity.gridView);
		// Blue at (5, 5) shows that the picked picture replaced the default map.
		assertColor(Color.BLUE, screen, 5, 5);
		// A new token comes at the centre of the grid, whatever the picture's own size.
		assertColor(RED_TOKEN, screen, 159, 240, 90);
	}
}
