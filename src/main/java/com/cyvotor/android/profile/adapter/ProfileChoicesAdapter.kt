/*
 * Shows the answer choices for one profile question and passes the user's input on to a listener.
 * Creating and binding rows is left to a presenter built with this adapter as its view. The
 * presenter can read the activity and choices properties and call back through onCheckedChange and
 * recordAnswerText. Both calls are forwarded to the CheckBoxListener, and the check change also
 * carries the question type of the question set alongside the listener.
 */
package com.cyvotor.android.profile.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cyvotor.android.api.model.ProfileAnswersBean
import com.cyvotor.android.api.model.ProfileQuestionType
import com.cyvotor.android.api.model.ProfileQuestionsBean
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.library.R
import com.cyvotor.android.profile.presenter.ProfileChoicesAdapterPresenter
import com.cyvotor.android.profile.view.ProfileChoicesAdapterView

class ProfileChoicesAdapter(activity: Activity) : RecyclerView.Adapter<ProfileChoicesAdapter.ViewHolder>(),
        ProfileChoicesAdapterView {


    val TAG = "ProfileChoicesAdapter"

    val mActivity: Activity = activity

    var mContent: ArrayList<ProfileAnswersBean> = ArrayList()

    /**
     * Must be set through setCheckBoxListener before any input is forwarded, because reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var mCheckBoxListener: CheckBoxListener

    var mPresenter: ProfileChoicesAdapterPresenter = ProfileChoicesAdapterPresenter(mView = this)

    var mQuestion: ProfileQuestionsBean? = null

    interface CheckBoxListener {
        fun onCheckedChange(isChecked: Boolean, choice: ProfileAnswersBean, questionType: ProfileQuestionType)
        fun recordAnswerText_(answerId: String, value: String)
    }

    fun setCheckBoxListener(listener: CheckBoxListener, question: ProfileQuestionsBean?) {
        mCheckBoxListener = listener
        mQuestion = question
    }


    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var answerTextView: TextView = itemView.findViewById(R.id.answerTextView)

        var checkBox: CheckBox = itemView.findViewById(R.id.checkBox)

        /**
         * Nullable because findViewById returns null when the inflated row has no view with this
         * id.
         */
        var editText: EditText? = itemView.findViewById(R.id.editText)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return mPresenter.onCreateViewHolder(parent,viewType)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        mPresenter.onBindViewHolder(holder,position)
    }

    override fun getItemCount(): Int {
        Logger.i(TAG, String.format("item count: %s", mContent.size))
        return mContent.size
    }

    override val activity: Activity get() {
        return mActivity
    }

    override val choices: ArrayList<ProfileAnswersBean> get() {
        return mContent
    }

    override fun onCheckedChange(isChecked: Boolean, choice: ProfileAnswersBean) {
        val questionType = mQuestion?.questionType
        // Throws NullPointerException when setCheckBoxListener was given a null question, because
        // the listener takes a non-null type.
        mCheckBoxListener.onCheckedChange(isChecked, choice,questionType!!)
    }

    override fun recordAnswerText(answerId: String,value:String) {
        mCheckBoxListener.recordAnswerText_(answerId,value)
    }

    override fun setAnswers(choices: ArrayList<ProfileAnswersBean>?) {
        // A null list is shown as empty, and a given list is kept as it is rather than copied.
        mContent = choices ?: ArrayList()
        notifyDataSetChanged()
    }
}
