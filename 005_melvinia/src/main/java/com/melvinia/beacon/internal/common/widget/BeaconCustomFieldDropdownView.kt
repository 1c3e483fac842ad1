/*
 * Shows a custom field as a tap-to-open list. bind sets the hint label and fills data with a clear
 * entry followed by one entry per option, each a map of a title and a value. A tap opens a
 * ListPopupWindow over data, anchored to this view. Choosing a row shows its title in the field
 * view, passes either an empty value or a value keyed by the field's id to storeField, and closes
 * the popup.
 */
package com.melvinia.beacon.internal.common.widget

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.ListPopupWindow
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.SimpleAdapter
import com.melvinia.beacon.internal.model.BeaconCustomField
import com.melvinia.beacon.internal.model.BeaconCustomFieldOption
import com.melvinia.beacon.internal.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.model.emptyCustomFieldValue
import com.melvinia.beacon.ui.R
import java.util.HashMap

internal class BeaconCustomFieldDropdownView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val hint: AppCompatTextView by lazy {
        findViewById<AppCompatTextView>(R.id.custom_field_hint)
    }
    private val field: AppCompatTextView by lazy {
        findViewById<AppCompatTextView>(R.id.custom_field_text)
    }
    private val TITLE = "title"
    private val VALUE = "value"
    private val CLEAR_OPTION_TITLE = "(leave blank)"
    /**
     * Rows for the popup in display order. Index 0 is the clear entry because bindOptions adds it
     * first, and each call to bind appends further rows.
     */
    var data = mutableListOf<HashMap<String, Any>>()
    lateinit var customField: BeaconCustomField

    fun bind(field: BeaconCustomField, storeField: ((field: BeaconCustomFieldValue) -> Unit)) {
        this.customField = field
        bindName(field)
        bindOptions(field)
        setOnClickListener { showPopup(storeField) }
    }

    private fun bindName(field: BeaconCustomField) {
        if (field.required) {
            hint.text = String.format(
                    resources.getString(R.string.custom_fields_required),
                    field.name)
        } else {
            hint.text = field.name
        }
    }

    private fun bindOptions(field: BeaconCustomField) {
        addClearItem()
        field.options.forEach({ item -> addItem(item) })

    }

    // First entry lets the user clear the selection
    private fun addClearItem() {
        // Its value is an empty string, but a click on this row is recognised by its title, not by
        // its value.
        val hashMap = hashMapOf<String, Any>(
                TITLE to CLEAR_OPTION_TITLE,
                VALUE to "")
        data.add(hashMap)
    }

    private fun addItem(item: BeaconCustomFieldOption) {
        val hashMap = hashMapOf<String, Any>(
                TITLE to item.label,
                VALUE to item.id
        )
        data.add(hashMap)
    }

    private fun showPopup(storeField: ((field: BeaconCustomFieldValue) -> Unit)) {
        val popupWindow = ListPopupWindow(context)
        // The adapter binds only the TITLE key of each row to the item text view, while VALUE
        // stays hidden until it is read back on click.
        val adapter = SimpleAdapter(context,
                data,
                R.layout.view_custom_field_dropdown_item,
                arrayOf(TITLE), intArrayOf(R.id.custom_field_dropdown_item_text))
        popupWindow.anchorView = this
        popupWindow.setAdapter(adapter)
        popupWindow.width = resources.getDimensionPixelSize(R.dimen.custom_field_popup_dialog_width)
        popupWindow.setOnItemClickListener { _, _, position, _ ->
            val text = data[position][TITLE].toString()
            val value = data[position][VALUE].toString()
            // Titles are compared, so an option labelled exactly "(leave blank)" is also stored as
            // empty, and any other row stores its option id as a string.
            if (text == CLEAR_OPTION_TITLE) {
                storeField(emptyCustomFieldValue())
            } else {
                storeField(BeaconCustomFieldValue(customField.id, value))
            }

            // The row title is shown even for the clear entry, so after clearing, the field reads
            // "(leave blank)".
            field.text = text
            popupWindow.dismiss()
        }
        popupWindow.show()
    }
}
