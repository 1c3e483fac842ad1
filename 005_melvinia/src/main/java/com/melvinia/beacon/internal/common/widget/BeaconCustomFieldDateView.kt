/*
 * Shows a tappable date entry for a custom field. bind records the field, sets its hint label and
 * makes every tap open a date picker set to today. Picking a date writes the formatted text into
 * the field view and passes a value keyed by the field's id to storeField. The neutral button
 * blanks the text and passes an empty value instead.
 */
package com.melvinia.beacon.internal.common.widget

import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet
import android.widget.LinearLayout
import com.melvinia.beacon.internal.model.BeaconCustomField
import com.melvinia.beacon.internal.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.model.emptyCustomFieldValue
import com.melvinia.beacon.ui.R
import org.threeten.bp.LocalDateTime
import java.text.DecimalFormat

internal class BeaconCustomFieldDateView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val hint: AppCompatTextView by lazy {
        findViewById<AppCompatTextView>(R.id.custom_field_hint)
    }
    private val field: AppCompatTextView by lazy {
        findViewById<AppCompatTextView>(R.id.custom_field_text)
    }
    /**
     * Assigned in bind before the click listener is set, so the picker callbacks can always read
     * its id.
     */
    lateinit var customField: BeaconCustomField
    lateinit var datePickerDialog: DatePickerDialog

    fun bind(field: BeaconCustomField, storeField: ((field: BeaconCustomFieldValue) -> Unit)) {
        this.customField = field
        bindName(field)
        setOnClickListener { showDatePicker(storeField) }
    }

    private fun bindName(field: BeaconCustomField) {
        // Required fields show the name inserted into the custom_fields_required string resource,
        // while optional fields show the bare name.
        if (field.required) {
            hint.text = String.format(
                    resources.getString(R.string.custom_fields_required),
                    field.name
            )
        } else {
            hint.text = field.name
        }
    }

    private fun showDatePicker(storeField: ((field: BeaconCustomFieldValue) -> Unit)) {
        // DatePickerDialog counts months from 0, so the month is lowered by 1 here and raised by 1
        // again in the listener.
        val localDate = LocalDateTime.now()
        datePickerDialog = DatePickerDialog(context,
                R.style.BeaconTheme_DatePickerDialogTheme,
                DatePickerDialog.OnDateSetListener { _, year, monYearOfYear, dayOfMonth ->
                    val df = DecimalFormat("00")
                    // Each part is padded to at least two digits, so year 2024, month index 2 and
                    // day 5 become "2024", "03" and "05", passed to custom_field_date in year,
                    // month, day order.
                    val date = String.format(
                            resources.getString(R.string.custom_field_date),
                            df.format(year.toLong()),
                            df.format((monYearOfYear + 1).toLong()),
                            df.format(dayOfMonth.toLong()))
                    field.text = date
                    storeField(BeaconCustomFieldValue(customField.id, date))
                },
                localDate.year,
                localDate.monthValue - 1,
                localDate.dayOfMonth)
        // The neutral button clears the chosen date
        datePickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                resources.getString(R.string.hs_beacon_discard)) { _, _ ->
            field.text = ""
            storeField(emptyCustomFieldValue())
        }
        datePickerDialog.show()

    }
}
