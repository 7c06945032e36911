package org.zalvilor.game.aoi;

/**
 * AOI scene object: a position, a size and a view rectangle.
 * 
 * Equality is identity (equals and hashCode are not overridden): objects sit in hash sets
 * while their position changes, so the hash must not depend on position.
 */
public class HawkAOIObj {
	/**
	 * User defined object type
	 */
	private int type;
	/**
	 * Object id, unique in its scene
	 */
	private int id;
	/**
	 * Position
	 */
	private int x, y;
	/**
	 * Object size
	 */
	private int width, height;
	/**
	 * View radius on each axis
	 */
	private int viewRadiusX, viewRadiusY;
	/**
	 * User defined data
	 */
	private Object userData;
	
	/**
	 * The values are stored as given, with no range checks on size or view radii.
	 */
	public HawkAOIObj(int type, int id, int x, int y, int width, int height, int viewRadiusX, int viewRadiusY) {
		this.type = type;
		this.id = id;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.viewRadiusX = viewRadiusX;
		this.viewRadiusY = viewRadiusY;
	}
	
	public int getType() {
		return type;
	}
	
	public int getId() {
		return id;
	}
	
	public int getX() {
		return x;
	}
	
	/**
	 * Only the field changes. Because equality is identity, a moved object stays findable in any
	 * hash set that holds it.
	 */
	public void setX(int x) {
		this.x = x;
	}
	
	public int getY() {
		return y;
	}
	
	public void setY(int y) {
		this.y = y;
	}
	
	public int getWidth() {
		return width;
	}
	
	public void setWidth(int width) {
		this.width = width;
	}
	
	public int getHeight() {
		return height;
	}
	
	public void setHeight(int height) {
		this.height = height;
	}
	
	public int getViewRadiusX() {
		return viewRadiusX;
	}
	
	public void setViewRadiusX(int viewRadiusX) {
		this.viewRadiusX = viewRadiusX;
	}
	
	public int getViewRadiusY() {
		return viewRadiusY;
	}
	
	public void setViewRadiusY(int viewRadiusY) {
		this.viewRadiusY = viewRadiusY;
	}
	
	public Object getUserData() {
		return userData;
	}
	
	public void setUserData(Object userData) {
		this.userData = userData;
	}
}
