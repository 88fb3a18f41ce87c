/*
 * A RecyclerView adapter that shows quick poll answers as checkboxes, with a free-text field for
 * answers that need text. setContent rebuilds the shown list from profileData followed by the new
 * content. Each bind ties a row to its answer bean: text edits are written back into
 * answer.textInput, and checking or unchecking adds or removes the bean in list, which holds the
 * current selection.
 */
package com.cyvotor.android.profile.adapter

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.cyvotor.android.api.model.ProfileAnswersBean
import com.cyvotor.android.helper.KeyboardHelper
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.library.R

class QuickPollQuestionsAdapter(var activity: Activity): RecyclerView.Adapter<QuickPollQuestionsAdapter.ViewHolder>() {
    /**
     * The rows actually displayed. Every setContent call puts the profileData entries ahead of the
     * new content.
     */
    var mContent = ArrayList<ProfileAnswersBean>()
    /**
     * Selected answers, in the order they were checked.
     */
    var list = ArrayList<ProfileAnswersBean>()
    var questionId = 0
    var position = 0
    var profileData = ArrayList<ProfileAnswersBean>()
    var TAG = "QuickPollQuestionsAdapter"

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var checkBox: CheckBox = itemView.findViewById(R.id.checkBox)
        var editText = itemView.findViewById<EditText>(R.id.editText)
        /**
         * Kept so the next bind can detach this watcher; otherwise a recycled EditText would keep
         * writing into the previous row's answer.
         */
        var textWatcher: TextWatcher? = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val it = LayoutInflater.from(activity).inflate(R.layout.quick_question_answer_item, null)
        return ViewHolder(it)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val answer: ProfileAnswersBean = mContent[position]
        // Detaching must happen before setText below, or the old watcher would copy the new row's
        // text into the old answer.
        holder.textWatcher?.let { holder.editText.removeTextChangedListener(it) }
        holder.textWatcher = null

        if (answer.textRequired) {
            holder.editText.apply {
                //an answer with an empty text input shows the "other, please specify" hint text
                if (answer.textInput != null && answer.textInput!!.isEmpty()) {
                    // An empty textInput shows the hint as real text, while a null textInput takes
                    // the else branch. The watcher is attached only after this, so the hint is not
                    // stored in textInput here.
                    setText(activity.getString(R.string.other_please_specify))
                }else {
                    setText(answer.textInput)
                }
                val watcher = object: TextWatcher {
                    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

                    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

                    override fun afterTextChanged(p0: Editable?) {
                        answer.textInput = p0.toString()
                    }
                }
                addTextChangedListener(watcher)
                holder.textWatcher = watcher
                visibility = View.VISIBLE
            }
        }else {
            holder.checkBox.text = answer.message
            holder.editText.visibility = View.GONE
        }

        //the first time the quick question editText gets a focus change we clear its text
        holder.editText.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            holder.editText.setText("")
            // Clearing itself makes the reset run once per bind, on either gaining or losing
            // focus. Because the watcher is attached, this also sets answer.textInput to "".
            holder.editText.onFocusChangeListener = null
        }

        holder.checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                if (answer.textRequired) {
                    holder.editText.requestFocus()
                    KeyboardHelper.showKeyboard(activity, buttonView)
                    list.add(answer)
                    // This logs the position captured at bind time.
                    Logger.i(TAG, String.format("%s", position))
                }else {
                    list.add(answer)
                    list.forEach {
                        log(it)
                    }
                }
            }else {
                // Only the first matching entry is removed.
                list.remove(answer)
                list.forEach {
                    log(it)
                }
            }
        }
    }

    fun log(answer: ProfileAnswersBean) {
        if (answer.textRequired) {
            Logger.i(TAG, "text required")
        }
        Logger.i(TAG, String.format("id %s", answer.id))
        Logger.i(TAG, String.format("questionId %s", answer.questionId))
        // Null message or textInput is logged as an empty line.
        Logger.i(TAG, answer.message ?: "")
        Logger.i(TAG, answer.textInput ?: "")
    }

    override fun getItemCount(): Int {
        return mContent.size
    }

    fun setContent(content: ArrayList<ProfileAnswersBean>) {
        this.mContent.clear()

        profileData.forEach {
            this.mContent.add(it)
        }

        // For example, 2 profileData entries and 3 new items log "content: 3 currentContent: 2",
        // then addAll gives 5 rows.
        Logger.i(TAG, String.format("Adding content quick poll size content: %s currentContent: %s",
                content.size,
                mContent.size))
        this.mContent.addAll(content)
        // The whole list is redrawn, so every row is bound again with fresh listeners.
        notifyDataSetChanged()
    }
}
