/*
 * Shows a grid of map backgrounds, with built-in drawables first and then images the user
 * imported. The user can pick one, import a new one or delete imported ones. Imported file names
 * are stored as a JSON array under "images" in the "DAMapsShared" preferences, together with a
 * "number" counter. loadBitmaps rebuilds the bitmaps and thumbs lists from the drawable table plus
 * that array on a background thread. The adapter reads both lists by position, so they must match
 * in order. Tapping an item saves its full image as "tempMap.jpg" in internal storage and finishes
 * with RESULT_OK.
 */
package com.mimetro.dragonagemaps.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;

public class SelectMapActivity extends Activity {

	GridView grid;
	/**
	 * Holders checked in the current multi-choice action mode, added and removed by
	 * onItemCheckedStateChanged and read by deleteSelectedItems.
	 */
	ArrayList<BitmapHolder> selectedItems = new ArrayList<BitmapHolder>();
	/**
	 * In-memory copy of the stored file-name list, read in onCreate and written back to the
	 * "images" preference on each import or delete.
	 */
	JSONArray arrayImages = new JSONArray();
	AbsListView.MultiChoiceModeListener mcmListener;

	/**
	 * Built-in backgrounds always take the first positions of the grid, so any position below this
	 * length is a built-in one.
	 */
	private int drawablesBackground[] = new int[] {R.drawable.background1, R.drawable.background_castle, R.drawable.background_town,
			R.drawable.cavesm62, R.drawable.forestm43, R.drawable.forestm41, R.drawable.temple01, R.drawable.forestm44, R.drawable.forestm46,
			R.drawable.forestm42, R.drawable.forestm45}; 
	/**
	 * bitmaps says how to load each full image, and thumbs holds the 200 by 200 preview at the
	 * same position; loadBitmaps replaces both.
	 */
	ArrayList<BitmapHolder> bitmaps = new ArrayList<BitmapHolder>();
	ArrayList<Bitmap> thumbs = new ArrayList<Bitmap>();

	/**
	 * Adapter over the two lists that ignores observers, so data changes reach the grid only when
	 * the adapter is set again.
	 */
	private ListAdapter drawablesAdapter = new ListAdapter() {
		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public int getCount() {
			return bitmaps.size();
		}

		@Override
		public Bitmap getItem(int position) {
			// Decodes a new full-size bitmap on each call rather than reusing the thumbnail.
			return bitmaps.get(position).obtainBitmap();
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the cell the grid offers when there is one, and otherwise inflates
			// background_grid.
			View view = convertView != null ? convertView : getLayoutInflater()
					.inflate(R.layout.background_grid, null);
			ImageView imgView = view.findViewById(R.id.image);
			imgView.setImageBitmap(thumbs.get(position));
			return view;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView; the spinner starts hidden
		// and shows while an import or load runs.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setProgressBarIndeterminateVisibility(false);
		setContentView(R.layout.activity_select_map);
		setTitle("Map Selection");

		grid = findViewById(R.id.gridView);
		grid.setAdapter(drawablesAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Clearing the listener keeps a second tap from starting another save before
				// finish takes effect.
				grid.setOnItemClickListener(null);
				Bitmap b = (Bitmap) drawablesAdapter.getItem(position);
				// The choice goes back through the file "tempMap.jpg"; the result itself carries
				// only RESULT_OK.
				saveImageToInternalStorage(b);
				b.recycle();

				bitmaps.clear();
				thumbs.clear();
				bitmaps = new ArrayList<BitmapHolder>();
				thumbs = null;

				setResult(RESULT_OK);
				finish();
			}
		});

		try {
			// A missing preference falls back to an empty array, and a value that fails to parse
			// leaves arrayImages as the empty array it started as.
			String images = getSharedPreferences("DAMapsShared", MODE_PRIVATE).getString("images", "[]");
			arrayImages = new JSONArray(images);
		} catch (Exception e) {
		}

		// Must come after the read above, because the load takes its file names from arrayImages.
		loadBitmaps();

