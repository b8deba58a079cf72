/*
 * Holds the name of the maps-receive permission as a string constant.
 */
package com.ralreno.londonbikeinfo;

public final class Manifest {
	public static final class permission {
		public static final java.lang.String MAPS_RECEIVE = "com.ralreno.unbike_info.permission.MAPS_RECEIVE";
	}
}
