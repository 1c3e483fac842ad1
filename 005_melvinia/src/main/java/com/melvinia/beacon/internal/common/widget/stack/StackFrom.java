package com.melvinia.beacon.internal.common.widget.stack;

/**
 * Defines where the stack starts rendering
 * from.
 */
public enum StackFrom {
    /**
     * Stack from bottom, so views will be bottom pinned.
     */
    Bottom,

    /**
     * Stack from top.
     */
    Top;

    /**
     * Top is the default; it is set once both constants exist.
     */
    public static final StackFrom DEFAULT;

    static {
        DEFAULT = Top;
    }
}
