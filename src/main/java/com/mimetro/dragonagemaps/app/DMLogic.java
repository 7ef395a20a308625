/*
 * Builds two lists of Point entries from fixed resource tables: createImages makes one IMAGE point
 * for each drawable in images, and createColors makes one PLAIN point of size 1 for each system
 * color in colors. Each call builds a new list with new points.
 */
package com.mimetro.dragonagemaps.app;

import java.util.ArrayList;

public class DMLogic {
	
	private static int images[] = new int[] {R.drawable.avarita1, R.drawable.corrwolf1, R.drawable.darks1, R.drawable.dog1,
		R.drawable.dragon1, R.drawable.elf1, R.drawable.elf2, R.drawable.human1, R.drawable.lord1,R.drawable.shadow1,
		R.drawable.spider2, R.drawable.undeath1}; 
	
	private static int colors[] = new int [] { android.R.color.darker_gray, android.R.color.holo_red_dark,
			  android.R.color.white, android.R.color.holo_blue_dark, android.R.color.holo_green_dark,
			  android.R.color.holo_red_light, android.R.color.holo_orange_dark, android.R.color.holo_purple,};
	
	public static ArrayList<Point> createImages() {
		ArrayList<Point> ret = new ArrayList<Point>();
		for (int i=0; i<images.length; i++) {
			Point p = new Point();
			p.setType(Point.TYPE.IMAGE);
			// The dragon drawable alone gets size 3, and every other image gets size 1.
			if (images[i] == R.drawable.dragon1)
				p.setSize(3);
			else 
				p.setSize(1);
			// The value holds the resource id itself, not a decoded image.
			p.setValue(images[i]);
			ret.add(p);
		}
		return ret;
	}

	public static ArrayList<Point> createColors() {
		ArrayList<Point> ret = new ArrayList<Point>();
		for (int i=0; i<colors.length; i++) {
			Point p = new Point();
			p.setType(Point.TYPE.PLAIN);
			p.setSize(1);
			p.setValue(colors[i]);
			ret.add(p);
		}
		return ret;
	}
}
