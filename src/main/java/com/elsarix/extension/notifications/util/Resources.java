/*
 * Finds an app's generated resource id by loading packageName + ".R$" + type through reflection
 * and reading its static int field of that name; a missing class or field gives -1.
 */
package com.elsarix.extension.notifications.util;

public class Resources {

	/**
	 * The id of a resource in the app's R class, e.g. ("com.example.app", "drawable", "icon"),
	 * or -1 when there is none.
	 */
	public static int getResourseIdByName(String packageName, String type, String name) {
		try {
			return Class.forName(packageName + ".R$" + type).getField(name).getInt(null);
		}
		catch (Exception e) {
			return -1;
		}
	}
}
