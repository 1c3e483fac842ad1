/*
 * Shows a custom field as a tappable text box whose contents come from a picker rather than from
 * typing; concrete subclasses supply showPicker and may override getLabelFromValue to turn a
 * stored value into display text. bind must run first, since it sets the lateinit field that
 * bindValue and getFieldAndValuePair read, and it also wires taps to showPicker and sets the hint.
 * bindValue records the chosen value, shows its label and reports the field and value to the
 * listener passed at construction.
 */
package com.melvinia.beacon.internal.presentation.common.widget.customfields

import android.content.Context
import android.text.SpannableStringBuilder
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.di.koin.KoinComponentHolder
import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.presentation.common.BeaconStrings
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.domain.model.emptyCustomFieldValue
import com.melvinia.beacon.ui.R
import org.koin.core.inject

abstract class BeaconCustomFieldPopupView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    private val dataValueChangedListener: (field: CustomField, dataValue: CustomFieldValue) -> Unit
) : FrameLayout(context, attrs, defStyleAttr), BeaconCustomFieldView, KoinComponentHolder {

    /**
     * These lazy lookups succeed because the init block inflates the layout into this view before
     * any member can reach them.
     */
    private val inputLayout: TextInputLayout by lazy { findViewById<TextInputLayout>(R.id.custom_field_input_layout) }
    private val editText: EditText by lazy { findViewById<EditText>(R.id.custom_field_popup_text) }

    private val stringResolver: BeaconStrings by inject()

    internal lateinit var customField: CustomField
    private var customFieldValue: CustomFieldValue = emptyCustomFieldValue

    init {
        View.inflate(context, R.layout.hs_beacon_view_custom_field_popup, this)
    }

    private fun applyStrings() {
        inputLayout.hint = stringResolver.placeholder()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        applyStrings()
    }

    override fun bind(beaconCustomField: CustomField) {
        customField = beaconCustomField

        // All three views get the listener, so a tap on the container, the input layout or the
        // text itself opens the picker.
        setOnClickListener { showPicker() }
        inputLayout.setOnClickListener { showPicker() }
        editText.setOnClickListener { showPicker() }

        bindName(customField)
    }

    override fun bindValue(customFieldValue: CustomFieldValue) {
        this.customFieldValue = customFieldValue
        bindValueLabel(customFieldValue)

        // The listener fires on every call, even when the same value is bound again.
        dataValueChangedListener(customField, customFieldValue)
    }

    private fun bindValueLabel(customFieldValue: CustomFieldValue) {
        val label = getLabelFromValue(customFieldValue)

        editText.setText(SpannableStringBuilder(label))
        // An empty label leaves any error set by bindError in place.
        if (label.isNotEmpty()) resetError()
    }

    open fun getLabelFromValue(beaconCustomFieldValue: CustomFieldValue): String {
        return beaconCustomFieldValue.value
    }

    override fun bindError(errorMessage: String) {
        inputLayout.error = errorMessage
    }

    override fun getFieldAndValuePair(): Pair<CustomField, CustomFieldValue> {
        return customField to customFieldValue
    }

    abstract fun showPicker()

    private fun resetError() {
        inputLayout.error = null
    }

    private fun bindName(field: CustomField) {
        if (field.required)
            // Required fields get their name passed through requiredLabel, so the hint marks them
            // differently from optional ones.
            inputLayout.hint = stringResolver.requiredLabel(field.name)
        else
            inputLayout.hint = field.name
    }
}
