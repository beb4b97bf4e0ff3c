package com.obvifen.x3dgame.lib;

import android.content.Context;

/**
 * Looks up resources by the names the helpers write, e.g. "permission.CAMERA.title".
 */
public class X3DResUtil {

	/**
	 * Returns 0 when the package holds no string of that name.
	 */
	public static int getStringId(Context context, String name) {
		return context.getResources().getIdentifier(name, "string", context.getPackageName());
	}
}
