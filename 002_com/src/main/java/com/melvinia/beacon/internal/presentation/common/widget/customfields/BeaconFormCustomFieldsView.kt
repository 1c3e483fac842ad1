/*
 * Builds and manages the custom fields section of the message form from a MessageState. render
 * takes only Loaded states and chooses prefilled values or the draft's values. renderCustomFields
 * then either builds the child views once, caches hidden fields and marks missing required fields,
 * or tears everything down and fades out. values collects each visible view's field and value
 * pair, plus the cached hidden ones, and areCustomFieldsValid checks the required entries in that
 * result.
 */
package com.melvinia.beacon.internal.presentation.common.widget.customfields

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.domain.model.CustomFieldType
import com.melvinia.beacon.internal.presentation.ui.message.MessageState
import extensions.fadeIn
import extensions.fadeOut
import injection.KoinAware
import kotlin.jvm.JvmOverloads

internal class BeaconFormCustomFieldsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), KoinAware {

    /**
     * Holds only visible fields, keyed by field id. It is filled on the first enabled render and
     * emptied only when fields are disabled or absent.
     */
    private val childViews = mutableMapOf<Int, BeaconCustomFieldView>()
    private var hiddenPrefilledCustomFields = mutableMapOf<CustomField, CustomFieldValue>()

    private fun renderCustomFields(
        customFieldsEnabled: Boolean,
        customFields: List<CustomField>,
        missingFields: List<CustomField>,
        preFilledValues: Map<Int, String>,
        dataValueChanged: (CustomField, CustomFieldValue) -> Unit
    ) {
        if (customFieldsEnabled && customFields.isNotEmpty()) {
            // Views are built only when none exist, so a later render with a different field list
            // reuses the old views.
            if (childViews.isEmpty()) {
                initViews(customFields, dataValueChanged, preFilledValues)
            }
            val hiddenFields = customFields.filter { it.hidden }
            // This runs on every enabled render and overwrites cached entries by field, so a newer
            // prefilled value replaces an older one.
            cacheHiddenCustomViewsWithTheirPrefilledValue(hiddenFields, preFilledValues)

            renderMissingRequiredFields(missingFields)

            fadeIn()
        } else {
            // Disabling or emptying the fields drops the views and the hidden cache, so the next
            // enabled render builds them again.
            removeAllViews()
            childViews.clear()
            hiddenPrefilledCustomFields.clear()

            fadeOut()
        }
    }

    // Hidden fields get no view; their prefilled values are kept so values() still returns them.
    private fun cacheHiddenCustomViewsWithTheirPrefilledValue(
        hidden: List<CustomField>,
        preFilledValues: Map<Int, String>
    ) {
        hidden.forEach { field ->
            preFilledValues[field.id]?.let {
                hiddenPrefilledCustomFields[field] = CustomFieldValue(field.id, it)
            }
        }
    }

    private fun initViews(
        customFields: List<CustomField>,
        dataValueChanged: (CustomField, CustomFieldValue) -> Unit,
        preFilledValues: Map<Int, String>
    ) {
        customFields.forEach { field ->
            if (!field.hidden) {
                addCustomFieldView(field, dataValueChanged, preFilledValues[field.id])
            }
        }
    }

    private fun BeaconCustomFieldView.addPrefilled(customFieldId: Int, prefilledValue: String?) {
        // A null or blank prefill is skipped, so that field keeps its initial empty value.
        if (!prefilledValue.isNullOrBlank()) {
            bindValue(CustomFieldValue(customFieldId, prefilledValue))
        }
    }

    private fun addCustomFieldView(
        field: CustomField,
        dataValueChanged: (CustomField, CustomFieldValue) -> Unit,
        prefilValue: String?
    ) {
        val view = when (field.type) {
            CustomFieldType.date -> BeaconCustomFieldDateView(context)
            CustomFieldType.dropdown -> BeaconCustomFieldDropdownView(context)
            else -> BeaconCustomFieldSingleView(context)
        }.apply {
            id = ViewCompat.generateViewId()
            dataValueChangedListener = dataValueChanged
        }
        // The view is added before bind, and the prefill comes after bind, because bindValue
        // relies on the field that bind stores.
        addView(view)
        view.bind(field)

        view.addPrefilled(field.id, prefilValue)

        childViews[field.id] = view
    }

    private fun renderMissingRequiredFields(missingFields: List<CustomField>) {
        // Hidden fields have no entry in childViews, so a missing hidden field gets no error
        // shown.
        missingFields.takeIf { it.isNotEmpty() }?.forEach { childViews[it.id]?.showError() }
    }

    fun values(): Map<CustomField, CustomFieldValue> {
        val values = mutableMapOf<CustomField, CustomFieldValue>()
        childViews.values.forEach {
            val fieldAndValuePair = it.getFieldAndValuePair()
            values[fieldAndValuePair.first] = fieldAndValuePair.second
        }
        // Hidden cached values are written after the visible ones, so they win if the same field
        // appears in both.
        hiddenPrefilledCustomFields.forEach { values[it.key] = it.value }
        return values
    }

    fun areCustomFieldsValid(): Boolean {
        val values = values()

        // Only required fields are checked, and no required fields means true. For example, two
        // required fields with values "a" and "" give false.
        values.filterKeys { it.required }
            .takeIf { it.isNotEmpty() }?.let {
                return it.all { entry -> entry.value.value.isNotEmpty() }
            }

        return true
    }

    fun render(
        state: MessageState,
        dataValueChanged: (CustomField, CustomFieldValue) -> Unit
    ) {
        when (state) {
            is MessageState.Loaded -> state.apply {
                // A non-empty prefilled map wins over the draft. An empty one falls back to the
                // draft's saved values.
                val customFieldsValues =
                    if (prefilledValues.isEmpty()) draft.customFieldValues
                    else prefilledValues

                renderCustomFields(
                    config.customFieldsEnabled,
                    customFields,
                    validation.missingFields,
                    customFieldsValues,
                    dataValueChanged
                )
            }
            is MessageState.Idle, is MessageState.Failed, is MessageState.Loading -> Unit
        }
    }
}
