package com.melvinia.beacon.internal.presentation.common.widget.stack

/**
 * Implemented by view holders of a card stack; CardStackItemAnimator slides a card in only when
 * its holder answers true.
 */
internal interface CardStackViewAnimatorHelper {
    fun shouldAnimate(): Boolean
}
