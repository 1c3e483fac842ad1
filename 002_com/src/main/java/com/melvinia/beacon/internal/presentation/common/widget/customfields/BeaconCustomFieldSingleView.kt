/*
 * Shows a single custom form field as a styled text input and reports its text as a
 * CustomFieldValue. bind must run first: it stores the field, sets the hint, picks the input mode
 * from the field type and installs a text-change listener. That listener and bindValue both update
 * the current value, which getFieldAndValuePair returns. The error state is set by showError, and
 * either path clears it once the text is non-empty.
 */
package com.melvinia.beacon.internal.presentation.common.widget.customfields

import android.content.Context
import android.text.InputFilter
import android.text.InputType.TYPE_CLASS_NUMBER
import android.text.InputType.TYPE_CLASS_TEXT
import android.text.InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
import android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
import android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
import android.text.InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import theme.BeaconColors
import theme.StringResolver
import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.domain.model.CustomFieldType
import com.melvinia.beacon.internal.domain.model.emptyCustomFieldValue
import com.melvinia.beacon.internal.presentation.extensions.isNotNullOrEmpty
import com.melvinia.beacon.internal.presentation.extensions.toSpannableStringBuilder
import com.melvinia.beacon.ui.R
import com.melvinia.common.extensions.layoutInflater
import extensions.applyStyle
import extensions.onTextChanged
import extensions.setError
import injection.KoinAware
import kotlin.jvm.JvmOverloads
import org.koin.core.component.inject
import databinding.CustomFieldSingleBinding

internal class BeaconCustomFieldSingleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), BeaconCustomFieldView, KoinAware {

    private val colors: BeaconColors by inject()
    private val stringResolver: StringResolver by inject()
    /**
     * Inflating with this as the parent attaches the layout to this view.
     */
    private val binding = CustomFieldSingleBinding.inflate(layoutInflater, this)
    private lateinit var customField: CustomField
    /**
     * Until the text changes or bindValue runs, getFieldAndValuePair returns this empty value
     * paired with the field.
     */
    private var customFieldValue = emptyCustomFieldValue
    override var dataValueChangedListener: ((CustomField, CustomFieldValue) -> Unit)? = null

    private fun resetError() {
        binding.customFieldInputLayout.setError(false, colors)
    }

    private fun bindName(field: CustomField) {
        // A required field's hint goes through stringResolver.resolve, while an optional field
        // shows its name unchanged.
        binding.customFieldInputLayout.hint =
            if (field.required) stringResolver.resolve(field.name) else field.name
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        binding.customFieldInputLayout.applyStyle(colors)
    }

    /**
     * Sets the lateinit customField, so this must run before bindValue's listener or
     * getFieldAndValuePair can use it.
     */
    override fun bind(field: CustomField) {
        customField = field
        bindName(customField)

        // The when covers every CustomFieldType. Date and dropdown fields throw
        // IllegalStateException, because they have their own views.
        when (field.type) {
            CustomFieldType.singleline -> binding.customFieldText.inputType = TYPE_CLASS_TEXT
            CustomFieldType.number -> binding.customFieldText.inputType = TYPE_CLASS_NUMBER
            CustomFieldType.multiline -> with(binding.customFieldText) {
                inputType =
                    TYPE_CLASS_TEXT or TYPE_TEXT_FLAG_MULTI_LINE or TYPE_TEXT_FLAG_CAP_SENTENCES or TYPE_TEXT_FLAG_AUTO_CORRECT or
                        TYPE_TEXT_VARIATION_LONG_MESSAGE
                // The line count and maximum length for multiline fields come from integer
                // resources, not from the field.
                lines = resources.getInteger(R.integer.hs_beacon_message_number_of_lines)
                filters = arrayOf(
                    InputFilter.LengthFilter(
                        resources.getInteger(R.integer.hs_beacon_message_multi_line_length)
                    )
                )
                gravity = Gravity.TOP or Gravity.START
            }
            CustomFieldType.date, CustomFieldType.dropdown -> {
                error("Incompatible type for BeaconCustomFieldSingleView")
            }
        }

        binding.customFieldText.onTextChanged {
            // Each text change replaces the stored value with a new one for the same field id, so
            // the last edit wins.
            customFieldValue = CustomFieldValue(customField.id, it.toString())

            // The error is only cleared here, so emptying the text again does not bring it back
            // until showError is called.
            if (binding.customFieldText.text.isNotNullOrEmpty()) resetError()

            dataValueChangedListener?.invoke(customField, customFieldValue)
        }
    }

    override fun bindValue(customFieldValue: CustomFieldValue) {
        this.customFieldValue = customFieldValue
        binding.customFieldText.setText(customFieldValue.value.toSpannableStringBuilder())
        // Clears a shown error only if the restored value puts text in the input.
        if (binding.customFieldText.text.isNotNullOrEmpty()) resetError()
    }

    override fun showError() {
        binding.customFieldInputLayout.setError(true, colors)
    }

    override fun getFieldAndValuePair(): Pair<CustomField, CustomFieldValue> {
        return Pair(customField, customFieldValue)
    }
}
