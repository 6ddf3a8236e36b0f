package com.dorrenix.smartbunny._gamebase;

import java.util.Vector;

import com.dorrenix.minifc.miniawt.Application;

import unnamed.Animator2;
import unnamed.MathUtil;
import unnamed.PaintableLabel;
import unnamed.SceneCanvas;

/**
 * A helper class for game items' move.
 */
public final class MoveAnimator {

	private SceneCanvas owner;
	private Vector moveEntries;
	private Animator2 timer;

	/**
	 * Create a move manager with default parameters.
	 */
	public MoveAnimator(SceneCanvas owner) {
		this.owner = owner;
		timer = new Animator2();
		moveEntries = new Vector(4);
	}

	/**
	 * Add move to the moves list.
	 * 
	 * @param target
	 *                The target item to be moved.
	 * @param endX
	 *                The item's destination horizontal position.
	 * @param endY
	 *                The item's destination vertical position.
	 */
	public final void addMove(PaintableLabel target, int endX, int endY) {
		MoveEntry entry = new MoveEntry(target, endX, endY);
		moveEntries.addElement(entry);
	}

	/**
	 * Move the items at specified moves.<br>
	 * After moved all items in move list set it to the initial position and
	 * clear the move list.
	 * 
	 * @param moveFlag
	 *                Unused.
	 * @param syncMode
	 *                Unused.
	 */
	public final void runMoves(int moveFlag, boolean syncMode) {
		// Only mode 3, a time-scaled step towards the target, is used.
		final int moveMode = 3;

		MoveEntry moveEntry;
		PaintableLabel obj;
		float factor;
		int moving;
		int curX, curY, endX, endY;
		int dx, dy, absdx, absdy;

		// Blocks until every entry reaches its end. Keys are cleared and input stays disabled for
		// the whole loop, and both are restored afterwards.
		owner.resetKeys();
		Application.userInputEnabled = false;
		// An extra tick before the loop, so the first step's deltaTime is taken after this call
		// starts.
		timer.tick();
		do {
			timer.tick();
			factor = timer.deltaTime;
			// The cap keeps factor * 10 at or below 1, so a step never passes the target. For
			// example, dx = 40 with factor 0.05 moves 20.
			if (factor > 0.1f) {
				factor = 0.1f;
			}

			moving = 0;
			for (int i = moveEntries.size() - 1; i >= 0; --i) {
				if (!(moveEntry = (MoveEntry) moveEntries.elementAt(i)).done) {
					moving = 1;

					obj = moveEntry.target;

					curX = obj.x;
					curY = obj.y;

					endX = moveEntry.endX;
					endY = moveEntry.endY;

					dx = endX - curX;
					dy = endY - curY;
					absdx = Math.abs(dx);
					absdy = Math.abs(dy);

					if (moveMode == 2) {
						obj.x += MathUtil.sign(dx)
						* Math.max(absdx >> 4, 1);
						obj.y += MathUtil.sign(dy)
						* Math.max(absdy >> 4, 1);
					} else if (moveMode == 0) {
						obj.x = (int) (moveEntry.startX + 1.0f
								* (moveEntry.endX - moveEntry.startX));
						obj.y = (int) (moveEntry.startY + 1.0f
								* (moveEntry.endY - moveEntry.startY));
					} else if (moveMode == 1) {
					} else if (moveMode == 3) {
						int addx = (int) (dx * factor * 10.0f);
						int addy = (int) (dy * factor * 10.0f);
						// Truncation can yield 0 for short distances or short frames. Forcing one
						// pixel guarantees progress, so the loop ends.
						if (dx != 0 && addx == 0) {
							addx = MathUtil.sign(dx);
						}
						if (dy != 0 && addy == 0) {
							addy = MathUtil.sign(dy);
						}

						obj.x += addx;
						obj.y += addy;
					}

					// Snaps to the end once the pre-step distance is under half the width and half
					// the height.
					if (absdx < (obj.width >> 1)
							&& absdy < (obj.height >> 1)) {
						obj.setPosition(endX, endY);
						moveEntry.done = true;
					}
				}
			}

			SceneCanvas.repaintDesktop();
		} while (moving != 0);

		boolean doReset = true;

		// Set item(s) to start position, set it to initial position
		for (int i = moveEntries.size() - 1; i >= 0; --i) {
			moveEntry = (MoveEntry) moveEntries.elementAt(i);
			if (doReset) {
				moveEntry.target
				.setPosition(moveEntry.startX, moveEntry.startY);
			}
		}

		moveEntries.removeAllElements();
		Application.userInputEnabled = true;
		owner.resetKeys();
		return;
	}
}
