/*
 * Lists the specialties from the activity-scoped CFSpecialtyViewModel and lets the user pick one.
 * onAttach keeps the host activity, which onCreateView needs: without a CCHostActivity the layout
 * is returned with no title, list or buttons wired. The list observer fills the adapter and hides
 * the progress bar. A row tap goes to SpecialtyItemClickListener, which stores the index and the
 * item in the view model and closes the dialog, and cancel only closes it.
 */
package com.velvetro.cfframework.view.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.cfframework.adapter.CFSpecialtyAdapter
import com.velvetro.cfframework.model.CFSpecialty
import com.velvetro.cfframework.viewModel.CFSpecialtyViewModel

/**
 * Specialty lookup over the server's specialty list, made as the insurance and city dialogs are.
 */
class SpecialtyDialog : DialogFragment() {

    /**
     * Set only in onCreateView when a host exists; SpecialtyItemClickListener reads it, and that
     * listener is installed only in the same branch.
     */
    internal lateinit var adapter: CFSpecialtyAdapter
    var progressBar: ProgressBar? = null
    var ccHost: CCHostActivity? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v: View = inflater.inflate(R.layout.cf_dialog_lookup, container, false)

        // onAttach runs before onCreateView, so ccHost is already set here whenever the context is
        // a CCHostActivity.
        if (ccHost != null) {
            v.findViewById<TextView>(R.id.title).setText(ccHost!!.getString(R.string.specialty))
            progressBar = v.findViewById(R.id.progress_bar)
            val listView = v.findViewById<ListView>(R.id.list_view)
            adapter = CFSpecialtyAdapter(inflater)
            listView.adapter = adapter

            val model: CFSpecialtyViewModel = ViewModelProvider(ccHost!!).get(CFSpecialtyViewModel::class.java)
            model.list.observe(viewLifecycleOwner, object: Observer<List<CFSpecialty>> {
                // Every list replaces the adapter's contents, and the first one hides the bar,
                // even when it is empty.
                override fun onChanged(list: List<CFSpecialty>) {
                    adapter.updateList(list)
                    progressBar?.visibility = View.GONE
                }
            })
            listView.onItemClickListener = SpecialtyItemClickListener(model, this)
            v.findViewById<TextView>(R.id.btn_cancel).setOnClickListener(SpecialtyCancelClickListener(this))
        }
        return v
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is CCHostActivity) {
            ccHost = context
        }
    }
}
