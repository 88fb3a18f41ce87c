/*
 * Displays profile questions with their answers as RecyclerView rows, each showing the question
 * text and either the checked choices or a single answer value. Rows come from mContent, which
 * only setContent rebuilds, by putting profileData first and then the given content. So
 * addProfileData must run before setContent for its items to appear. On its own, addProfileData
 * swaps the stored list and redraws the old rows.
 */
package com.cyvotor.android.profile.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cyvotor.android.api.model.ProfileAnswersBean
import com.cyvotor.android.api.model.ProfileQuestionsBean
import com.cyvotor.android.library.R

class ProfileAnswersAdapter(var activity: Activity) :
    RecyclerView.Adapter<ProfileAnswersAdapter.ViewHolder>() {

    /**
     * Rows actually shown; getItemCount and onBindViewHolder index into this list, not
     * profileData.
     */
    var mContent: ArrayList<ProfileQuestionsBean> =
        ArrayList<ProfileQuestionsBean>()

    var profileData: ArrayList<ProfileQuestionsBean> = arrayListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(activity).inflate(R.layout.profile_question_answer_item2, null)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mContent[position]
        if (null != holder.questionTextView) holder.questionTextView?.setText(item.message)
        // A non-empty answers list shows the checked choices once the question is completed, or
        // "--" before that; a null or empty list falls back to answerValue.
        if (null != item.answers && item.answers!!.size > 0) {
            if (null != holder.answerTextView) {
                val answers: CharSequence = if (item.completed) {
                    convertAnswersToString(item.answers!!)
                } else {
                    "--"
                }
                holder.answerTextView?.setText(answers)
            }

        } else {
            if (null != holder.answerTextView) {
                holder.answerTextView?.setText(item.answerValue)
            }
        }
    }

    override fun getItemCount(): Int {
        return mContent.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var questionTextView: TextView = itemView.findViewById(R.id.questionTextView)
        var answerTextView: TextView = itemView.findViewById(R.id.answerTextView)

    }

    /**
     * Builds one line per checked answer, adding its answerValue in parentheses when non-null;
     * unchecked answers are skipped. For example, checked "Car" with value "2" and checked "Bike"
     * with no value give "Car (2)\nBike".
     */
    fun convertAnswersToString(answers: ArrayList<ProfileAnswersBean>): String {

        val output = StringBuilder()

        for (answer in answers) {
            if (answer.checked) {
                output.append(answer.message)
                if (null != answer.answerValue) output.append(" (" + answer.answerValue + ")")
                output.append("\n")
            }
        }
        // Removes the trailing newline; the result is an empty string when nothing is checked.
        if (output.isNotEmpty()) output.deleteCharAt(output.length - 1)

        return output.toString()
    }

    /**
     * Clears and refills mContent in place, so profileData always precedes content in the
     * displayed order.
     */
    fun setContent(content: ArrayList<ProfileQuestionsBean>) {
        mContent.clear()
        for (item in profileData) {
            mContent.add(item)
        }
        mContent.addAll(content)
        notifyDataSetChanged()
    }

    fun addProfileData(questionsBeans: ArrayList<ProfileQuestionsBean>) {
        this.profileData.clear()
        this.profileData = questionsBeans
        notifyDataSetChanged()
    }
}
