/*
 * A Throwable with no state; since it is not an Exception, catch (Exception) does not catch it.
 */
package com.melvinia.beacon.internal.presentation.ui.home;

public final class HomeUnavailableException extends Throwable {
}
