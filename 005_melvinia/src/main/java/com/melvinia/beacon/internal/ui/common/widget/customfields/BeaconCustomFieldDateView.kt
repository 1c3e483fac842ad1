/*
 * Date custom field: when its picker is requested, it opens a date dialog preset to today and
 * writes the chosen day back through bindValue as a formatted string. The dialog's neutral button
 * binds the empty value instead, which clears the field.
 */
package com.melvinia.beacon.internal.presentation.common.widget.customfields

import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.util.AttributeSet
import com.melvinia.beacon.di.koin.KoinComponentHolder
import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.presentation.common.BeaconStrings
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.domain.model.emptyCustomFieldValue
import com.melvinia.beacon.ui.R
import org.koin.core.inject
import org.threeten.bp.LocalDateTime
import java.text.DecimalFormat

internal class BeaconCustomFieldDateView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    dataValueChangedListener: (CustomField, CustomFieldValue) -> Unit = { _, _ -> }
) : BeaconCustomFieldPopupView(
    context, attrs, defStyleAttr, dataValueChangedListener
), KoinComponentHolder {

    // A new dialog is built on every showPicker call, so this holds only the most recent one.
    private lateinit var datePickerDialog: DatePickerDialog

    private val stringResolver: BeaconStrings by inject()

    override fun showPicker() {
        val currentDate = LocalDateTime.now()
        // The dialog counts months from zero, so monthValue (1–12) is shifted down by one.
        datePickerDialog = DatePickerDialog(
            context, R.style.hs_beacon_Theme_DatePickerDialogTheme,
            { _, year, month, dayOfMonth ->
                val decimalFormat = DecimalFormat("00")
                // The picked month is also zero-based, hence month + 1. The "00" pattern pads to
                // at least two digits: month index 2 becomes "03" and day 5 becomes "05", while a
                // four-digit year stays as it is.
                val date = String.format(
                    resources.getString(R.string.hs_beacon_custom_field_date),
                    decimalFormat.format(year),
                    decimalFormat.format(month + 1),
                    decimalFormat.format(dayOfMonth)
                )
                bindValue(CustomFieldValue(customField.id, date))
            }, currentDate.year, currentDate.monthValue - 1, currentDate.dayOfMonth
        )
        // The neutral button clears the selected date
        datePickerDialog.setButton(
            DialogInterface.BUTTON_NEUTRAL,
            stringResolver.clearDateText()
        ) { _, _ ->
            bindValue(emptyCustomFieldValue)
        }
        datePickerDialog.show()
    }
}
