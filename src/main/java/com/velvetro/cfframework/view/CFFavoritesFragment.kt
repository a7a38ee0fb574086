/*
 * Shows the favorite contacts in a list and opens a contact when one is tapped. onCreateView
 * inflates the layout and sets up the RecyclerView. Only when the host activity is present does it
 * fetch the activity-scoped CFContactViewModel, attach a CFContactStubAdapter and install a touch
 * listener. A tap looks up the row's stub, asks the model for that individual, logs an analytics
 * event and pushes the "CFContact" view. onStart reports the screen to analytics each time the
 * fragment starts.
 */
package com.velvetro.cfframework.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.ccframework.R
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.velvetro.cfframework.adapter.CFContactStubAdapter
import com.velvetro.cfframework.adapter.CFRecyclerItemClickListener
import com.velvetro.cfframework.viewModel.CFContactViewModel

class CFFavoritesFragment : CCBaseFragment() {
    companion object {
        const val VIEW_NAME = "CFFavorites"
        const val TAG = "CFFavoritesFragment"
    }

    /**
     * Both stay null until onCreateView runs with a host, and the tap handler reads adapter at
     * click time rather than capturing it during setup.
     */
    private var recyclerView: RecyclerView? = null
    private var adapter: CFContactStubAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // Bind the UI
        val view = inflater.inflate(R.layout.cf_frag_favorites, container, false)
        recyclerView = view.findViewById(R.id.rv)
        recyclerView?.layoutManager = LinearLayoutManager(ccHost)
        recyclerView?.itemAnimator = DefaultItemAnimator()

        ccHost?.let { host ->
            title = host.getString(R.string.favorites)

            // Scoping the provider to the host activity gives every fragment on that activity the
            // same CFContactViewModel instance, so state set here is shared with other screens
            // that ask the same activity.
            val factory = ViewModelProvider(host)
            val model: CFContactViewModel = factory.get(CFContactViewModel::class.java)

            // Clears any earlier selection held in the shared model before this list is used.
            model.clearSelected()

            ccHost?.let { host ->
                adapter = CFContactStubAdapter(host)
                recyclerView?.adapter = adapter
            }



            recyclerView?.addOnItemTouchListener(
                CFFavoritesTouchListener(
                    this,
                    host,
                    model,
                    host,
                    object : CFRecyclerItemClickListener.OnItemClickListener {
                        override fun onItemClick(v: View, position: Int) {
                            // If the position yields no stub, the id falls back to 0 and the title
                            // to null rather than throwing.
                            val contactStub = adapter?.getObject(position)
                            model.getIndividual(contactStub?.id?.toLong() ?: 0)
                            val bundle = Bundle()
                            bundle.putString(
                                host.resources.getString(R.string.analytics_event_parameter_category),
                                host.getString(R.string.analytics_event_select_fav))
                            bundle.putString(host.resources.getString(R.string.analytics_event_parameter_title), contactStub?.title)
                            host.customFirebaseEvent(
                                host.resources.getString(R.string.analytics_event_contact_viewed), bundle)
                            val action = ACShowViewAction(host)
                            action.view = "CFContact"
                            action.mode = "push"
                            action.execute()
                        }
                    }
                )
            )
        }
        return view
    }

    override fun onStart() {
        super.onStart()
        ccHost?.let { it.firebaseScreen(it.getString(R.string.analytics_screen_favorites)) }
    }
}
