/*
 * Lets the user pick a date for a custom field through a DatePickerDialog that opens on the
 * device's current date. Each showPicker call builds and shows a new dialog. Confirming a date
 * formats it through the date string resource and binds it as the field's value. The neutral
 * discard button binds the empty value instead.
 */
package com.melvinia.beacon.internal.presentation.common.widget.customfields

import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.util.AttributeSet
import b0.StringResolver
import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.core.util.DeviceTime
import com.melvinia.beacon.internal.domain.model.emptyCustomFieldValue
import com.melvinia.beacon.ui.R
import f0.KoinAware
import java.text.DecimalFormat
import org.koin.core.component.inject

internal class BeaconCustomFieldDateView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BeaconCustomFieldPopupView(context, attrs, defStyleAttr), KoinAware {

    private val stringResolver: StringResolver by inject()
    private val deviceTime: DeviceTime by inject()

    private lateinit var datePickerDialog: DatePickerDialog

    private val onDateSet = DatePickerDialog.OnDateSetListener { _, year, month, day ->
        val stringFormat = DecimalFormat("00")
        // Builds the three format arguments in year, month, day order. The picker's month is
        // zero-based, so 1 is added, and DecimalFormat("00") pads each to at least two digits:
        // month index 2 and day 5 become "03" and "05".
        val stringParams = Array(3) {
            stringFormat.format(listOf(year, month + 1, day).elementAt(it).toLong())
        }
        val dateString =
            String.format(resources.getString(R.string.hs_beacon_custom_field_date), *stringParams)
        bindValue(CustomFieldValue(customField.id, dateString))
    }

    private val onDiscardClick = DialogInterface.OnClickListener { _, _ ->
        bindValue(emptyCustomFieldValue)
    }

    override fun showPicker() {
        val today = deviceTime.now

        // The dialog expects a zero-based month, hence monthValue - 1.
        datePickerDialog = DatePickerDialog(
            context,
            R.style.hs_beacon_Theme_DatePickerDialogTheme,
            onDateSet,
            today.year,
            today.monthValue - 1,
            today.dayOfMonth
        )

        // The neutral button clears the field rather than leaving it unchanged.
        datePickerDialog.setButton(
            DatePickerDialog.BUTTON_NEUTRAL,
            stringResolver.discardLabel(),
            onDiscardClick
        )

        datePickerDialog.show()
    }
}
