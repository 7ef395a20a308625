/*
 * Renders the whole main window into an ARGB bitmap the size of the decor view and saves it as a
 * PNG. It asserts nothing.
 */
package com.mimetro.dragonagemaps.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app, with the native graphics that robolectric.properties sets, and writes its window
 * to target/screen.png; not part of the default test run (mvn -q test -Dtest=Launch).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() throws Exception {
		// setupActivity takes the activity through resume and makes it visible, so the decor view
		// is laid out and has a size for the bitmap.
		View window = Robolectric.setupActivity(MainActivity.class).getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so the target folder must already exist,
		// as it does under Maven.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