		grid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
		mcmListener = new AbsListView.MultiChoiceModeListener() {
			// Checking a built-in position ends the whole action mode, and onDestroyActionMode
			// then empties selectedItems as well.
			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position,
					long id, boolean checked) {
				// built-in backgrounds cannot be selected for deletion
				if (position < drawablesBackground.length)
					mode.finish();
				else if (checked)
					selectedItems.add(bitmaps.get(position));
				else {
					selectedItems.remove(bitmaps.get(position));
				}
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				switch (item.getItemId()) {
				case R.id.menu_delete:
					// Deletion has to run before finish, because finishing calls
					// onDestroyActionMode, which empties selectedItems.
					deleteSelectedItems();
					mode.finish();
					return true;
				default:
					return false;
				}
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.context_menu, menu);
				return true;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				// The mode's checks are cleared with it, so a later delete must not take these.
				selectedItems.clear();
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// Returning false reports that the menu was left unchanged.
				return false;
			}
		};
		grid.setMultiChoiceModeListener(mcmListener);
	}

	/**
	 * Rewrites the stored list from the remaining holders that have a file name, and deletes the
	 * selected files. "number" keeps counting, so a later import takes no name still in use.
	 */
	private void deleteSelectedItems() {
		SharedPreferences sharedPreferences = getSharedPreferences("DAMapsShared", MODE_PRIVATE);
		arrayImages = new JSONArray();
		// Removed first so that deleted entries are not written back into "images". The grid shows
		// bitmaps until the reload replaces it, so they are removed from a copy.
		ArrayList<BitmapHolder> kept = new ArrayList<BitmapHolder>(bitmaps);
		kept.removeAll(selectedItems);
		for (BitmapHolder bh : kept) {
			// Holders for built-in drawables have no file name and are left out, so only imported
			// files are stored.
			if (bh.fileName != null) {
				arrayImages.put(bh.fileName);
			}
		}
		for (BitmapHolder bh : selectedItems) {
			// Selection only collects positions past the built-in backgrounds, so each selected
			// holder names an imported file.
			File file = getFileStreamPath(bh.fileName);
			file.delete();
		}
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("images", arrayImages.toString());
		editor.commit();

		// The reload reads the rebuilt arrayImages, so the grid drops the deleted entries.
		loadBitmaps();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.select_map, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		// The settings item opens a system picker for any image, and its result comes back to
		// onActivityResult under request code 12.
		if (id == R.id.action_settings) {
			Intent i = new Intent();
			i.setType("image/*");
			i.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(
					Intent.createChooser(i, "Select Picture"), 12);
		} else {
			// Edit mode starts only when at least one imported image exists, and it checks the
			// first one so the action mode opens with a selection.
			if (id == R.id.action_edit && drawablesAdapter.getCount() > drawablesBackground.length) {
				startActionMode(mcmListener);
				grid.setItemChecked(drawablesBackground.length, true);
			}
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		if (requestCode == 12 && resultCode == Activity.RESULT_OK
				&& data != null) {
			setProgressBarIndeterminateVisibility(true);
			AsyncTask<Intent, Object, Object> task = new AsyncTask<Intent, Object, Object>() {
				@Override
				protected Object doInBackground(Intent... intent) {
					SharedPreferences sharedPreferences = getSharedPreferences("DAMapsShared", MODE_PRIVATE);

					// The name comes from the counter plus one: with "number" at 4, the new file
					// is "mapDA5.jpg". The counter is stored only after the save succeeds.
					int total = sharedPreferences.getInt("number", 0) + 1;
					final String name = "mapDA" + total + ".jpg";
					Uri selectedImageUri = intent[0].getData();
					// A picture that fails to decode or save is not registered, and any failure is
					// swallowed here; onPostExecute still reloads the grid.
					try {
						InputStream input = getContentResolver().openInputStream(
								selectedImageUri);

						BitmapFactory.Options options = new BitmapFactory.Options();
						// RGB_565 uses two bytes per pixel, half of ARGB_8888, and has no alpha;
						// dithering softens the smaller color range.
						options.inPreferredConfig = Bitmap.Config.RGB_565;
						options.inJustDecodeBounds = false;
						options.inDither = true;
						Bitmap temp = BitmapFactory.decodeStream(input, null, options);
						input.close();

						if (!saveImageToInternalStorage(temp, name))
							return null;
						SharedPreferences.Editor editor = sharedPreferences.edit();

						// arrayImages is changed here on the background thread, and loadBitmaps
						// reads it after onPostExecute.
						arrayImages.put(name);

						editor.putInt("number", total);
						editor.putString("images", arrayImages.toString());
						editor.commit();
						temp.recycle();
					} catch (Throwable e) {
					}
					return null;
				}

				@Override
				protected void onProgressUpdate(Object... values) {
				}

				@Override
				protected void onPostExecute(Object result) {
					// The load also hides the spinner shown above when it finishes.
					loadBitmaps();
				}
			};
			task.execute(data);
		}
	}

	/**
	 * Saves under the fixed name "tempMap.jpg", replacing any earlier pick.
	 */
	public boolean saveImageToInternalStorage(Bitmap image) {
		return saveImageToInternalStorage(image, null);
	}

	/**
	 * Returns true only if opening, compressing and closing raise no exception, and the stream is
	 * closed even when compression throws.
	 */
	public boolean saveImageToInternalStorage(Bitmap image, String name) {
		boolean ret = false;
		if (name == null)
			name = "tempMap.jpg";

		try {
			// MODE_PRIVATE replaces any existing file of the same name.
			FileOutputStream fos = openFileOutput(name, Context.MODE_PRIVATE);

			// Writing the bitmap to the output stream
			try {
				image.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			} finally {
				fos.close();
			}

			ret = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Fills new lists on a background thread, and puts them in place of both lists in
	 * onPostExecute. The adapter keeps no observers, so setting it again there is what redraws the
	 * grid.
	 */
	private void loadBitmaps() {
		// These locals shadow the fields, so the grid keeps showing the old lists until
		// onPostExecute swaps these in.
		final ArrayList<BitmapHolder> bitmaps = new ArrayList<BitmapHolder>();
		final ArrayList<Bitmap> thumbs = new ArrayList<Bitmap>();

		AsyncTask<Intent, Object, Object> task = new AsyncTask<Intent, Object, Object>() {
			@Override
			protected Object doInBackground(Intent... params) {
				// Built-ins are added first, which keeps each one's grid position equal to its
				// index in drawablesBackground.
				for (int i = 0; i < drawablesBackground.length; i++) {
					Bitmap temp = BitmapFactory.decodeResource(getResources(),
							drawablesBackground[i]);
					bitmaps.add(new BitmapHolder(drawablesBackground[i]));
					// Thumbnails are stretched to 200 by 200 without keeping the aspect ratio, and
					// filtering is off.
					thumbs.add(Bitmap.createScaledBitmap(temp, 200, 200, false));
				}
				// A file that cannot be opened throws before anything is added, so it is left out
				// of the grid.
				for (int i = 0; i < arrayImages.length(); i++) {
					try {
						String fileName = (String) arrayImages.get(i);
						File filePath = getFileStreamPath(fileName);
						FileInputStream fi = new FileInputStream(filePath);

						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferredConfig = Bitmap.Config.RGB_565;
						options.inJustDecodeBounds = false;
						options.inDither = true;
						Bitmap temp = BitmapFactory.decodeStream(fi, null, options);
						fi.close();

						bitmaps.add(new BitmapHolder(fileName));
						thumbs.add(Bitmap.createScaledBitmap(temp, 200, 200, false));
						temp.recycle();
					} catch (Exception e) {
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				SelectMapActivity.this.bitmaps = bitmaps;
				SelectMapActivity.this.thumbs = thumbs;
				// Also hides the spinner shown when an import started.
				setProgressBarIndeterminateVisibility(false);
				grid.setAdapter(drawablesAdapter);
			}
		};
		task.execute();
	}

	/**
	 * Records where a grid entry's full image comes from, either a drawable resource id or a file
	 * name in internal storage, with isDrawable telling them apart.
	 */
	private class BitmapHolder {
		boolean isDrawable = false;

		int drawable;
		String fileName;

		public BitmapHolder(int drawable) {
			isDrawable = true;
			this.drawable = drawable;
		}

		public BitmapHolder(String fileName) {
			isDrawable = false;
			this.fileName = fileName;
		}

		public Bitmap obtainBitmap() {
			Bitmap bitmap = null;
			if (isDrawable) {
				bitmap = BitmapFactory.decodeResource(getResources(), drawable);
			} else {
				try {
					File filePath = getFileStreamPath(fileName);
					FileInputStream fi = new FileInputStream(filePath);

					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					options.inJustDecodeBounds = false;
					options.inDither = true;
					Bitmap temp = BitmapFactory.decodeStream(fi, null, options);
					fi.close();
					// scale stored images to a width of 1000 px, keeping the aspect ratio
					double d = 1000.0 / temp.getWidth();
					// For a 2000 by 1500 image, d is 0.5 and the result is 1000 by 750; the int
					// cast truncates the height.
					bitmap = Bitmap.createScaledBitmap(temp, 1000,
							(int) (temp.getHeight() * d), false);
				} catch (Exception e) {
				}
			}
			// Null when the stored file could not be opened or decoded.
			return bitmap;
		}
	}
}
