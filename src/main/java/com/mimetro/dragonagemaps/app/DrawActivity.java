/*
 * Holds an MpView and a switch, and passes every change of the switch's checked state straight to
 * MpView.setIsScaling, so the view's touch mode always follows the switch.
 */
package com.mimetro.dragonagemaps.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.mimetro.dragonagemaps.app.views.MpView;

/**
 * Paints textured paths on an MpView; with the switch on, the view pans and zooms instead.
 */
public class DrawActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sample_grid_view);
		setTitle("Paths");

		// Declared final so the anonymous listener below can capture it.
		final MpView mpView = findViewById(R.id.mpView);
		Switch switch1 = findViewById(R.id.switch1);
		switch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mpView.setIsScaling(isChecked);
			}
		});
	}
}
