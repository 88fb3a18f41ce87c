/*
 * Builds and binds the rows of a profile-question choice list, and writes what the user enters
 * back into each ProfileAnswersBean. Every row shows a checkbox, and choices with textRequired
 * also show an edit field. Binding copies the bean's state into reused views and then attaches
 * listeners, which report changes to mView through onCheckedChange and recordAnswerText. A weak
 * map keyed by edit field holds the watcher from the last bind, so it can be removed before a
 * recycled row is bound to another choice. A dialog helper edits a choice's text, caps it at 50
 * characters and refreshes the list.
 */
package com.cyvotor.android.profile.presenter

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.cyvotor.android.api.model.ProfileAnswersBean
import com.cyvotor.android.helper.KeyboardHelper
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.library.R
import com.cyvotor.android.profile.adapter.ProfileChoicesAdapter
import com.cyvotor.android.profile.view.ProfileChoicesAdapterView
import java.util.WeakHashMap

class ProfileChoicesAdapterPresenter(var mView: ProfileChoicesAdapterView) {

    val TAG = "ProfileChoicesAdapterPresenter"

    /**
     * Holds at most one watcher per edit field, so a recycled row's watcher can be found and
     * detached. The weak keys let entries disappear once a field is no longer referenced.
     */
    private val textWatchers = WeakHashMap<View, TextWatcher>()

    fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfileChoicesAdapter.ViewHolder {
        // The parent supplies only layout parameters, and false leaves attaching the view to the
        // caller.
        val view: View = LayoutInflater.from(mView.activity).inflate(R.layout.profile_question_answer_item, parent,
                false)
        return ProfileChoicesAdapter.ViewHolder(view)
    }

    fun onBindViewHolder(holder: ProfileChoicesAdapter.ViewHolder, position: Int) {
        val bean: ProfileAnswersBean = mView.choices[position]
        holder.answerTextView.visibility = View.GONE
        holder.checkBox.visibility = View.GONE
        holder.checkBox.text = bean.message
        holder.checkBox.visibility = View.VISIBLE
        // The old listener is cleared first because the row may be recycled. Otherwise setting
        // isChecked would fire the previous bean's listener and write this state into the wrong
        // bean.
        holder.checkBox.setOnCheckedChangeListener(null)
        holder.checkBox.isChecked = bean.checked
        holder.checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
            bean.checked = isChecked
            mView.onCheckedChange(isChecked, bean)
            // Focus moves to the edit field on any toggle, but the keyboard opens only when a
            // text-required choice becomes checked.
            holder.editText?.requestFocus()
            if (isChecked && bean.textRequired) {
                KeyboardHelper.showKeyboard(mView.activity, buttonView)
            }
            Logger.i(TAG, String.format("choice: %s, isChecked: %s", bean.message, bean.checked))
        }
        // The old watcher must be detached before the setText calls below. Otherwise clearing or
        // filling the field would overwrite the previous bean's answer.
        holder.editText?.let { field -> textWatchers.remove(field)?.let { field.removeTextChangedListener(it) } }
        holder.editText?.visibility = View.GONE
        if (bean.textRequired) {
            holder.editText?.visibility = View.VISIBLE
            // The checkbox label is blanked because the edit field carries the text for this
            // choice.
            holder.checkBox.text = ""
            holder.editText?.setText("")
            // The field is filled only when answerValue is non-empty, and textInput takes
            // precedence. For example, answerValue "a" with textInput null shows "a", while
            // answerValue "" leaves the field empty even if textInput is set.
            if (bean.answerValue != null) {
                if ((bean.answerValue?.isEmpty() == false)) {
                    holder.editText?.setText(bean.textInput ?: bean.answerValue ?: "")
                }
            }
            // The watcher is added after the initial fill, so only user edits are reported. On
            // each change both textInput and answerValue take the full text, which is recorded
            // under the bean's id string.
            val watcher = object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    bean.textInput = s.toString()
                    bean.answerValue = bean.textInput
                    mView.recordAnswerText(bean.id.toString(), bean.answerValue ?: bean.textInput ?: "")
                }

                override fun beforeTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}

            }
            holder.editText?.let { it.addTextChangedListener(watcher); textWatchers[it] = watcher }
        }
    }

    /**
     * OK with non-empty text keeps at most the first 50 characters, so a 60-character entry
     * becomes its first 50. It stores the text as textInput and message, writes the bean back into
     * choices, refreshes via setAnswers, sets answerValue and reports the choice as checked. Empty
     * text only shows a toast, and cancel changes nothing.
     */
    private fun showTextInputAlertDialog(position: Int) {
        val answer = mView.choices[position]
        val builder = AlertDialog.Builder(mView.activity)
        builder.setTitle(mView.activity?.getString(R.string.other_please_specify))
        // Set up the input
        val input = EditText(mView.activity)
        val textInput = answer?.textInput ?: "missing"
        input.setText(textInput)
        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        builder.setView(input)
        builder.setPositiveButton(mView.activity?.getString(R.string.ok)) { dialog, which ->
            if (input.text.toString().isNotEmpty()) {
                val text = if (input.text.toString().length>50) {
                    input.text.toString().subSequence(0,50).toString()
                } else {
                    input.text.toString()
                }
                answer.textInput= text
                answer.message = answer.textInput
                val choices: ArrayList<ProfileAnswersBean> = mView.choices
                choices[position] = answer
                // refresh data set with edited value
                mView.setAnswers(choices)
                answer.answerValue = answer.textInput
                mView.onCheckedChange(true, answer)
            } else {
                Toast.makeText(mView.activity, mView.activity?.getString(R.string.this_cannot_be_empty), Toast.LENGTH_LONG).show()
            }
        }
        builder.setNegativeButton(mView.activity?.getString(R.string.cancel)) { dialog, which ->
        }
        builder.show()
    }
}
