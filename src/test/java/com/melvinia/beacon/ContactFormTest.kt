/*
 * Drives the contact form in Robolectric the way a user would, from BeaconActivity.open through
 * home and its Ask tab to SendMessageActivity. Each test starts the SDK with StandIn.startSdk and
 * stops its Koin afterwards, so no state carries from one test to the next. The Screens helper
 * supplies each started activity in turn and waits for text to appear. Each outcome is checked
 * twice: on screen, and in what StandIn.helpDesk("conversations") has stored for an email. Custom
 * fields are reached by child index in message_custom_fields: 0 the dropdown, 1 the single-line
 * text, 2 the date. The top-level testFile and attach helpers are shared with ConversationsTest.
 */
package com.melvinia.beacon

import android.app.Activity
import android.app.Application
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import com.google.android.material.tabs.TabLayout
import com.melvinia.beacon.internal.presentation.ui.home.HomeActivity
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageActivity
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.ui.BeaconActivity
import com.melvinia.beacon.ui.R
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The contact form as a user fills and sends it from home's Ask tab, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ContactFormTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Built on the same application as the SDK, so next() returns the activities this test causes
     * to start, in order.
     */
    private val screens = Screens(app)

    @Before fun startAsTheHostAppDoes() = StandIn.startSdk(app)

    @After fun stopKoin() = StandIn.stopSdkKoin()

    /** Home, its Ask tab, then the Message card: the form, loaded. */
    private fun openForm(): SendMessageActivity {
        BeaconActivity.open(app)
        // The first screen handed over is BeaconActivity itself, dropped here; home comes after
        // it.
        screens.next()
        val home = screens.next() as HomeActivity
        screens.waitUntil(home) { "Getting started" in it }
        // Tab index 1 is Ask; HomeScreenTest checks that the tab titles are Answers then Ask.
        home.findViewById<TabLayout>(R.id.homeTabs).getTabAt(1)!!.select()
        screens.waitUntil(home) { "Message" in it }
        home.findViewById<View>(R.id.homeAskChooseEmail).performClick()
        val form = screens.next() as SendMessageActivity
        // The form counts as loaded only once the first custom field is shown, because every
        // helper below finds custom fields by position.
        screens.waitUntil(form) { customField(form, 0)?.isShown == true }
        return form
    }

    /**
     * getChildAt returns null for an index past the last child, which is why openForm's condition
     * uses a safe call.
     */
    private fun customField(form: Activity, index: Int) = form.findViewById<ViewGroup>(R.id.message_custom_fields).getChildAt(index)
    /** The single-line custom field's text, after typing [typed] into it when given. */
    private fun customText(form: Activity, typed: String? = null) =
        (customField(form, 1) as ViewGroup).findViewById<EditText>(R.id.custom_field_text).apply { typed?.let(::setText) }.text.toString()
    private fun field(form: Activity, id: Int) = form.findViewById<EditText>(id)
    private fun sendButton(form: Activity) = form.findViewById<View>(R.id.beacon_message_send)

    /** Picks the dropdown's option at [position] (0 = leave blank). */
    private fun pickTopic(form: Activity, position: Int) {
        // Clicking the dropdown field opens a popup whose ListView rows are the options, read back
        // from Robolectric's latest popup window.
        customField(form, 0).performClick()
        (shadowOf(app).latestPopupWindow.contentView as ListView).performItemClick(null, position, 0)
        // The condition always holds; the wait only lets the form handle the pick before the
        // caller checks the send button.
        screens.waitUntil(form) { true }
    }

    private fun pickDate(form: Activity) {
        // On the DatePickerDialog the month passed to updateDate is zero-based, so 10 reaches the
        // request as the eleventh month.
        customField(form, 2).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2026, 10, 5) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        screens.waitUntil(form) { true }
    }

    private fun fill(form: Activity, vararg values: Pair<Int, String>) {
        values.forEach { (id, text) -> field(form, id).setText(text) }
        screens.waitUntil(form) { true }
    }

    /**
     * Only the stored conversations whose email matches are kept, so each test sees just its own
     * records.
     */
    private fun conversationsOf(email: String) = StandIn.helpDesk("conversations").filter { it["email"] == email }

    @Test fun anIdentifiedUserSendsWithoutANameFieldAndTheSentViewShowsAfterAnErrorAndTryAgain() {
        // With an identified user the form hides both the name and the email field, which the next
        // assertion checks.
        Beacon.identify("ivy@example.com", "Ivy Stone")
        val form = openForm()
        assertFalse(field(form, R.id.message_name).isShown || field(form, R.id.message_email).isShown)
        fill(form, R.id.message_subject to "Invoice", R.id.message_message to "Where is my invoice?")
        pickTopic(form, 1)
        assertTrue(sendButton(form).isEnabled)

        // Rebuilding with an unknown beacon id makes the send fail, showing the error view with
        // "Try again" and storing nothing.
        Beacon.Builder().withBeaconId("no-such-beacon").build()
        sendButton(form).performClick()
        screens.waitUntil(form) { "Try again" in it }
        assertTrue(conversationsOf("ivy@example.com").isEmpty())
        // The valid id is restored before the retry, so the error button's second attempt
        // succeeds.
        Beacon.Builder().withBeaconId(StandIn.BEACON_ID).build()
        form.findViewById<View>(R.id.beaconErrorActionButton).performClick()
        screens.waitUntil(form) { "We're on it!" in it }
        assertTrue(form.findViewById<View>(R.id.messageSentView).isShown)

        val request = conversationsOf("ivy@example.com").single()["request"] as Map<*, *>
        // The name is taken from identify even though no name field was shown.
        assertEquals(listOf("Ivy Stone", "Invoice", "Where is my invoice?"), listOf(request["name"], request["subject"], request["text"]))
        // Dropdown position 1 is sent as value "1" under field id 11; numbers read back from the
        // stored JSON are Doubles, hence 11.0.
        assertEquals(listOf(mapOf("id" to 11.0, "value" to "1")), request["fields"])
    }

    @Test fun anIncompleteFormCannotBeSentAndShowsWhatIsMissing() {
        val form = openForm()
        assertFalse(sendButton(form).isEnabled)
        fill(form, R.id.message_name to "Val", R.id.message_email to "val@", R.id.message_message to "Hello")
        pickTopic(form, 2)
        // "val@" fails the email check as soon as it is typed, and the error stays set on the
        // field's input layout.
        assertEquals("Please use a valid email address", form.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.message_email_input_layout).error)
        assertFalse(sendButton(form).isEnabled)
        fill(form, R.id.message_email to "val@example.com")
        // A valid email alone is not enough: the subject is still empty.
        assertFalse(sendButton(form).isEnabled)
        fill(form, R.id.message_subject to "Hi")
        assertTrue(sendButton(form).isEnabled)
        // Position 0 blanks the dropdown, which the form treats as a missing required field.
        pickTopic(form, 0)
        assertFalse(sendButton(form).isEnabled)
        // performClick calls the listener even on a disabled view, so this reaches the form's own
        // required-field message.
        sendButton(form).performClick()
        screens.waitUntil(form) { "Please fill in the required fields" in it }
        assertTrue(conversationsOf("val@example.com").isEmpty())
    }

    @Test fun aPrefilledFormFillsTheFieldsUntilItIsReset() {
        // Custom field id 12 is the single-line text field, matching the ids checked in the
        // attachment test.
        Beacon.addPreFilledForm(PreFilledForm("Pat", "Refund", "Please refund order 7", mutableMapOf(12 to "A-7"), emptyList(), "pat@example.com"))
        val form = openForm()
        assertEquals(listOf("Pat", "pat@example.com", "Refund", "Please refund order 7"),
            listOf(R.id.message_name, R.id.message_email, R.id.message_subject, R.id.message_message).map { field(form, it).text.toString() })
        assertEquals("A-7", customText(form))

        Beacon.prefilledFormReset()
        val empty = openForm()
        assertEquals(listOf("", "", ""), listOf(R.id.message_name, R.id.message_subject, R.id.message_message).map { field(empty, it).text.toString() })
        assertEquals("", customText(empty))
    }

    @Test fun aVisitorAttachesUpToThreeFilesAndSendsThemWithEveryField() {
        val form = openForm()
        fill(form, R.id.message_name to "Ann Lee", R.id.message_email to "ann.lee@example.com",
            R.id.message_subject to "Broken export", R.id.message_message to "The export fails")
        pickTopic(form, 2)
        customText(form, "A-100")
        pickDate(form)

        // Each attach waits for its file name or its rejection message: the exe type is refused,
        // and 10_000_001 bytes is one byte over the limit named in the message.
        attach(screens, form, testFile(app, "log.txt", 20), "log.txt")
        attach(screens, form, testFile(app, "setup.exe", 20), "Files of type exe are not allowed")
        attach(screens, form, testFile(app, "huge.pdf", 10_000_001), "Attachments may be no larger than 10MB")
        attach(screens, form, testFile(app, "report.pdf", 30), "report.pdf")
        attach(screens, form, testFile(app, "screen.png", 40), "screen.png")
        val attachButton = form.findViewById<View>(R.id.beacon_message_attachment)
        // After three accepted files the attach button turns disabled, yet a click still shows the
        // limit message.
        assertFalse(attachButton.isEnabled)
        attachButton.performClick()
        screens.waitUntil(form) { "You can attach up to 3 files" in it }

        sendButton(form).performClick()
        screens.waitUntil(form) { "We're on it!" in it }
        val stored = conversationsOf("ann.lee@example.com").single()
        val request = stored["request"] as Map<*, *>
        assertEquals(listOf("Ann Lee", "Broken export", "The export fails"), listOf(request["name"], request["subject"], request["text"]))
        // Fields come back in id order: 11 holds dropdown position 2, 12 the typed text, 13 the
        // picked date.
        assertEquals(listOf("11" to "2", "12" to "A-100", "13" to "2026-11-05"),
            (request["fields"] as List<*>).map { it as Map<*, *>; (it["id"] as Double).toInt().toString() to it["value"] })
        val thread = (stored["threads"] as List<*>).single() as Map<*, *>
        assertEquals(listOf("log.txt", "report.pdf", "screen.png"), (thread["attachments"] as List<*>).map { (it as Map<*, *>)["filename"] })
    }

    @Test fun aDraftComesBackUntilTheContactFormIsReset() {
        val form = openForm()
        fill(form, R.id.message_message to "Half written")
        customText(form, "A-9")
        // Pausing the form is the step the draft must survive; the next openForm expects the typed
        // text and custom field back.
        screens.last!!.pause()
        val draft = openForm()
        assertEquals("Half written", field(draft, R.id.message_message).text.toString())
        assertEquals("A-9", customText(draft))
        screens.last!!.pause()

        // After contactFormReset the same path opens a form with the message and custom field
        // empty.
        Beacon.contactFormReset()
        val reset = openForm()
        assertEquals("", field(reset, R.id.message_message).text.toString())
        assertEquals("", customText(reset))
    }
}


/** A file of [size] bytes in the app's cache, as a user's picker would hand it over. */
internal fun testFile(app: Application, name: String, size: Long) =
    File(app.cacheDir, name).apply { RandomAccessFile(this, "rw").use { it.setLength(size) } }

/** Lets any earlier snackbar time out, taps the attach button, picks [file] in the system picker, and waits until [shown] is on screen. */
internal fun attach(screens: Screens, screen: Activity, file: File, shown: String) {
    // Advancing the main looper's clock by five seconds lets a snackbar from a previous attach
    // expire before this one is judged.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    screen.findViewById<View>(R.id.beacon_message_attachment).performClick()
    screens.waitUntil(screen) { true }
    // Popping the started intent both confirms the picker was launched and clears it for the next
    // attach.
    val picker = shadowOf(screen).nextStartedActivityForResult
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
    // Hands the file's URI back as the picker's RESULT_OK data, the way a user's choice would
    // arrive.
    shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    screens.waitUntil(screen) { shown in it }
}
