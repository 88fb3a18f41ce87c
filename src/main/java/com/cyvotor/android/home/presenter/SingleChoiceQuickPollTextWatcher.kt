/*
 * Keeps the free-text answer of a single-choice quick poll in step with typing. After each edit,
 * the text is stored on the answer bean and on the presenter's current quick-poll answer, which is
 * also marked checked. If the radio group has a checked button (an id other than -1), that button
 * is set checked again. The other two callbacks do nothing.
 */
package com.cyvotor.android.home.presenter

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup

import com.cyvotor.android.api.model.ProfileAnswersBean
import com.cyvotor.android.home.adapter.ActivitiesAdapter

class SingleChoiceQuickPollTextWatcher(private val answer: ProfileAnswersBean, private val presenter: ActivitiesAdapterPresenter, val viewHolder: ActivitiesAdapter.QuickPollViewHolder) : TextWatcher {
    override fun afterTextChanged(sequence: Editable?) {
        answer.textInput = sequence.toString()
        presenter.getQuickPollAnswer()?.textInput = answer.textInput
        presenter.getQuickPollAnswer()?.checked = true

        val group: RadioGroup = viewHolder.radioGroup
        val checkedID: Int = viewHolder.radioGroup.checkedRadioButtonId
        if (checkedID != -1) {
            val view: View = group.findViewById(checkedID)
            val radioButton: RadioButton = view as RadioButton
            radioButton.isChecked = true
        }
    }

    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
}
