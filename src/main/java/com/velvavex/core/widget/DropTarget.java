/*
 * ImageView with no added behavior; its three constructors forward unchanged, so it can be created
 * in code or inflated from XML.
 */
package com.velvavex.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class DropTarget extends ImageView {
	public DropTarget(Context context) {
		super(context);
	}

	public DropTarget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DropTarget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
