package com.melvinia.beacon.internal.presentation.inject.modules

import com.melvinia.beacon.internal.presentation.common.AvatarColors
import com.melvinia.beacon.internal.presentation.mvi.base.ReducerViewModel
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderReducer
import com.melvinia.beacon.internal.presentation.ui.chat.rating.ChatRatingReducer
import org.koin.core.qualifier.named
import org.koin.dsl.module

const val CV_CHAT_RATING = "CV_CHAT_RATING"
const val CV_CHAT_HEADER = "CV_CHAT_HEADER"

/**
 * What the custom views take from Koin: the view models of the views that drive themselves (the
 * chat rating and the chat header), and the avatar colours. The view models are factories: each
 * view gets its own view model and reducer, and keeps its state across a recreation through the
 * saved instance state.
 */
val customViewModule = module {
    single { AvatarColors(get()) }
    factory(named(CV_CHAT_RATING)) {
        ReducerViewModel(CV_CHAT_RATING, ChatRatingReducer(get()))
    }
    factory(named(CV_CHAT_HEADER)) {
        ReducerViewModel(CV_CHAT_HEADER, ChatHeaderReducer(get()))
    }
}
