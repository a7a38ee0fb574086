/*
 * Shows a lookup dialog listing cities from the activity-scoped CFCityViewModel. onAttach captures
 * the host activity, and onCreateView, which runs after it, uses that host to title the dialog,
 * bind a CFCityAdapter to the list and observe the model's city list. Each emitted list replaces
 * the adapter's contents and hides the progress bar. Item taps and the cancel button go to
 * separate listeners that share the same model, dialog and view.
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
import com.velvetro.cfframework.adapter.CFCityAdapter
import com.velvetro.cfframework.model.CFCity
import com.velvetro.cfframework.viewModel.CFCityViewModel

class CityDialog : DialogFragment() {
    companion object {
        private const val TAG = "SpecialtyDialog"
    }

    /**
     * Assigned only when onCreateView finds a host; without one it stays uninitialized and reading
     * it throws.
     */
    lateinit var adapter: CFCityAdapter
    var progressBar: ProgressBar? = null
    var ccHost: CCHostActivity? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v: View = inflater.inflate(R.layout.cf_dialog_lookup, container, false)

        if (ccHost != null) {
            v.findViewById<TextView>(R.id.title).setText(ccHost!!.getString(R.string.city))
            progressBar = v.findViewById(R.id.progress_bar)
            val listView = v.findViewById<ListView>(R.id.list_view)
            adapter = CFCityAdapter(inflater)
            listView.adapter = adapter

            val factory = ViewModelProvider(ccHost!!)
            val model: CFCityViewModel = factory.get(CFCityViewModel::class.java)
            // Observing with viewLifecycleOwner stops updates once the dialog's view is destroyed,
            // so the adapter is not fed after its view is gone.
            model.getList().observe(viewLifecycleOwner, object: Observer<List<CFCity>> {
                override fun onChanged(list: List<CFCity>) {
                    adapter.updateList(list)
                    progressBar?.visibility = View.GONE
                }
            })
            listView.onItemClickListener = CityItemClickListener(model, this, v, inflater)
            v.findViewById<TextView>(R.id.btn_cancel).setOnClickListener(
                CityCancelClickListener(model, this, v, inflater)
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
