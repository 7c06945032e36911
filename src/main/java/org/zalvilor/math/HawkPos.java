/*
 * Mutable integer 2D point. The setters and both add overloads change this instance and return it
 * for chaining, and add(HawkPos) adds the other point's coordinates.
 */
package org.zalvilor.math;

/**
 * 坐标点
 *
 */
public class HawkPos {
	/**
	 * x坐标
	 */
	private int x;
	/**
	 * y坐标
	 */
	private int y;
	
	public HawkPos() {
		this.x = 0;
		this.y = 0;
	}
	
	public HawkPos(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public HawkPos setX(int x) {
		this.x = x;
		return this;
	}

	public int getY() {
		return y;
	}

	public HawkPos setY(int y) {
		this.y = y;
		return this;
	}
	
	public HawkPos add(HawkPos pos) {
		return this.add(pos.x, pos.y);
	}
	
	public HawkPos add(int x, int y) {
		this.x += x;
		this.y += y;
		return this;
	}
}
