/*
 * Shows a custom field's options in a ListPopupWindow anchored to this view. bind stores the
 * options and appends one row map per entry to data: first a leave-blank row, then one per option,
 * each holding a title and a value. Picking a row binds either the empty value or a
 * CustomFieldValue carrying the option id. getLabelFromValue maps a stored value back to its
 * option label.
 */
package com.melvinia.beacon.internal.presentation.common.widget.customfields

import android.content.Context
import android.util.AttributeSet
import android.widget.SimpleAdapter
import androidx.appcompat.widget.ListPopupWindow
import b0.StringResolver
import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.domain.model.CustomFieldOption
import com.melvinia.beacon.internal.domain.model.emptyCustomFieldValue
import com.melvinia.beacon.ui.R
import f0.KoinAware
import org.koin.core.component.inject

internal class BeaconCustomFieldDropdownView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BeaconCustomFieldPopupView(context, attrs, defStyleAttr), KoinAware {

    private val stringResolver: StringResolver by inject()
    /**
     * Resolved once at construction; this title also marks the clearing row in the click handler.
     */
    private val leaveBlankTitle: String = stringResolver.leaveBlankLabel()

    /**
     * Rows are in display order, so the popup's click position indexes straight into this list.
     */
    private var data: MutableList<HashMap<String, Any>> = mutableListOf()
    private var options = emptyList<CustomFieldOption>()

    private fun bindOptions(options: List<CustomFieldOption>) {
        this.options = options
        addClearItem()
        options.forEach { addItem(it) }
    }

    private fun addClearItem() {
        data.add(hashMapOf(TITLE to leaveBlankTitle, VALUE to ""))
    }

    private fun addItem(customFieldOption: CustomFieldOption) {
        data.add(hashMapOf(TITLE to customFieldOption.label, VALUE to customFieldOption.id))
    }

    override fun bind(customField: CustomField) {
        super.bind(customField)

        // When options is null, data gets no rows at all, not even the leave-blank row.
        customField.options?.let { bindOptions(it) }
    }

    override fun showPicker() {
        val popupWindow = ListPopupWindow(context)

        val popupAdapter = SimpleAdapter(
            context,
            data,
            R.layout.hs_beacon_view_custom_field_dropdown_item,
            arrayOf(TITLE),
            intArrayOf(R.id.customFieldDropdownItemText)
        )

        popupWindow.apply {
            anchorView = this@BeaconCustomFieldDropdownView
            setAdapter(popupAdapter)
            width = resources.getDimensionPixelSize(R.dimen.hs_beacon_custom_field_popup_dialog_width)

            setOnItemClickListener { _, _, position, _ ->
                val itemTitle = data[position][TITLE].toString()
                val itemValue = data[position][VALUE].toString()
                // Rows are matched by title, so any option whose label equals the leave-blank
                // label also clears the field.
                if (itemTitle == leaveBlankTitle) {
                    bindValue(emptyCustomFieldValue)
                } else {
                    bindValue(CustomFieldValue(customField.id, itemValue))
                }
                dismiss()
            }

            show()
        }
    }

    override fun getLabelFromValue(customFieldValue: CustomFieldValue): String {
        // Stored values are option ids as strings: an option with id 7 matches the value "7". No
        // match gives an empty label.
        return options.firstOrNull { it.id.toString() == customFieldValue.value }?.label ?: ""
    }

    companion object {
        private const val TITLE = "title"
        private const val VALUE = "value"
    }
}
