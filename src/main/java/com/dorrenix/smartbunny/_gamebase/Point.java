package com.dorrenix.smartbunny._gamebase;

/**
 * A point, as unpacked by MoveEntry.unpackPoint.
 */
public class Point {
	public int x;
	public int y;
}
