/*
 * Holds one queued move for MoveAnimator: the target sprite, the position it had when the entry
 * was created, its destination, and a done flag that the animator sets once the sprite arrives.
 */
package com.dorrenix.smartbunny._gamebase;

import unnamed.PaintableLabel;

public class MoveEntry {

	public PaintableLabel target;
	public boolean done;
	public int startX;
	public int startY;
	public int endX;
	public int endY;

	public MoveEntry(PaintableLabel target, int endX, int endY) {
		this.done = false;
		this.target = target;
		this.startX = target.x;
		this.startY = target.y;
		this.endX = endX;
		this.endY = endY;
	}

	public MoveEntry() {
	}

	// The upper 16 bits hold x, the lower 16 bits hold y.
	public static void unpackPoint(Object packedXY, Point resultPoint) {
		// For example, 0x00050007 unpacks to x 5 and y 7.
		int value = ((Integer) packedXY).intValue();
		resultPoint.x = value >> 16;
		resultPoint.y = value & 0xFFFF;
	}
}
