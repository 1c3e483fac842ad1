package com.melvinia.beacon.internal.ui.common.widget.customfields

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.di.koin.component.BeaconKoinComponent
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.ui.common.BeaconStringResolver
import com.melvinia.beacon.internal.ui.extensions.afterTextChanged
import com.melvinia.beacon.internal.ui.extensions.toSpannableStringBuilder
import com.melvinia.beacon.internal.ui.model.BeaconCustomField
import com.melvinia.beacon.internal.ui.model.BeaconCustomFieldType
import com.melvinia.beacon.internal.ui.model.emptyCustomFieldValue
import com.melvinia.beacon.ui.R
import org.koin.core.inject

class BeaconCustomFieldSingleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    private val dataValueChangedListener: (field: BeaconCustomField, dataValue: BeaconCustomFieldValue) -> Unit
) : FrameLayout(context, attrs, defStyleAttr), BeaconCustomFieldView, BeaconKoinComponent {

    private val stringResolver: BeaconStringResolver by inject()

    private val inputLayout: TextInputLayout by lazy { findViewById<TextInputLayout>(R.id.custom_field_input_layout) }
    private val editText: EditText by lazy { findViewById<EditText>(R.id.custom_field_text) }

    /**
     * bind() must run before getFieldAndValuePair or any text change, or this throws when read.
     */
    private lateinit var customField: BeaconCustomField
    private var customFieldValue: BeaconCustomFieldValue = emptyCustomFieldValue()

    init {
        View.inflate(context, R.layout.hs_beacon_view_custom_field_single_line, this)
    }

    override fun bind(field: BeaconCustomField) {
        customField = field
        bindName(customField)
        // Types not listed here keep the input settings from the inflated layout.
        when (field.type) {
            BeaconCustomFieldType.TEXT -> editText.inputType = InputType.TYPE_CLASS_TEXT
            BeaconCustomFieldType.NUMBER -> editText.inputType = InputType.TYPE_CLASS_NUMBER
            BeaconCustomFieldType.LINE -> with(editText) {
                inputType =
                    InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                setLines(resources.getInteger(R.integer.hs_beacon_message_number_of_lines))
                // Assigning the array replaces any filters already set, leaving only the length
                // cap from resources.
                filters =
                    (arrayOf<InputFilter>(
                        InputFilter.LengthFilter(
                            resources.getInteger(
                                R.integer.hs_beacon_message_multi_line_length
                            )
                        )
                    ))
                // Multi-line text starts at the top-left instead of centring vertically in the
                // taller box.
                gravity = Gravity.TOP or Gravity.LEFT
            }
            else -> {
                //no-op
            }
        }

        editText.afterTextChanged { input ->
            customFieldValue = BeaconCustomFieldValue(customField.id, input.toString())

            // The error is cleared only once there is text. Emptying the field does not bring the
            // error back.
            if (editText.length() > 0) {
                resetError()
            }

            dataValueChangedListener(customField, customFieldValue)
        }
    }

    override fun bindValue(customFieldValue: BeaconCustomFieldValue) {
        this.customFieldValue = customFieldValue

        editText.setText(customFieldValue.value.toSpannableStringBuilder())
        // Unlike the popup view, this does not call dataValueChangedListener itself.
        if (editText.length() > 0) resetError()
    }

    override fun bindError(errorMessage: String) {
        inputLayout.error = errorMessage
    }

    override fun getFieldAndValuePair(): Pair<BeaconCustomField, BeaconCustomFieldValue> {
        return customField to customFieldValue
    }

    private fun resetError() {
        inputLayout.error = null
    }

    private fun bindName(field: BeaconCustomField) {
        if (field.required)
            inputLayout.hint = stringResolver.requiredLabel(field.name)
        else
            inputLayout.hint = field.name
    }
}
