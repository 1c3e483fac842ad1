/*
 * Sealed ViewAction set whose only action, Login, carries an email string.
 */
package com.melvinia.beacon.internal.core.event

import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction

internal sealed class AuthAction : ViewAction {

    data class Login(val email: String) : AuthAction()
}
