package com.velberen.ascs;

/**
 * A cell value holding an array of numbers. An inline XML cell carries none, so it gives an
 * empty one.
 */
public class FloatArray {

	private Double[] mValues;

	public FloatArray() {
		this(new Double[0]);
	}

	public FloatArray(Double[] values) {
		mValues = values;
	}

	public Double[] getValues() {
		return mValues;
	}
}
