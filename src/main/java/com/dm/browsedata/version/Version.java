/*
 * Supplies a fixed version string through the static getVersion method.
 */
package com.dm.browsedata.version;

public class Version {
	private static String version = "V5.0.6.12.021";
	public static String getVersion(){
		return version;
	}

}
