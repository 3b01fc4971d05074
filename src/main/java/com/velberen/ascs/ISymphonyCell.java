package com.velberen.ascs;

/**
 * One cell of a query result, as CellDataParser builds it.
 */
public interface ISymphonyCell {

	public Object getValue();
}
