/*
 * Shows a custom field as a typed text input whose keyboard and layout follow the field's type,
 * and reports each edit to the listener given at construction. bind sets the hint, configures the
 * input for singleline, number or multiline fields and installs a text-change callback that
 * rebuilds the stored value from the current text. bindValue fills in a stored value, and
 * getFieldAndValuePair returns the latest field and value, so bind has to run before it to set the
 * lateinit field.
 */
package com.melvinia.beacon.internal.presentation.common.widget.customfields

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.di.koin.KoinComponentHolder
import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.presentation.common.BeaconStrings
import com.melvinia.beacon.internal.presentation.extensions.views.afterTextChanged
import com.melvinia.beacon.internal.presentation.extensions.toSpannableStringBuilder
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.domain.model.BeaconCustomFieldType
import com.melvinia.beacon.internal.domain.model.emptyCustomFieldValue
import com.melvinia.beacon.ui.R
import org.koin.core.inject

class BeaconCustomFieldSingleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    private val dataValueChangedListener: (field: CustomField, dataValue: CustomFieldValue) -> Unit
) : FrameLayout(context, attrs, defStyleAttr), BeaconCustomFieldView, KoinComponentHolder {

    private val stringResolver: BeaconStrings by inject()

    private val inputLayout: TextInputLayout by lazy { findViewById<TextInputLayout>(R.id.custom_field_input_layout) }
    private val editText: EditText by lazy { findViewById<EditText>(R.id.custom_field_text) }

    private lateinit var customField: CustomField
    private var customFieldValue: CustomFieldValue = emptyCustomFieldValue

    init {
        View.inflate(context, R.layout.hs_beacon_view_custom_field_single_line, this)
    }

    override fun bind(field: CustomField) {
        customField = field
        bindName(customField)
        when (field.type) {
            BeaconCustomFieldType.singleline -> editText.inputType = InputType.TYPE_CLASS_TEXT
            BeaconCustomFieldType.number -> editText.inputType = InputType.TYPE_CLASS_NUMBER
            // Multiline fields combine the text class with the long-message variation and the
            // multi-line and sentence-capitalisation flags, then take their visible line count and
            // maximum character count from integer resources.
            BeaconCustomFieldType.multiline -> with(editText) {
                inputType =
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                setLines(resources.getInteger(R.integer.hs_beacon_message_number_of_lines))
                filters =
                    (arrayOf<InputFilter>(
                        InputFilter.LengthFilter(
                            resources.getInteger(
                                R.integer.hs_beacon_message_multi_line_length
                            )
                        )
                    ))
                // Top-left gravity makes typing start at the top of the taller box rather than at
                // its vertical centre.
                gravity = Gravity.TOP or Gravity.LEFT
            }
            else -> {
                //no-op
            }
        }

        // Each change replaces the value with one keyed by the field's id and holding the current
        // text.
        editText.afterTextChanged { input ->
            customFieldValue = CustomFieldValue(customField.id, input.toString())

            // Errors clear as soon as any text is present; deleting back to empty does not bring
            // the error back.
            if (editText.length() > 0) {
                resetError()
            }

            dataValueChangedListener(customField, customFieldValue)
        }
    }

    override fun bindValue(customFieldValue: CustomFieldValue) {
        this.customFieldValue = customFieldValue

        editText.setText(customFieldValue.value.toSpannableStringBuilder())
        // Restoring a non-empty value also clears an earlier validation error.
        if (editText.length() > 0) resetError()
    }

    override fun bindError(errorMessage: String) {
        inputLayout.error = errorMessage
    }

    override fun getFieldAndValuePair(): Pair<CustomField, CustomFieldValue> {
        return customField to customFieldValue
    }

    private fun resetError() {
        inputLayout.error = null
    }

    private fun bindName(field: CustomField) {
        if (field.required)
            inputLayout.hint = stringResolver.requiredLabel(field.name)
        else
            inputLayout.hint = field.name
    }
}
