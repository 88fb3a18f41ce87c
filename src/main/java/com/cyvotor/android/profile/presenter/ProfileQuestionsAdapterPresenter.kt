/*
 * Drives a paged profile questionnaire. instantiateItem builds one page per unanswered question,
 * and processProfileQuestion hands each question to the builder for its type. Listeners on each
 * page record picks into three shared collections: single-choice answers in one map keyed by
 * question, check-box picks as a list of one-entry maps, and free text as one-entry maps keyed by
 * answer id. Each record also updates the checked flags on the view's question list, so rebuilt
 * pages show current picks. On submit, previously answered questions are replayed with no view
 * holder, and the three collections are merged into one list handed to the view.
 */
package com.cyvotor.android.profile.presenter

import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.cyvotor.android.FCApp
import com.cyvotor.android.analytics.EventDetails
import com.cyvotor.android.analytics.EventName
import com.cyvotor.android.analytics.EventProperty
import com.cyvotor.android.api.model.ProfileAnswersBean
import com.cyvotor.android.api.model.ProfileQuestionType
import com.cyvotor.android.api.model.ProfileQuestionsBean
import com.cyvotor.android.helper.JsonHelper
import com.cyvotor.android.helper.KeyboardHelper
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.helper.filterOutNonAnsweredQuestions
import com.cyvotor.android.library.R
import com.cyvotor.android.profile.adapter.ProfileChoicesAdapter
import com.cyvotor.android.profile.adapter.ProfileQuestionsAdapter.ViewHolder
import com.cyvotor.android.profile.view.ProfileQuestionsAdapterView
import org.jetbrains.anko.hintTextColor

/**
 * Keeps the answer state for a whole pager session, so one instance must serve every page; each
 * page's listeners write into the shared collections below, and the submit path reads them.
 */
class ProfileQuestionsAdapterPresenter(view: ProfileQuestionsAdapterView) {
    val TAG = "CategoriesAdapterPresenter"

    /**
     * Holds one single-entry map per check-box pick, such as question_4 to 17. At submit it also
     * receives the single-answer map and the answer-text maps, and that merged list is what is
     * returned.
     */
    var mapQuestionsAndDuplicateAnswers = ArrayList<HashMap<String, String>>()
    /**
     * Holds one entry per question key for drop-down, text-box and radio answers; a later pick for
     * the same key replaces the earlier one.
     */
    var mapQuestionsSingleAnswers: HashMap<String, String> = HashMap()
    /**
     * Each map holds exactly one key of the form answer_value_<answer id>; recordAnswerText relies
     * on that by reading only the first key.
     */
    var mapListAnswerText: ArrayList<HashMap<String, String>> = ArrayList()
    /**
     * Set by instantiateItem to the question of the page being built; the per-type builders take
     * the question as a parameter instead.
     */
    lateinit var profileQuestion: ProfileQuestionsBean
    var mView: ProfileQuestionsAdapterView = view

