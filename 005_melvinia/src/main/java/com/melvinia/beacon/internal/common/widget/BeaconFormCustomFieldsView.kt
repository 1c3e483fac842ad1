/*
 * Builds one input view per custom field of a send-message form and keeps each field's latest
 * value in a map keyed by the field. render seeds every field with an empty value, then inflates a
 * view chosen by the field's type and adds it to this LinearLayout. Each view's change callback
 * overwrites that field's entry, and values() returns the same live map, so callers see whatever
 * was entered when they read it.
 */
package com.melvinia.beacon.internal.common.widget

import android.content.Context
import android.support.v7.widget.AppCompatEditText
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.LinearLayout
import com.melvinia.beacon.internal.extensions.afterTextChanged
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.extensions.show
import com.melvinia.beacon.internal.model.BeaconCustomField
import com.melvinia.beacon.internal.model.BeaconCustomFieldType
import com.melvinia.beacon.internal.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.model.emptyCustomFieldValue
import com.melvinia.beacon.internal.store.SendMessageViewState
import com.melvinia.beacon.ui.R

class BeaconFormCustomFieldsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Built on first use from this view's context and reused for every field view.
     */
    val inflater: LayoutInflater by lazy { LayoutInflater.from(context) }

    var customFieldValues: MutableMap<BeaconCustomField, BeaconCustomFieldValue> =
        mutableMapOf()

    fun values() = customFieldValues

    /**
     * Each field gets an empty value before its view exists, so untouched fields, and types with
     * no view, still appear in the map.
     */
    fun render(state: SendMessageViewState.Form) {
        if (state.formOptions.customFieldsEnabled) {
            state.customFields.forEach {
                customFieldValues[it] = emptyCustomFieldValue()
                inflateField(it)
            }
            show()
        } else {
            hide()
        }
    }

    /**
     * Multiline and number fields share the EditText path, which picks their layout; other types
     * add no view.
     */
    private fun inflateField(field: BeaconCustomField) {
        when (field.type) {
            BeaconCustomFieldType.singleline -> inflateSingleLine(field)
            BeaconCustomFieldType.date -> inflateDate(field)
            BeaconCustomFieldType.dropdown -> inflateDropdown(field)
            BeaconCustomFieldType.multiline -> inflateSingleLine(field)
            BeaconCustomFieldType.number -> inflateSingleLine(field)
            else -> Unit
        }
    }

    private fun inflateSingleLine(field: BeaconCustomField) {
        val layout = when (field.type) {
            BeaconCustomFieldType.singleline -> R.layout.view_custom_field_single_line
            BeaconCustomFieldType.number -> R.layout.view_custom_field_number
            BeaconCustomFieldType.multiline -> R.layout.view_custom_field_multiline
            else -> R.layout.view_custom_field_single_line
        }

        // With no parent, inflate returns the layout's root, which must be an AppCompatEditText or
        // the cast throws.
        val inflatedLayout: AppCompatEditText = inflater.inflate(layout, null, false) as AppCompatEditText
        bindName(inflatedLayout, field)

        // Each text change replaces the entry with a new value holding the field id and the full
        // current text.
        inflatedLayout.afterTextChanged {
            customFieldValues[field] = BeaconCustomFieldValue(id = field.id, value = it.toString())
        }
        addView(inflatedLayout)
    }

    /**
     * A required field's name fills the placeholder of the required-field format string; other
     * fields show the bare name as hint.
     */
    private fun bindName(editText: EditText, field: BeaconCustomField) {
        if (field.required) {
            val requiredString = resources.getString(R.string.custom_fields_required)
            editText.hint = String.format(requiredString, field.name)
        } else {
            editText.hint = field.name
        }
    }

    private fun inflateDate(field: BeaconCustomField) {
        val inflatedLayout: BeaconCustomFieldDateView = inflater.inflate(
            R.layout.view_custom_field_date, null, false
        ) as BeaconCustomFieldDateView
        // This view hands back a finished value, which is stored as-is under the field.
        inflatedLayout.bind(field) {
            customFieldValues[field] = it
        }
        addView(inflatedLayout)
    }

    private fun inflateDropdown(field: BeaconCustomField) {
        val inflatedLayout: BeaconCustomFieldDropdownView = inflater.inflate(
            R.layout.view_custom_field_dropdown, null, false
        ) as BeaconCustomFieldDropdownView
        inflatedLayout.bind(field) {
            customFieldValues[field] = it
        }
        addView(inflatedLayout)
    }
}
