/*
 * Integer codes for an entity's type: normal is 0, temporary 1.
 */
package org.zalvilor.db.entifytype;

public class EntityType {

	public static final int NORMAL = 0;
	public static final int TEMPORARY = 1;
	
}
