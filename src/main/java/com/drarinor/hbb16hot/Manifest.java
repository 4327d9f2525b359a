/*
 * Holds this package's C2D_MESSAGE permission name as a string constant.
 */
package com.drarinor.hbb16hot;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.drarinor.hbb16hot.permission.C2D_MESSAGE";
	}
}