    /**
     * Construct the text block after a change has been made and set the boolean flag.
     */
    private fun processTextBox(
        viewHolder: ViewHolder?,
        profileQuestion: ProfileQuestionsBean
    ) {
        // The text box is shown for every text question; a null holder skips all view work in this
        // method.
        viewHolder?.editText.apply {
            this?.visibility = View.VISIBLE
        }
        profileQuestion.answerValue?.let {
            // An empty field means the page is being built for the first time, and no field means
            // the final submit; the stored answer is recorded only then.
            if (viewHolder?.editText?.text?.toString().isNullOrEmpty()) {
                recordQuestionAnswer(profileQuestion, it)
            }
            // setText runs before this call adds its watcher, so loading the stored answer does
            // not fire that watcher.
            viewHolder?.editText?.setText(it)
        }
        // A watcher is added on each call, so every edit marks the question completed and rewrites
        // its single answer under question_<id>.
        viewHolder?.editText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                profileQuestion.completed = true
                // Kept on the question, so the final submit and a rebuilt page use the edit, not
                // the answer loaded from the server.
                profileQuestion.answerValue = s.toString()
                Logger.i(
                    TAG,
                    String.format(
                        "Changed answer for question: %s to be: %s",
                        profileQuestion.message,
                        s.toString()
                    )
                )
                recordQuestionAnswer(profileQuestion, s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }



    /**
     * Construct the drop down menu and set the boolean flag.
     */
    private fun processDropDownMenu(
        viewHolder: ViewHolder?,
        profileQuestion: ProfileQuestionsBean
    ) {
        // Counts the choices here, and is reset and reused as a scan index inside the dialog
        // callback.
        var counter = 0

        val spinnerArray = ArrayList<String>()

        // Locate the pre-selected item and construct the map for that answer.
        spinnerArray.add(mView.activity!!.getString(R.string.select_an_option))
        // A checked choice is recorded as the single answer; if several are checked, the last one
        // wins, since each overwrites the same key.
        profileQuestion.answers!!.forEach { choice ->
            if (choice.checked) {
                recordQuestionAnswer(profileQuestion, choice.id.toString())
            }
            spinnerArray.add(choice.message!!)

            counter++
        }

        // View work runs only with a holder; the final submit passes null, so only the recording
        // above happens.
        viewHolder?.let { spinner ->

            spinner.spinner.visibility = View.VISIBLE

            // Uses the light text layout for the closed spinner, while the dialog list uses the
            // dark one.
            val adapter = ArrayAdapter(
                mView.activity!!,
                R.layout.light_text_view, spinnerArray
            )
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinner.spinner.adapter = adapter

            // Select the item based on user pick, edit mode.
            // Offset by one for the prompt item at the top of the list.
            profileQuestion.answers!!.forEachIndexed { index, choice ->
                if (choice.checked) {
                    spinner.spinner.setSelection(index + 1)
                }
            }

            // Replaces the spinner's own popup: on finger lift the choice dialog opens and true is
            // returned, consuming the event so the platform list is not shown; other touch actions
            // return false and pass through.
            spinner.spinner.setOnTouchListener(object : View.OnTouchListener {

                override fun onTouch(
                    v: View?,
                    event: MotionEvent?
                ): Boolean {
                    if (event?.action == MotionEvent.ACTION_UP) {
                        mView.activity!!.runOnUiThread {
                            // The callback receives the picked message; the dialog has already
                            // recorded the answer itself before this runs.
                            showAlertDialogSpinner(profileQuestion) { currentAnswerString ->
                                // Select the item based on user pick.
                                counter = 0
                                // The scan matches the message exactly and case-sensitively; with
                                // no match foundIdx stays 0, which selects the first choice.
                                // Example: the third choice matches at counter 2 and is selected
                                // at position 3.
                                var foundIdx = 0
                                for (choice in profileQuestion.answers!!) {
                                    if (choice.message == currentAnswerString) {
                                        foundIdx = counter
                                        break
                                    }
                                    counter++
                                }
                                spinner.spinner.setSelection(foundIdx + 1)
                            }
                        }

                        return true
                    }
                    return false
                }
            })
        }
    }

    /**
     * Construct the check boxes and set the boolean flag for them. If the text block exists, construct it and set the boolean flag.
     */
    private fun processCheckBoxes(
        viewHolder: ViewHolder?,
        profileQuestion: ProfileQuestionsBean
    ) {
        // Seeds an answer-text entry for text-required choices of plain check-box questions before
        // the checked loop runs.
        addEmptyTextValues(viewHolder, profileQuestion)

        // For each checked choice the whole answer list is walked again, so with k checked choices
        // every pick is recorded k times; recordQuestionDuplicateAnswers drops the repeats by
        // matching key and value. Example: choices 5 and 6 checked give two passes but only two
        // maps, question_<id> to 5 and to 6.
        profileQuestion.answers!!.filter { choice ->
            choice.checked
        }.forEach { choice ->
            profileQuestion.completed = true
            profileQuestion.answers!!.forEach { answer ->
                if (answer.checked) {
                    recordQuestionDuplicateAnswers(profileQuestion, answer.id.toString())
                }
                if (answer.textRequired) {
                    // Text-required choices get their text stored, or an empty string when no
                    // value is set.
                    recordAnswerText(answer.id.toString(), answer.answerValue ?: "")
                }
            }
        }
        viewHolder?.let { view ->
            view.answersListView!!.visibility = View.VISIBLE
            // The listener is installed before setAnswers hands the choices to the adapter, and
            // the adapter is also given the question.
            view.mAnswersAdapter!!.setCheckBoxListener(object : ProfileChoicesAdapter.CheckBoxListener {

                override fun onCheckedChange(
                    isChecked: Boolean,
                    choice: ProfileAnswersBean,
                    questionType: ProfileQuestionType
                ) {
                    Logger.i(TAG, "onCheckedChange")
                    // Only plain check boxes update the shared maps here under this question; grid
                    // check boxes rely on the pass below, which finds the question that owns the
                    // choice.
                    if (questionType == ProfileQuestionType.CHECK_BOX) {
                        if (isChecked) {
                            recordQuestionDuplicateAnswers(profileQuestion, choice.id.toString())
                        } else {
                            removeQuestionDuplicateAnswers(profileQuestion, choice.id.toString())
                        }
                        // Stores text for every toggled choice, not only text-required ones, using
                        // an empty string when the choice has none.
                        recordAnswerText(choice.id.toString(), choice.answerValue ?: "")
                    }

                    // Searches every question in the view's list for the toggled choice, matching
                    // both answer id and question id, so a grid row is found under its own
                    // question.
                    mView.nonAnsweredProfileQuestions.filter {
                        Logger.i(
                            TAG,
                            String.format("Choices: %s", it.choices)
                        )
                        it.answers != null
                    }.forEach { question ->


                        question.answers!!.filter {
                            Logger.i(
                                TAG,
                                String.format("it.id= %s  choice.id= %s", it.id, choice.id)
                            )
                            it.id == choice.id && it.questionId == choice.questionId
                        }.forEach {
                            if (isChecked) {
                                Logger.i(TAG, String.format("Adding choice: %s", choice.id))
                                recordQuestionDuplicateAnswers(question, choice.id.toString())
                                // This return leaves onCheckedChange itself, since forEach is
                                // inline; after the first match on a check, no further questions
                                // are visited.
                                return
                            } else {
                                Logger.i(TAG, String.format("Removing choice: %s", choice.id))
                                removeQuestionDuplicateAnswers(question, choice.id.toString())
                                // Unchecking keeps the question completed only while some choice
                                // is still checked; removeQuestionDuplicateAnswers has already
                                // cleared this choice's flag through overrideAnswerInContentList.
                                question.completed = question.answers!!.any { answer -> answer.checked }
                            }
                        }
                    }
                }

                // Forwards text typed into a choice's text field to the shared answer-text list.
                override fun recordAnswerText_(answerId: String, value: String) {
                    recordAnswerText(answerId, value)
                }
            }, profileQuestion)
            view.mAnswersAdapter!!.setAnswers(profileQuestion.answers!!)
        }
    }

    /**
     * Construct the radio buttons and set the boolean flag.
     */
    private fun processRadioButtons(
        viewHolder: ViewHolder?,
        profileQuestion: ProfileQuestionsBean
    ) {
        // Text entries are seeded first, so a text-required radio choice is submitted even when
        // left blank.
        addEmptyTextValues(viewHolder, profileQuestion)
        viewHolder?.let { rButtons ->
            rButtons.radioGroup.removeAllViews()
            rButtons.radioGroup.visibility = View.VISIBLE
        }


        // Each choice gets its own inflated row holding a radio button and a text field; the text
        // field stays hidden unless the choice needs text.
        profileQuestion.answers!!.forEachIndexed { index, answer ->
            Logger.i(TAG, String.format("processRadioButtons answer: %s", answer.message))
            val layout =
                mView.activity!!.layoutInflater
                    .inflate(R.layout.profile_answer_radio_button, null) as LinearLayout
            val radioButton = layout.findViewById<View>(R.id.checkBox) as RadioButton
            val editText = layout.findViewById<View>(R.id.editText) as TextView
            editText.visibility = View.GONE
            viewHolder?.let {
                val params = RadioGroup.LayoutParams(mView.activity!!, null)
                val margin =
                    mView.activity!!.resources.getDimension(R.dimen.checkbox_margin_top).toInt()
                params.setMargins(0, margin, 0, margin)
                radioButton.layoutParams = params
                // The button id is the choice index, which the group's check calls below use to
                // select it.
                radioButton.id = index
                radioButton.text = answer.message
                // A text-required choice shows its label in the text field instead of on the
                // button, then shows any saved value with a hint.
                if (answer.textRequired) {
                    radioButton.text = ""
                    editText.text = answer.message
                    editText.visibility = View.VISIBLE
                    // Seeds the text entry from the saved value, then from the typed input, and
                    // otherwise from an empty string.
                    recordAnswerText(answer.id.toString(), answer.answerValue ?: answer.textInput ?: "")
                    // Overwrites the label just set; when answerValue is null the field is empty
                    // and the hint shows.
                    editText.text = answer.answerValue
                    editText.hint = mView.activity!!.getString(R.string.other_please_specify)
                    editText.hintTextColor = Color.WHITE
                    editText.addTextChangedListener(object : TextWatcher {
                        override fun beforeTextChanged(
                            text: CharSequence?,
                            start: Int,
                            count: Int,
                            after: Int
                        ) {
                        }

                        override fun onTextChanged(
                            text: CharSequence?,
                            start: Int,
                            before: Int,
                            count: Int
                        ) {

                        }

                        // Each edit updates the shared answer-text entry and both text fields on
                        // the choice.
                        override fun afterTextChanged(editable: Editable?) {
                            recordAnswerText(answer.id.toString(), editable.toString())
                            answer.textInput = editable.toString()
                            // Kept as the answer value too, so a rebuilt page records and shows
                            // the edit, not the answer loaded from the server.
                            answer.answerValue = editable.toString()
                        }

                    })
                }
            }
            // A choice already marked checked is selected in the group and recorded as the
            // question's single answer.
            if (answer.checked) {
                radioButton.isChecked = true
                viewHolder?.let {
                    it.radioGroup?.check(radioButton.id)
                }
                recordQuestionAnswer(profileQuestion, answer.id.toString())
            }
            // Only a check records an answer; an uncheck just clears the flag on the choice, since
            // the next checked button overwrites the single answer anyway.
            radioButton.setOnCheckedChangeListener { buttonView, isChecked ->
                answer.checked = isChecked
                Logger.i(
                    TAG,
                    String.format(
                        "Changed answer for question: %s to be: %s checked: %s",
                        profileQuestion.message,
                        answer.message,
                        isChecked
                    )
                )
                if (isChecked) {
                    recordQuestionAnswer(profileQuestion, answer.id.toString())
                    // A text-required choice moves focus to its text field and opens the keyboard.
                    if (answer.textRequired) {
                        editText.requestFocus()
                        mView.activity?.let {
                            KeyboardHelper.showKeyboard(
                                it,
                                buttonView
                            )
                        }
                    }
                }
            }
            // The button sits inside a row layout rather than directly in the group, so a click
            // marks it checked and calls check on the group with its index id.
            radioButton.setOnClickListener {
                radioButton.isChecked = true
                viewHolder?.let {
                    it.radioGroup?.check(radioButton.id)
                }
            }

            viewHolder?.let {
                it.radioGroup.addView(layout)
                // Any change in the group marks the question completed; the listener is set again
                // for each row, each time with the same effect.
                it.radioGroup.setOnCheckedChangeListener { _, _ ->
                    profileQuestion.completed = true
                }
            }
        }
    }


    /**
     * True when the pager shows its first page.
     */
    private val isOnFirstPage: Boolean
        get() = mView.viewPager.currentItem == 0

    /**
     * True when the pager shows its last page, the one at count - 1.
     */
    private val isNotOnLastPage: Boolean
        get() = mView.viewPager.currentItem == mView.viewPager.adapter!!.count - 1

    private fun previousPage() {
        mView.viewPager.currentItem = mView.viewPager.currentItem - 1
    }

    /**
     * Pager positions index the unanswered-question list, and this reads the required flag of the
     * question at that position.
     */
    private fun isRequiredQuestion(questionPosition: Int): Boolean {
        return mView.nonAnsweredProfileQuestions[questionPosition].answerRequired
    }

    /**
     * Reads the completed flag that the recording methods set.
     */
    private fun completedTheQuestion(questionPosition: Int): Boolean {
        val profileQuestion = mView.nonAnsweredProfileQuestions[questionPosition]
        return mView.nonAnsweredProfileQuestions[questionPosition].completed
    }

    private fun nextPage() {
        mView.viewPager.currentItem = mView.viewPager.currentItem + 1
    }

    /**
     * Submits without moving pages; used by the button of the last required question.
     */
    private fun onSubmitRequiredClicked() {
        mView.onCompletedQuestions(getFinalMapOfQuestionsAndAnswers())
    }

    /**
     * Moves to the next page, or on the last page hands the final answers to the view, then logs
     * progress. Example: with 5 pages, page 1 gives counter 2 and 2 * 100 / 4 = 50 percent, and
     * page 4 gives 100. Integer division truncates, and a single page logs nothing, which avoids
     * dividing by zero.
     */
    private fun onSubmitButtonClicked() {
        var counter = 0
        if (mView.viewPager.currentItem < mView.viewPager.adapter!!.count - 1) {
            counter = mView.viewPager.currentItem + 1
            mView.viewPager.currentItem = counter
        } else if (mView.viewPager.currentItem == mView.viewPager.adapter!!.count - 1) {
            counter = mView.viewPager.adapter!!.count - 1
            mView.onCompletedQuestions(getFinalMapOfQuestionsAndAnswers())
        }

        if (mView.viewPager.adapter!!.count > 1) {
            val percentageCompleted =
                counter * 100 / (mView.viewPager.adapter!!.count - 1)
            FCApp.analyticsManager?.logEvent(EventDetails(EventName.COMPLETED_PROFILE_QUESTION)
                .withProperties(EventProperty.getCompletedProfileQuestionsProperties(percentageCompleted)))
        }
    }

    /**
     * Build the final list of question/answer maps, including the answer text fields.
     */
    private fun getFinalMapOfQuestionsAndAnswers(): List<Map<String, String>> {
        // Process the previously answered questions so their answers are included.
        mView.answeredQuestions?.let {
            // Replays each answered question with no view holder, so its stored picks and text go
            // into the shared maps without touching any view.
            it.filterOutNonAnsweredQuestions()
        }?.forEach { question ->
            processProfileQuestion(null, question)
        }
        // Construct the final map of questions/answers to be sent back to the presenter.
        mapQuestionsAndDuplicateAnswers.removeAll { m ->
            m === mapQuestionsSingleAnswers || mapListAnswerText.any { it === m }
        }
        // The identity removal just above keeps the single-answer map and the text maps from being
        // added twice when this runs more than once; the single-answer map goes in as one
        // multi-entry map.
        mapQuestionsAndDuplicateAnswers.add(mapQuestionsSingleAnswers)
        mapQuestionsAndDuplicateAnswers.addAll(mapListAnswerText)

        // Runs after the merge, so the text maps now in the final list are the ones it scans.
        purgeAnswerTextIfNeeded()
        Logger.i(
            "Answered",
            JsonHelper.convertToString(mapQuestionsAndDuplicateAnswers)
        )
        // Returns the shared list itself, so later picks also change what the caller received.
        return mapQuestionsAndDuplicateAnswers
    }

    /**
     * Construct the map for the processed text block.
     */
    private fun mapAnswerText(answerId: String, value: String?): HashMap<String, String> {
        // A null value becomes an empty string. Example: answer id 42 with value Blue gives
        // answer_value_42 to Blue.
        val answerValue = value ?: ""
        val key = String.format("answer_value_%s", answerId)
        return hashMapOf<String, String>().also { map ->
            map[key] = answerValue
        }
    }

    /**
     * Update the stored text of the given answer, or add a new entry when none exists yet.
     */
    private fun recordAnswerText(answerId: String, value: String) {
        // Finds the map whose only key matches and updates it in place, or appends a new one-entry
        // map when none matches, so each answer id has at most one text entry.
        var found = false
        val answerKey = String.format("answer_value_%s", answerId)
        for (map in mapListAnswerText) {
            val key = map.keys.first()
            if (key == answerKey) {
                map[key] = value
                found = true
                break
            }
        }

        if (!found) {
            mapListAnswerText.add(mapAnswerText(answerId, value))
        }
    }

    /**
     * Gathers answer-text maps whose key contains the first value of a non-empty map in the final
     * list but not the word value, then removes those maps from the final list; empty maps left by
     * removals are skipped.
     */
    private fun purgeAnswerTextIfNeeded() {
        val listToRemove = ArrayList<HashMap<String, String>>()
        mapQuestionsAndDuplicateAnswers.filter { map ->
            map.values.isNotEmpty()
        }.forEach { map ->
            val value = map.values.elementAt(0)
            mapListAnswerText.filter { answers ->
                val key = answers.keys.elementAt(0)
                key.contains(value) && !key.contains("value")
            }.forEach { answers ->
                listToRemove.add(answers)
            }
        }
        listToRemove.forEach { map ->
            mapQuestionsAndDuplicateAnswers.remove(map)
        }
    }

    /**
     * Construct the map key for the given question.
     */
    private fun constructKeyValueFromQuestion(profileQuestion: ProfileQuestionsBean): String {
        // grid questions need to have complex a unique key in case questions with the same text appear
        // for different choices
        return if (profileQuestion.questionType == ProfileQuestionType.GRID_RADIO_BUTTON ||
            profileQuestion.questionType == ProfileQuestionType.GRID_CHECK_BOX
        ) {
            // Example: grid question 8 on choice 3 gives question_8_choice_3, while other types
            // give question_8.
            String.format(
                "question_%s_choice_%s",
                profileQuestion.id, profileQuestion.choiceId
            )
        } else {
            String.format("question_%s", profileQuestion.id)
        }
    }

    /**
     * Deletes every entry that matches the question key and answer id, ignoring case, then clears
     * that answer's checked flag in the view's list; a map emptied this way stays in the list.
     */
    private fun removeQuestionDuplicateAnswers(
        profileQuestion: ProfileQuestionsBean,
        keyValue: String
    ) {
        val key = constructKeyValueFromQuestion(profileQuestion)
        mapQuestionsAndDuplicateAnswers.forEach { map ->
            map.entries.forEach { child ->
                val k = child.key
                val v = child.value
                if (k.equals(key, ignoreCase = true) && v.equals(keyValue, ignoreCase = true)) {
                    map.remove(k)
                    Logger.i(
                        TAG,
                        String.format(
                            "removeQuestionAnswer question: %s, answer: %s",
                            k,
                            v
                        )
                    )
                }
            }
        }
        overrideAnswerInContentList(profileQuestion.id, keyValue, false)
        printQuestions()
    }

    /**
     * Marks the question completed and appends a one-entry map unless the same key and value pair,
     * compared ignoring case, is already present; then sets that answer's checked flag.
     */
    private fun recordQuestionDuplicateAnswers(
        profileQuestion: ProfileQuestionsBean,
        keyValue: String
    ) {
        Logger.i(
            TAG,
            String.format(
                "recordQuestionDuplicateAnswers question: %s, answer: %s",
                profileQuestion.message,
                keyValue
            )
        )
        profileQuestion.completed = true
        val map = hashMapOf<String, String>()
        val key = constructKeyValueFromQuestion(profileQuestion)
        map[key] = keyValue
        var found = false
        mapQuestionsAndDuplicateAnswers.forEach { m ->
            m.entries.forEach { child ->
                val k = child.key
                val v = child.value
                if (k.equals(key, ignoreCase = true) && v.equals(keyValue, ignoreCase = true)) {
                    found = true
                }
            }
        }

        if (!found) {
            mapQuestionsAndDuplicateAnswers.add(map)
        }
        overrideAnswerInContentList(profileQuestion.id, keyValue, true)
        printQuestions()
    }

    /**
     * Finds every question in the view's list with this id and sets the checked flag of the answer
     * whose id matches; questions without answers are searched through the answers of their
     * choices instead.
     */
    private fun overrideAnswerInContentList(questionId: Int, answerId: String, value: Boolean) {
        Logger.i(
            TAG,
            String.format(
                "overrideAnswerInContentList question: %s, answer: %s",
                questionId,
                answerId
            )
        )
        mView.nonAnsweredProfileQuestions.forEach { profileQuestion ->
            if (profileQuestion.id == questionId) {
                if (profileQuestion.answers != null) {
                    profileQuestion.answers!!.filter { choice ->
                        choice.id.toString().equals(answerId, ignoreCase = true)
                    }.forEach { answer ->
                        answer.checked = value
                        Logger.i(
                            TAG,
                            String.format(
                                "overrideAnswerInContentList 1 set to %s question: %s, answer: %s",
                                value,
                                questionId,
                                JsonHelper.convertToString(profileQuestion)
                            )
                        )
                    }

                    // Drop downs and radio buttons only allow one selection.
                    if (profileQuestion.questionType == ProfileQuestionType.DROP_DOWN ||
                        profileQuestion.questionType == ProfileQuestionType.RADIO_BUTTON
                    ) {
                        // Example: picking answer 9 on a radio question sets 9 checked and every
                        // other answer unchecked, so a rebuilt page shows one pick.
                        profileQuestion.answers!!.forEach { answer ->
                            if (answer.id.toString() != answerId) {
                                answer.checked = false
                                Logger.i(
                                    TAG,
                                    String.format(
                                        "overrideAnswerInContentList 2 set to %s question: %s, answer: %s",
                                        false,
                                        answer.questionId,
                                        JsonHelper.convertToString(profileQuestion)
                                    )
                                )
                            }
                        }
                    }
                } else {
                    // Grid questions keep their answers under each choice; all of them are
                    // flattened into one list and matched by id.
                    if (profileQuestion.choices != null) {
                        profileQuestion.choices!!.flatMap { choice ->
                            choice.answers!!
                        }.filter { answer ->
                            answer.id.toString().equals(answerId, ignoreCase = true)
                        }.forEach { answer ->
                            answer.checked = value
                            Logger.i(
                                TAG,
                                String.format(
                                    "overrideAnswerInContentList 3 set to %s question: %s, answer: %s",
                                    value,
                                    questionId,
                                    profileQuestion
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Logs every question key and answer pair in the multi-answer list.
     */
    private fun printQuestions() {
        mapQuestionsAndDuplicateAnswers.forEach { m ->
            m.entries.forEach { child ->
                Logger.i(
                    TAG,
                    String.format("question: %s, answer: %s", child.key, child.value)
                )
            }
        }
    }

    /**
     * Single-choice answers overwrite the entry for the question key, so a new pick replaces the
     * old one, and the flags in the view's list follow.
     */
    internal fun recordQuestionAnswer(profileQuestion: ProfileQuestionsBean, keyValue: String?) {
        Logger.i(
            TAG,
            String.format(
                "recordQuestionAnswer question: %s, answer: %s",
                profileQuestion.message,
                keyValue
            )
        )
        profileQuestion.completed = true
        mapQuestionsSingleAnswers[constructKeyValueFromQuestion(profileQuestion)] = keyValue.toString()
        overrideAnswerInContentList(profileQuestion.id, keyValue!!, true)
    }

    /**
     * Identify the type of question and dispatch it the correct method.
     */
    fun processProfileQuestion(
        viewHolder: ViewHolder?,
        profileQuestion: ProfileQuestionsBean
    ) {
        // Types not listed here get no view and record nothing.
        if (profileQuestion.questionType === ProfileQuestionType.DROP_DOWN) {
            processDropDownMenu(viewHolder, profileQuestion)
        } else if (profileQuestion.questionType === ProfileQuestionType.TEXT_BOX) {
            processTextBox(viewHolder, profileQuestion)
        } else if (profileQuestion.questionType === ProfileQuestionType.GRID_CHECK_BOX ||
            profileQuestion.questionType === ProfileQuestionType.CHECK_BOX
        ) {
            processCheckBoxes(viewHolder, profileQuestion)
        } else if (profileQuestion.questionType === ProfileQuestionType.RADIO_BUTTON ||
            profileQuestion.questionType === ProfileQuestionType.GRID_RADIO_BUTTON
        ) {
            processRadioButtons(viewHolder, profileQuestion)
        }
    }

    /**
     * Record the answer text of every text-required choice, using an empty value when none is set.
     */
    private fun addEmptyTextValues(viewHolder: ViewHolder?, profileQuestion: ProfileQuestionsBean) {
        // Only plain radio and check-box questions seed text entries; the grid variants are left
        // out.
        if (profileQuestion.questionType === ProfileQuestionType.RADIO_BUTTON ||
            profileQuestion.questionType === ProfileQuestionType.CHECK_BOX
        ) {
            profileQuestion.answers!!.forEach { choice ->
                if (choice.textRequired) {
                    recordAnswerText(choice.id.toString(), choice.answerValue ?: "")
                }
            }
        }
    }

    /**
     * Display the pop up menu and save the item selected.
     */
    fun showAlertDialogSpinner(
        profileQuestion: ProfileQuestionsBean,
        onSelected: (String) -> Unit
    ) {
        // The dialog lists only choice messages, without the prompt, so a dialog index equals an
        // answer index.
        val spinnerArray = ArrayList<String>()
        profileQuestion.answers!!.forEach {
            spinnerArray.add(it.message!!)
        }
        val adapter =
            ArrayAdapter(
                mView.activity!!,
                R.layout.dark_text_view,
                spinnerArray
            )

        // Opens with the first choice pre-marked. A pick is matched back to an answer by message,
        // ignoring case, with the last match winning; it is then recorded as the single answer,
        // passed to the caller, and the dialog is closed.
        AlertDialog.Builder(mView.activity!!)
            .setSingleChoiceItems(adapter, 0) { dialog, which ->
                Logger.i(TAG, String.format("onItemSelected: %s", spinnerArray[which]))
                // Select the item based on user pick.
                var id: String? = null
                var message = ""
                profileQuestion.answers!!.forEach { choice ->
                    if (spinnerArray[which].equals(choice.message, ignoreCase = true)) {
                        id = choice.id.toString()
                        message = choice.message!!
                        Logger.i(
                            TAG,
                            String.format("Found item id: %s", id)
                        )
                    }
                }
                recordQuestionAnswer(profileQuestion, id)
                onSelected(message)
                dialog?.dismiss()
            }
            .show()
    }

    /**
     * Builds the page for one pager position: inflates the question layout, hides all four answer
     * widgets, lets the type builder show the one it needs, then wires the buttons.
     */
    fun instantiateItem(
        collection: ViewGroup,
        position: Int
    ): Any {
        profileQuestion = mView.nonAnsweredProfileQuestions[position]
        val questionView = LayoutInflater.from(mView.activity)
            .inflate(R.layout.profile_question, collection, false) as ViewGroup

        // Binds the data to the view off the question.
        val viewHolder = ViewHolder(
            questionView,
            mView.activity!!
        )
        viewHolder.questionTextView.text = profileQuestion.message
        viewHolder.answersListView!!.visibility = View.GONE
        viewHolder.radioGroup.visibility = View.GONE
        viewHolder.editText.visibility = View.GONE
        viewHolder.spinner.visibility = View.GONE
        // The back button is hidden on the first page, and its click handler also checks the pager
        // position.
        viewHolder.backButton.visibility = if (position == 0) View.GONE else View.VISIBLE

        processProfileQuestion(viewHolder, profileQuestion)

        // The last required question and the final question both get a Submit button; every other
        // page gets Next, which moves on without checking completion.
        if (profileQuestion.lastRequiredQuestion ||
            mView.nonAnsweredProfileQuestions.size - 1 == position
        ) {
            viewHolder.submitButton.text = mView.activity!!.resources.getString(R.string.submit)
            if (profileQuestion.lastRequiredQuestion) {
                // The last required question submits directly, and only once it is completed.
                viewHolder.submitButton.setOnClickListener {
                    if (completedTheQuestion(position)) {
                        onSubmitRequiredClicked()
                    }
                }
            } else {
                viewHolder.submitButton.setOnClickListener {
                    // Submits when the page is required and completed, or when the pager is on its
                    // last page and the page is either completed or optional.
                    if (isRequiredQuestion(position) && completedTheQuestion(position) ||
                        isNotOnLastPage && completedTheQuestion(position) ||
                        isNotOnLastPage && !isRequiredQuestion(position)
                    ) {
                        onSubmitButtonClicked()
                    }
                }
            }
        } else {
            viewHolder.submitButton.text = mView.activity!!.resources.getString(R.string.next)
            viewHolder.submitButton.setOnClickListener {
                nextPage()
            }
        }
        viewHolder.backButton.setOnClickListener {
            if (!isOnFirstPage) {
                previousPage()
            }
        }
        // The page is added to the container and returned so the caller can identify it.
        collection.addView(questionView)
        return questionView
    }
}
