/*
 * Defines the two stacking directions, bottom and top, with top as the default.
 */
package com.melvinia.beacon.internal.ui.common.widget.stack;

public enum StackFrom {
  Bottom,
  Top;

  public static final StackFrom DEFAULT = Top;
}
