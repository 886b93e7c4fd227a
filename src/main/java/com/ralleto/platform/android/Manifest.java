/*
 * Exposes the package's C2D_MESSAGE permission name as a constant.
 */
package com.ralleto.platform.android;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.ralleto.platform.android.permission.C2D_MESSAGE";
	}
}
