/*
 * Holds static attribute arrays; the position of each attribute in an array is the index a view
 * uses to read it.
 */
package com.velvavex.host;

/**
 * Attribute sets that the custom views read by index.
 */
public final class AppResources {
  public static final class Styleable {
    /** horizontalSpacing (0), verticalSpacing (1), numColumns (2). */
    public static final int[] MultiColumnListView = {
        android.R.attr.horizontalSpacing, android.R.attr.verticalSpacing, android.R.attr.numColumns
    };
  }
}
