package com.facebook.ads;

import android.content.Context;
import android.view.View;

/** Stand-in AdChoices badge (see a_2): an empty view. */
public class b extends View {
    public b(Context context, j ad, boolean expandable) {
        super(context);
    }
}
