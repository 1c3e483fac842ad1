/*
 * The two home screen tabs, ANSWER and ASK.
 */
package com.melvinia.beacon.internal.presentation.ui.home;

public enum HomeTab {
    ANSWER,
    ASK
}
