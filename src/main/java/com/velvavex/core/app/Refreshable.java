/*
 * Single-method contract for objects that reload or redraw their state on request.
 */
package com.velvavex.core.app;

public interface Refreshable {
  public void refresh();
}
