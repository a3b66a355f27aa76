/*
 * Finds a view by its id resource name, looking the name up in the view's own context package
 * first and then in the application context's package.
 */
package com.velvavex.core.app;

import android.content.Context;
import android.view.View;

/**
 * 查找view工具类
 *
 */
public class ViewIdUtil {
	public static int getIdByName(Context ctx, String name) {
		return ctx.getResources().getIdentifier(name, "id", ctx.getPackageName());
	}

	public static View findViewByName(View v, String name) {
		Context ctx = v.getContext();
		int id = getIdByName(ctx, name);

		// getIdentifier returns 0 when the name is not found, hence the check for a positive id.
		if (id > 0) {
			View iv = v.findViewById(id);
			if (iv != null)
				return iv;
		}

		// This is the fallback when the first lookup failed or found no view; it can still return
		// null.
		return v.findViewById(getIdByName(ctx.getApplicationContext(), name));
	}
}
