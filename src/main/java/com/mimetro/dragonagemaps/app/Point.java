/*
 * A mutable bean with no checks, whose fields can be set in any order. Readers such as
 * MainActivity's palette look at type to decide how value is used.
 */
package com.mimetro.dragonagemaps.app;

/**
 * A token for the grid: a colour resource (PLAIN) or a drawable resource (IMAGE) as its value,
 * and its size in grid units.
 */
public class Point {

	public enum TYPE { PLAIN, IMAGE }

	private TYPE type;
	private int size;
	private int value;

	public TYPE getType() {
		return type;
	}

	public void setType(TYPE type) {
		this.type = type;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
