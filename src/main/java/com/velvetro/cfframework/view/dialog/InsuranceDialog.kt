/*
 * Shows a lookup dialog listing insurance entries from the activity-scoped CFInsuranceViewModel,
 * using the same lookup layout as the city dialog with its own title. onAttach keeps the host
 * activity, and onCreateView relies on it to bind a CFInsuranceAdapter and observe the model's
 * list property. Each list the model emits replaces the adapter's rows and hides the progress bar.
 * Taps and cancel go to listeners built from the same model, dialog and view.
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
import com.velvetro.cfframework.adapter.CFInsuranceAdapter
import com.velvetro.cfframework.model.CFInsurance
import com.velvetro.cfframework.viewModel.CFInsuranceViewModel

class InsuranceDialog : DialogFragment() {

    companion object {
        private const val TAG = "InsuranceDialog"
    }

    /**
     * Set only when onCreateView finds a host, so reading it otherwise throws.
     */
    internal lateinit var adapter: CFInsuranceAdapter
    var progressBar: ProgressBar? = null
    var ccHost: CCHostActivity? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v: View = inflater.inflate(R.layout.cf_dialog_lookup, container, false)

        if (ccHost != null) {
            v.findViewById<TextView>(R.id.title).setText(ccHost!!.getString(R.string.insurance))
            progressBar = v.findViewById(R.id.progress_bar)
            val listView = v.findViewById<ListView>(R.id.list_view)
            adapter = CFInsuranceAdapter(inflater)
            listView.adapter = adapter

            val factory = ViewModelProvider(ccHost!!)
            val model: CFInsuranceViewModel = factory.get(CFInsuranceViewModel::class.java)
            // The observer is tied to viewLifecycleOwner, so it stops receiving lists once the
            // dialog's view is destroyed.
            model.list.observe(viewLifecycleOwner, object: Observer<List<CFInsurance>> {
                override fun onChanged(list: List<CFInsurance>) {
                    adapter.updateList(list)
                    progressBar?.visibility = View.GONE
                }
            })
            listView.onItemClickListener = InsuranceItemClickListener(model, this, v, inflater)
            v.findViewById<TextView>(R.id.btn_cancel).setOnClickListener(
                InsuranceCancelClickListener(model, this, v, inflater)
            )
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
