/*
 * Robolectric tests for the map picker: picking a map, importing a picture, checking and deleting
 * own pictures, and a tap while the list reloads. Own pictures are files in app storage plus, in
 * the DAMapsShared preferences, a bracketed list of quoted names under "images" and a count under
 * "number". storeOwnPictures writes that state before an activity starts, and the tests read it
 * back afterwards. Loading goes through AsyncTask, so the executor is replaced to run tasks at
 * once, and the main looper is idled to deliver their results.
 */
package com.mimetro.dragonagemaps.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.ActionMode;
import android.widget.GridView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import static com.mimetro.dragonagemaps.app.TestViews.assertColor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectMapActivityTest {

	/**
	 * Colour of the built-in map at position 1, read at (10, 10) of tempMap.jpg.
	 */
	static final int CASTLE = Color.rgb(190, 190, 200);

	/**
	 * Runs before each test, so AsyncTask work runs on the thread that executes it, which is the
	 * test's own thread.
	 */
	@Before
	public void runTasksAtOnce() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	static SelectMapActivity start(Intent intent) {
		SelectMapActivity activity = Robolectric.buildActivity(SelectMapActivity.class, intent).setup().get();
		// Delivers the results the tasks posted, so the grid is full when start returns.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Stores pictures of the given colour as the player's own maps, as an import leaves them. */
	static void storeOwnPictures(int color, String... names) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// A 100 x 150 picture in one colour. JPEG at quality 90 keeps it within assertColor's
		// tolerance of that colour.
		Bitmap picture = Bitmap.createBitmap(100, 150, Bitmap.Config.ARGB_8888);
		picture.eraseColor(color);
		StringBuilder images = new StringBuilder();
		for (String name : names) {
			try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
				picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			// Builds a list such as ["a","b"]: a bracket goes before the first name and a comma
			// before each later one.
			images.append(images.length() == 0 ? "[" : ",").append('"').append(name).append('"');
		}
		// commit writes at once, before the activity that reads these values starts.
		context.getSharedPreferences("DAMapsShared", Context.MODE_PRIVATE).edit()
				.putString("images", images + "]").putInt("number", names.length).commit();
	}

	@Test
	public void pickedMapIsWrittenToTempMapAndReturned() {
		SelectMapActivity activity = start(null);
		// 11 built-in maps and no own picture.
		assertEquals(11, activity.grid.getAdapter().getCount());
		// With no own picture the edit item starts nothing.
		shadowOf(activity).clickMenuItem(R.id.action_edit);
		assertEquals(0, activity.grid.getCheckedItemCount());

		// A tap picks the map at once: the result is OK, the activity finishes, and the map is
		// written to tempMap.jpg.
		shadowOf(activity.grid).performItemClick(1);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
		Bitmap map = BitmapFactory.decodeFile(activity.getFileStreamPath("tempMap.jpg").getPath());
		assertColor(CASTLE, map, 10, 10);
	}

	/** Sends the picker's add item, and hands back a picture of the colour as the gallery does. */
	static void importPicture(SelectMapActivity activity, int color) throws Exception {
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		// The picker starts a chooser that wraps the real GET_CONTENT request for images.
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		Intent request = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
		assertEquals("image/*", request.getType());

		// The picture comes back to the picker as a file URI in the result's data.
		File picture = File.createTempFile("picture", ".png");
		try (OutputStream out = new FileOutputStream(picture)) {
			Bitmap bitmap = Bitmap.createBitmap(100, 150, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(color);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// receiveResult calls the picker's onActivityResult with the chooser as the request, and
		// idling then runs the work the import posted.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void importedPictureIsStoredAndListed() throws Exception {
		SelectMapActivity activity = start(null);
		importPicture(activity, Color.BLUE);

		SharedPreferences preferences = activity.getSharedPreferences("DAMapsShared", Context.MODE_PRIVATE);
		// The import is named mapDA1.jpg, listed, counted and stored in the picked colour, and the
		// grid then shows 12 maps.
		assertEquals("[\"mapDA1.jpg\"]", preferences.getString("images", null));
		assertEquals(1, preferences.getInt("number", 0));
		assertColor(Color.BLUE, BitmapFactory.decodeFile(activity.getFileStreamPath("mapDA1.jpg").getPath()), 50, 50);
		assertEquals(12, activity.grid.getAdapter().getCount());
	}

	@Test
	public void editChecksOwnPicturesOnlyAndDeletesTheChecked() throws Exception {
		storeOwnPictures(Color.BLUE, "mapDA1.jpg", "mapDA2.jpg", "mapDA3.jpg");
		SelectMapActivity activity = start(null);
		GridView grid = activity.grid;

		shadowOf(activity).clickMenuItem(R.id.action_edit);
		// Starting edit checks the first own picture, at position 11 after the 11 built-in maps.
		assertTrue(grid.isItemChecked(11));
		// A built-in map can't be checked: the edit ends, with nothing checked.
		shadowOf(grid).performItemClick(0);
		assertEquals(0, grid.getCheckedItemCount());

		shadowOf(activity).clickMenuItem(R.id.action_edit);
		// Clicks toggle the check: 12 (mapDA2) becomes checked, and 11, checked when edit started,
		// becomes unchecked, which leaves only mapDA2 to delete.
		shadowOf(grid).performItemClick(12);
		shadowOf(grid).performItemClick(11);
		// The contextual action mode can be reached only through this private field of the list
		// view.
		ActionMode mode = ReflectionHelpers.getField(grid, "mChoiceActionMode");
		mode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
		// Lets the looper run the deletion and the reload that follows it.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(activity.getFileStreamPath("mapDA1.jpg").exists());
		assertFalse(activity.getFileStreamPath("mapDA2.jpg").exists());
		assertEquals("[\"mapDA1.jpg\",\"mapDA3.jpg\"]", activity.getSharedPreferences("DAMapsShared",
				Context.MODE_PRIVATE).getString("images", null));
		// 11 built-in maps plus the two kept pictures.
		assertEquals(13, grid.getAdapter().getCount());

		// The next import takes a name that no kept picture has.
		importPicture(activity, Color.RED);
		// The red import took the name mapDA4, so the kept mapDA3 is still blue.
		assertColor(Color.BLUE, BitmapFactory.decodeFile(activity.getFileStreamPath("mapDA3.jpg").getPath()), 50, 50);
		assertEquals("[\"mapDA1.jpg\",\"mapDA3.jpg\",\"mapDA4.jpg\"]", activity.getSharedPreferences("DAMapsShared",
				Context.MODE_PRIVATE).getString("images", null));
		assertEquals(14, grid.getAdapter().getCount());
	}

	@Test
	public void mapTappedWhileTheListReloadsIsPicked() throws Exception {
		storeOwnPictures(Color.BLUE, "mapDA1.jpg");
		SelectMapActivity activity = start(null);
		// From here on, tasks are queued and not run, so the list stays in the middle of a reload
		// while the map is tapped.
		List<Runnable> loads = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		shadowOf(activity).clickMenuItem(R.id.action_edit);
		// Deleting with the only own picture checked starts a reload, and that reload stays
		// queued.
		ReflectionHelpers.<ActionMode>getField(activity.grid, "mChoiceActionMode").getMenu()
				.performIdentifierAction(R.id.menu_delete, 0);

		// The tap comes before the queued loads run, and the pick must still be position 1, the
		// castle map.
		shadowOf(activity.grid).performItemClick(1);
		// Running the queued tasks and idling completes the reload after the pick.
		loads.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertColor(CASTLE, BitmapFactory.decodeFile(activity.getFileStreamPath("tempMap.jpg").getPath()), 10, 10);
	}
}
