/*
 * Base view for a custom field whose value is picked from a popup rather than typed. bind inflates
 * the layout, styles it, stores the field and sends taps on the view, its input layout or its
 * label to the subclass's showPicker. The subclass reports the choice through bindValue, which
 * stores it, shows its label and notifies the listener. bind must run first, since binding and
 * customField are lateinit and the other methods read them.
 */
package com.melvinia.beacon.internal.presentation.common.widget.customfields

import android.content.Context
import android.text.SpannableStringBuilder
import android.util.AttributeSet
import android.widget.FrameLayout
import appearance.BeaconColors
import appearance.StringResolver
import com.melvinia.beacon.internal.core.model.CustomFieldValue
import com.melvinia.beacon.internal.domain.model.CustomField
import com.melvinia.beacon.internal.domain.model.emptyCustomFieldValue
import com.melvinia.beacon.ui.R
import com.melvinia.common.extensions.layoutInflater
import databinding.BeaconCustomFieldBinding
import di.KoinAware
import org.koin.core.component.inject
import styling.CustomFieldStyler
import kotlin.jvm.JvmOverloads

internal abstract class BeaconCustomFieldPopupView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr),
  KoinAware,
  BeaconCustomFieldView {

  private val stringResolver: StringResolver by inject()

  private val colors: BeaconColors by inject()

  override var dataValueChangedListener: BeaconCustomFieldValueChangeListener? = null

  /**
   * Starts as emptyCustomFieldValue, so getFieldAndValuePair has a value to return before anything
   * is picked.
   */
  private var customFieldValue = emptyCustomFieldValue

  internal lateinit var customField: CustomField

  internal lateinit var binding: BeaconCustomFieldBinding

  override fun bind(field: CustomField) {
    binding = BeaconCustomFieldBinding.inflate(layoutInflater, this)

    applyStrings()

    CustomFieldStyler.applyStyle(
        binding.customFieldInputLayout,
        colors = colors,
        R.drawable.hs_beacon_ic_caret_down
    )

    isFocusable = true
    isClickable = true

    customField = field

    // Three listeners are set, so a tap on the container, the input layout or the label each opens
    // the picker.
    setOnClickListener { showPicker() }
    binding.customFieldInputLayout.setOnClickListener { showPicker() }
    binding.customFieldValueLabel.setOnClickListener { showPicker() }

    bindName(customField)
  }

  override fun bindValue(customFieldValue: CustomFieldValue) {
    this.customFieldValue = customFieldValue
    bindValueLabel(customFieldValue)
    // The listener is called on every bindValue, including when the value matches the previous
    // one.
    dataValueChangedListener?.invoke(customField, customFieldValue)
  }

  /**
   * Subclasses can override this to turn the stored value into display text; by default the raw
   * value is shown.
   */
  open fun getLabelFromValue(customFieldValue: CustomFieldValue) = customFieldValue.value

  private fun bindName(field: CustomField) {
    // Required fields show their name passed through requiredName; the others show the plain name.
    binding.customFieldInputLayout.hint = when (field.required) {
      true -> stringResolver.requiredName(field.name)
      else -> field.name
    }
  }

  private fun bindValueLabel(customFieldValue: CustomFieldValue) {
    val label = getLabelFromValue(customFieldValue)
    binding.customFieldValueLabel.text = SpannableStringBuilder(label)
    // A non-empty label clears the error style set by showError, while an empty label leaves it in
    // place.
    if (label.isNotEmpty()) {
      resetError()
    }
  }

  private fun applyStrings() {
    binding.customFieldInputLayout.hint = stringResolver.placeholder()
  }

  private fun resetError() {
    CustomFieldStyler.applyErrorStyle(
        binding.customFieldInputLayout, false,
        colors = colors,
        R.drawable.hs_beacon_ic_caret_down
    )
  }

  override fun showError() {
    CustomFieldStyler.applyErrorStyle(
        binding.customFieldInputLayout, true,
        colors = colors,
        R.drawable.hs_beacon_ic_caret_down
    )
  }

  override fun getFieldAndValuePair(): Pair<CustomField, CustomFieldValue> = Pair(
      customField, customFieldValue
  )

  /**
   * Subclasses open their chooser here and pass the chosen value to bindValue.
   */
  abstract fun showPicker()
}
