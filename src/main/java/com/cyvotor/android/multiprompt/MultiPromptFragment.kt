/*
 * Shows a list of description blocks taken from a MultiPrompts object. newInstance stores the
 * prompts as JSON in the fragment arguments. onCreateView decodes them, inflates the layout,
 * attaches a DescriptionBlocksAdapter to the list and hands it the prompts' non-null blocks. The
 * prompts, list and adapter are kept in the companion object, so every instance of this fragment
 * reads and writes the same three fields.
 */
package com.cyvotor.android.multiprompt

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.cyvotor.android.activity.adapter.DescriptionBlocksAdapter
import com.cyvotor.android.helper.JsonHelper
import com.cyvotor.android.library.R

class MultiPromptFragment : Fragment() {

    companion object {
        private const val ARG_PARAM = "param"

        private var prompts: MultiPromptActivity.MultiPrompts? = null
        private var descriptionBlockList: RecyclerView? = null
        private var adapter: DescriptionBlocksAdapter? = null

        fun newInstance(prompts: MultiPromptActivity.MultiPrompts): MultiPromptFragment {
            val fragment = MultiPromptFragment()
            val args = Bundle()
            // Kept as a JSON string in the arguments Bundle so the prompts come back when the
            // system recreates the fragment.
            args.putString(ARG_PARAM, JsonHelper.convertToString(prompts))
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        arguments?.let {
            prompts = JsonHelper.fromJson(it.getString(ARG_PARAM), MultiPromptActivity.MultiPrompts::class.java)
        }

        val view = inflater.inflate(R.layout.multiprompt_fragment, container, false)
        descriptionBlockList = view.findViewById(R.id.descriptionBlockList)

        adapter = DescriptionBlocksAdapter(requireActivity(), null) {
        }
        descriptionBlockList?.adapter = adapter

        // Prompts whose block is null are dropped; the !! on the next line throws when the decoded
        // prompts or their prompts list are null.
        val blockV2List = prompts?.prompts?.mapNotNull{ it.block }
        val blocks = ArrayList(blockV2List!!)
        adapter?.setData(blocks)

        return view
    }
}
