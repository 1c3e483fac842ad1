/*
 * Dropdown custom field that lists the field's options in a popup anchored to this view, with a
 * clear entry first. bind stores the options and turns each one into a title/value map in data.
 * When showPicker opens the list, a SimpleAdapter shows those maps by title. Picking a row binds
 * its value, or the empty value for the clear row, and getLabelFromValue maps a stored value back
 * to its option label.
 */
package com.melvinia.beacon.internal.presentation.common.widget.customfields

import android.content.Context
import android.util.AttributeSet
import android.widget.SimpleAdapter
import androidx.appcompat.widget.ListPopupWindow
import com.melvinia.beacon.di.koin.KoinComponentHolder
import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.presentation.common.BeaconStrings
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.domain.model.BeaconCustomFieldOption
import com.melvinia.beacon.internal.domain.model.emptyCustomFieldValue
import com.melvinia.beacon.ui.R
import org.koin.core.inject

internal class BeaconCustomFieldDropdownView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    dataValueChangedListener: (CustomField, CustomFieldValue) -> Unit = { _, _ -> }
) : BeaconCustomFieldPopupView(
    context, attrs, defStyleAttr, dataValueChangedListener
), KoinComponentHolder {

    private val TITLE = "title"
    private val VALUE = "value"

    private val stringResolver: BeaconStrings by inject()

    // Row models for the adapter, keyed by TITLE and VALUE. bindOptions adds the clear row before
    // the option rows.
    private var data: MutableList<HashMap<String, Any>> = ArrayList()
    private var options: List<BeaconCustomFieldOption> = emptyList()

    // Read once at construction. This works because property initializers run in declaration
    // order, so stringResolver is already set up. showPicker compares row titles against this
    // text.
    private val CLEAR_OPTION_TITLE = stringResolver.clearOptionText()

    private fun bindOptions(options: List<BeaconCustomFieldOption>) {
        this.options = options
        addClearItem()
        options.forEach { addItem(it) }
    }

    private fun addClearItem() {
        val item = HashMap<String, Any>()
        item[TITLE] = CLEAR_OPTION_TITLE
        item[VALUE] = ""
        data.add(item)
    }

    private fun addItem(option: BeaconCustomFieldOption) {
        val item = HashMap<String, Any>()
        item[TITLE] = option.label
        item[VALUE] = option.id
        data.add(item)
    }

    override fun bind(beaconCustomField: CustomField) {
        super.bind(beaconCustomField)
        beaconCustomField.options
        // The !! throws if the field has no options list, so only fields that carry options can be
        // bound here.
        bindOptions(beaconCustomField.options!!)
    }

    override fun showPicker() {
        val popupWindow = ListPopupWindow(context)
        val adapter = SimpleAdapter(
            this@BeaconCustomFieldDropdownView.context,
            data,
            R.layout.hs_beacon_view_custom_field_dropdown_item,
            arrayOf(TITLE),
            intArrayOf(R.id.custom_field_dropdown_item_text)
        )

        popupWindow.apply {
            setAnchorView(this@BeaconCustomFieldDropdownView)
            setAdapter(adapter)
            width = resources.getDimensionPixelSize(R.dimen.hs_beacon_custom_field_popup_dialog_width)
            setOnItemClickListener { _, _, position, _ ->
                val title = "${data[position][TITLE]}"
                // The option id in string form, or "" for the clear row.
                val value = "${data[position][VALUE]}"
                if (title == CLEAR_OPTION_TITLE) {
                    bindValue(emptyCustomFieldValue)
                } else {
                    bindValue(CustomFieldValue(customField.id, value))
                }
                popupWindow.dismiss()
            }
            show()
        }
    }

    override fun getLabelFromValue(beaconCustomFieldValue: CustomFieldValue): String {
        // Matches on the string form of each id, the same form showPicker stores. For example, a
        // stored value "7" finds the option with id 7. When nothing matches, the label is empty.
        return options.firstOrNull { "${it.id}" == beaconCustomFieldValue.value }?.label ?: ""
    }
}
