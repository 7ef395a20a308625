/*
 * Builds the battle grid screen from two palettes, filled from DMLogic's colour and picture lists,
 * a size bar tied to the grid, and an options menu. A palette tap hands that Point to the custom
 * grid view and hides the palette layout. The menu can show the palette or size layouts, clear the
 * grid, or start the drawing screen or the map picker. The picker is started for a result with
 * request code 1, and when it succeeds the grid takes a new background and lays itself out again.
 */
package com.mimetro.dragonagemaps.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.util.ArrayList;

/**
 * The battle grid, with the token palette, the grid size bar and the menu that opens the map
 * picker and the path drawing.
 */
public class MainActivity extends Activity {

	/**
	 * This is the app's own grid view, not android.widget.GridView; the listeners reach it through
	 * this field, and the tests read it and the two layouts directly.
	 */
	com.mimetro.dragonagemaps.app.views.GridView gridView;
	/**
	 * colorsLayout is shown by the add item and hidden by any palette tap; seekLayout is shown by
	 * the edit item and hidden by the seek button.
	 */
	View colorsLayout, seekLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The grid reaches the bottom of the screen, where GridView shows its delete icon.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		setContentView(R.layout.activity_main);

		gridView = findViewById(R.id.gridView);
		colorsLayout = findViewById(R.id.colorsLayout);
		seekLayout = findViewById(R.id.seekLayout);
		setPalette(R.id.colorsGrid, R.layout.color_grid, DMLogic.createColors());
		setPalette(R.id.imagesGrid, R.layout.image_grid, DMLogic.createImages());

		SeekBar seekBar = findViewById(R.id.seekBar);
		// Starts the bar at the grid's current size so that bar and grid agree before the first
		// touch.
		seekBar.setProgress(gridView.getGridSize());
		// The listener ignores fromUser, so a setProgress call from code also resizes the grid;
		// progress 0 or 1 both give a size of 2.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// At 0 the grid loops of GridView.onDraw would never end.
				gridView.setGridSize(Math.max(2, progress));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		findViewById(R.id.seekButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				seekLayout.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Shows the points in the grid of the given id, one item layout each; a tap adds that point to
	 * the battle grid and hides the palette.
	 */
	private void setPalette(int gridId, final int itemLayout, final ArrayList<Point> points) {
		// This is the platform GridView holding the palette, not the gridView field.
		GridView grid = findViewById(gridId);
		grid.setAdapter(new ArrayAdapter<Point>(this, itemLayout, points) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses the recycled view when there is one. The item layout's root must be an
				// ImageView wherever IMAGE points are shown, because of the cast below.
				View view = convertView != null ? convertView : getLayoutInflater()
						.inflate(itemLayout, parent, false);
				Point point = points.get(position);
				// For IMAGE, value is a drawable id shown as the picture; any other type is read
				// as a colour resource id and painted as the background.
				if (point.getType() == Point.TYPE.IMAGE)
					((ImageView) view).setImageResource(point.getValue());
				else
					view.setBackgroundColor(getResources().getColor(point.getValue()));
				return view;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// colorsLayout is hidden whichever of the two palettes was tapped.
				gridView.addPoint(points.get(position));
				colorsLayout.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// action_map uses request code 1, the code onActivityResult checks, and action_settings
		// opens DrawActivity. Every handled id returns true at the end, and any other id goes to
		// the superclass.
		if (id == R.id.action_add)
			colorsLayout.setVisibility(View.VISIBLE);
		else if (id == R.id.action_map)
			startActivityForResult(new Intent(this, SelectMapActivity.class), 1);
		else if (id == R.id.action_clear)
			gridView.clearPoints();
		else if (id == R.id.action_edit)
			seekLayout.setVisibility(View.VISIBLE);
		else if (id == R.id.action_settings)
			startActivity(new Intent(this, DrawActivity.class));
		else
			return super.onOptionsItemSelected(item);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// SelectMapActivity leaves the chosen map in tempMap.jpg.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			// decodeFile returns a Bitmap, so this calls the grid view's own setBackground taking
			// a Bitmap, not View.setBackground(Drawable).
			gridView.setBackground(BitmapFactory.decodeFile(getFileStreamPath("tempMap.jpg").getPath()));
			// Asks for a new measure and layout pass once the background has been swapped.
			gridView.requestLayout();
		}
	}
}
