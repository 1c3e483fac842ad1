/*
 * Binds 23 use cases, loaders, downloaders and the screen router as Koin factories. Their
 * constructor arguments are resolved by type when a definition is requested. Because every
 * definition is a factory, two reducers that take the same use case get separate instances, and
 * this module shares no state between them. UriAttachmentResolver is the only definition that
 * takes the application context directly.
 */
package com.melvinia.beacon.internal.presentation.inject.modules

import com.melvinia.beacon.article.usecase.GetArticleDetails
import com.melvinia.beacon.article.usecase.GetSuggestedArticles
import com.melvinia.beacon.article.usecase.SearchArticles
import com.melvinia.beacon.article.usecase.SubmitArticleFeedback
import com.melvinia.beacon.attachment.download.AttachmentDownloader
import com.melvinia.beacon.attachment.download.AttachmentFileDownloader
import com.melvinia.beacon.attachment.download.UriAttachmentResolver
import com.melvinia.beacon.config.fetch.ConfigLoader
import com.melvinia.beacon.config.fetch.HomeDataUseCase
import com.melvinia.beacon.config.fetch.IdentifyCustomerUseCase
import com.melvinia.beacon.conversation.results.AttachmentUploader
import com.melvinia.beacon.conversation.results.ConversationNotifier
import com.melvinia.beacon.conversation.results.ConversationStateUpdate
import com.melvinia.beacon.conversation.results.GetConversation
import com.melvinia.beacon.conversation.results.GetConversationPreviews
import com.melvinia.beacon.conversation.results.GetConversationThreads
import com.melvinia.beacon.conversation.results.SendReplyUseCase
import com.melvinia.beacon.conversation.results.StartConversationUseCase
import com.melvinia.beacon.internal.conversations.ConversationPreviewLoader
import com.melvinia.beacon.internal.domain.usecase.contactform.ContactFormPrefillUseCase
import com.melvinia.beacon.internal.domain.usecase.contactform.SubmitContactFormUseCase
import com.melvinia.beacon.internal.domain.usecase.conversation.SetEmailAndShowPreviousMessages
import com.melvinia.beacon.internal.presentation.screens.ScreenRouter
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/**
 * The use cases the screens' reducers are built with; a new instance for each request.
 */
val useCasesModule = module {
    // The order of definitions does not matter, because Koin resolves dependencies when an
    // instance is requested, not in declaration order.
    factory { ConfigLoader(get()) }
    factory { IdentifyCustomerUseCase(get(), get()) }
    factory { HomeDataUseCase(get(), get(), get(), get(), get(), get()) }
    factory { GetSuggestedArticles(get(), get(), get()) }
    factory { GetArticleDetails(get(), get()) }
    factory { SearchArticles(get(), get()) }
    factory { SubmitArticleFeedback(get()) }
    factory { GetConversation(get(), get()) }
    factory { GetConversationPreviews(get()) }
    factory { ConversationPreviewLoader(get(), get()) }
    factory { GetConversationThreads(get()) }
    factory { ConversationStateUpdate(get()) }
    // This ConversationNotifier, from the conversation.results package, is a different class from
    // the one pushModule binds. Koin keys bindings by class, so the two do not collide.
    factory { ConversationNotifier(get()) }
    factory { AttachmentUploader(get()) }
    factory { StartConversationUseCase(get(), get(), get(), get(), get()) }
    // Each get() stands for one constructor parameter, so adding a parameter to SendReplyUseCase
    // needs one more get() here, and its type needs a binding.
    factory { SendReplyUseCase(get(), get(), get(), get(), get(), get()) }
    // androidContext() returns the Context that Koin was started with, and it fails if Koin was
    // started without one.
    factory { UriAttachmentResolver(androidContext()) }
    factory { AttachmentDownloader(get(), get(), get(), get()) }
    factory { AttachmentFileDownloader(get(), get()) }
    // As a factory, ScreenRouter is built anew for each requester, so it holds no routing state
    // shared between requesters.
    factory { ScreenRouter(get(), get(), get(), get(), get()) }
    factory { ContactFormPrefillUseCase(get(), get(), get()) }
    factory { SubmitContactFormUseCase(get(), get(), get(), get()) }
    factory { SetEmailAndShowPreviousMessages(get(), get()) }
}
