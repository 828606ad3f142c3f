package com.ralnevan.ww.android.util;

import android.content.Context;

/**
 * Looks up the app's resource ids by type and name; 0 when the name is missing or there is no
 * context yet.
 */
public class RalnevanResources {

	public static int string(Context context, String name) {
		return lookup(context, name, "string");
	}

	public static int drawable(Context context, String name) {
		return lookup(context, name, "drawable");
	}

	public static int id(Context context, String name) {
		return lookup(context, name, "id");
	}

	public static int layout(Context context, String name) {
		return lookup(context, name, "layout");
	}

	public static int menu(Context context, String name) {
		return lookup(context, name, "menu");
	}

	public static int style(Context context, String name) {
		return lookup(context, name, "style");
	}

	public static int bool(Context context, String name) {
		return lookup(context, name, "bool");
	}

	private static int lookup(Context context, String name, String type) {
		if (context == null) {
			return 0;
		}
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
