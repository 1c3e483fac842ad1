/*
 * Shows a form's custom fields as one child view per visible field and collects their values for
 * submission. render reads the form state, picks the prefill map and passes it to
 * renderCustomFields, which builds the child views only on the first enabled render and later only
 * refreshes the hidden-field cache and the missing-field errors. Hidden fields get no view. Their
 * prefilled values are kept in hiddenPrefilledCustomFields and merged into values(), which
 * areCustomFieldsValid then checks. Turning custom fields off, or passing none, clears the views
 * and the cache and hides the whole view.
 */
package com.melvinia.beacon.internal.presentation.common.widget.customfields

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import com.melvinia.beacon.di.koin.KoinComponentHolder
import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.domain.model.BeaconCustomFieldType
import com.melvinia.beacon.internal.presentation.common.BeaconStrings
import com.melvinia.beacon.internal.presentation.extensions.views.hide
import com.melvinia.beacon.internal.presentation.extensions.views.show
import com.melvinia.beacon.internal.presentation.ui.message.MessageResult
import org.koin.core.inject

internal class BeaconFormCustomFieldsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), KoinComponentHolder {
    /**
     * Child views keyed by custom field id, so errors can be routed to a field's view. Empty means
     * no views have been built yet.
     */
    private val childViews = mutableMapOf<Int, BeaconCustomFieldView>()
    private val stringResolver: BeaconStrings by inject()
    /**
     * Values of hidden fields that had a prefill. It is cleared only when the fields are disabled
     * or absent, so entries build up across enabled renders.
     */
    private var hiddenPrefilledCustomFields: MutableMap<CustomField, CustomFieldValue> =
        mutableMapOf()

    private fun renderCustomFields(
        customFieldsEnabled: Boolean,
        customFields: List<CustomField>,
        missingFields: List<CustomField>,
        preFilledValues: Map<Int, String?>,
        dataValueChanged: (customField: CustomField, value: CustomFieldValue) -> Unit
    ) {
        if (customFieldsEnabled && customFields.isNotEmpty()) {
            // Views are built once. A later render with a different field list or new prefill
            // values does not rebuild or rebind them.
            if (childViews.isEmpty()) {
                initViews(customFields, dataValueChanged, preFilledValues)
            }
            val hiddenCustomFields = customFields.filter { it.hidden }

            cacheHiddenCustomViewsWithTheirPrefilledValue(hiddenCustomFields, preFilledValues)

            renderMissingRequiredFields(missingFields)
            show()
        } else {
            this.removeAllViews()
            this.childViews.clear()
            hiddenPrefilledCustomFields.clear()
            hide()
        }
    }

    /**
     * Stores a value only for hidden fields whose id has a non-null prefill. Unlike addPrefilled,
     * blank strings are kept.
     */
    private fun cacheHiddenCustomViewsWithTheirPrefilledValue(
        hiddenCustomFields: List<CustomField>,
        preFilledValues: Map<Int, String?>
    ) {
        hiddenCustomFields.forEach { customField ->
            preFilledValues[customField.id]?.let { value ->
                hiddenPrefilledCustomFields[customField] =
                    CustomFieldValue(customField.id, value)
            }
        }
    }

    private fun initViews(
        customFields: List<CustomField>,
        dataValueChanged: (customField: CustomField, value: CustomFieldValue) -> Unit,
        preFilledValues: Map<Int, String?>
    ) {
        // Hidden fields are skipped here. Their values reach values() only through
        // hiddenPrefilledCustomFields.
        customFields
            .filter {
                !it.hidden
            }
            .forEach { customField ->
                addCustomFieldView(customField, dataValueChanged, preFilledValues[customField.id])
            }
    }

    private fun addPrefilled(
        fieldView: BeaconCustomFieldView,
        customFieldId: Int,
        prefilledValue: String?
    ) {
        // Null, empty and whitespace-only values such as "  " are not bound, so the field view
        // keeps whatever bind(customField) set.
        if (!prefilledValue.isNullOrBlank()) {
            fieldView.bindValue(
                CustomFieldValue(
                    customFieldId,
                    prefilledValue
                )
            )
        }
    }

    private fun addCustomFieldView(
        customField: CustomField,
        dataValueChanged: (customField: CustomField, value: CustomFieldValue) -> Unit,
        prefilValue: String?
    ) {
        // Date and dropdown types get their own views. Every other type falls back to the
        // single-value view. Each view is given a freshly generated id and added to the layout in
        // list order.
        val fieldView = when (customField.type) {
            BeaconCustomFieldType.date -> BeaconCustomFieldDateView(context, null, 0, dataValueChanged)
                .also { it.id = ViewCompat.generateViewId(); addView(it) }
            BeaconCustomFieldType.dropdown -> BeaconCustomFieldDropdownView(
                context,
                null,
                0,
                dataValueChanged
            )
                .also { it.id = ViewCompat.generateViewId(); addView(it) }
            else -> {
                BeaconCustomFieldSingleView(context, null, 0, dataValueChanged)
                    .also { it.id = ViewCompat.generateViewId(); addView(it) }
            }
        }
        fieldView.bind(customField)
        addPrefilled(fieldView, customField.id, prefilValue)
        // A second field with the same id replaces the earlier map entry, but both views stay in
        // the layout.
        childViews[customField.id] = fieldView
    }

    private fun renderMissingRequiredFields(missingFields: List<CustomField>) {
        if (missingFields.isNotEmpty()) {
            // Fields with no child view, such as hidden ones, are passed over silently by the safe
            // call.
            missingFields.forEach { childViews[it.id]?.bindError(stringResolver.missingFieldError()) }
        }
    }

    /**
     * Visible entries come from each child view's own field/value pair. The hidden prefilled
     * entries are added afterwards, so they win if a key appears in both.
     */
    fun values(): Map<CustomField, CustomFieldValue> {
        val visibleCustomFieldValues =
            childViews.values.associate { it.getFieldAndValuePair() }

        val result = mutableMapOf<CustomField, CustomFieldValue>()
        result.putAll(visibleCustomFieldValues)
        result.putAll(hiddenPrefilledCustomFields)

        return result
    }

    fun areCustomFieldsValid(): Boolean {
        val values = values()
        val requiredValues = mutableMapOf<CustomField, CustomFieldValue>()
        values
            .forEach {
                if (it.key.required) {
                    requiredValues[it.key] = it.value
                }
            }
        // Valid when no required field is present, or every required value is non-empty. A
        // required field whose view contributes an empty string makes the whole form invalid.
        return requiredValues.isEmpty() || requiredValues.values.all { it.value.isNotEmpty() }
    }

    fun render(
        state: MessageResult.Form,
        dataValueChanged: (customField: CustomField, value: CustomFieldValue) -> Unit
    ) {
        when (state) {
            is MessageResult.Form -> {
                val customFieldsEnabled = state.contactFormConfigApi.customFieldsEnabled
                val customFields = state.customFields
                val missingFields = state.missingFields.missingRequiredCustomFields
                // The whole map from state.prefill is used only when customFieldValues is empty.
                // The two maps are not merged per field.
                val prefilledValues =
                    state.customFieldValues.ifEmpty { state.prefill.customFieldValues }

                renderCustomFields(
                    customFieldsEnabled,
                    customFields,
                    missingFields,
                    prefilledValues,
                    dataValueChanged
                )
            }
        }
    }
}
