/*
 * Maps a tapped row of the profile list fragment's adapter to its SCEHealthProfile, then pushes a
 * CCFragProfile set to that profile's id.
 */
package com.velvetro.ccframework.fragment

import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfile

/**
 * A tap on a profile row opens that profile for editing.
 */
internal class OnProfileItemClickListener(private val host: CCHostActivity, private val frag: CCFragProfileList,
                                          rootView: View, inflater: LayoutInflater) : AdapterView.OnItemClickListener {

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The adapter is read from the fragment at tap time; a missing adapter, or a row object
        // that is not a health profile, ends the tap silently.
        val profile = frag.adapter?.getRowDataObject(position) as? SCEHealthProfile ?: return
        // A profile with a null id is not opened, so nothing is pushed.
        val profileId = profile.id ?: return
        val fragProfile = CCFragProfile()
        fragProfile.setHealthProfileId(profileId)
        host.showFragment(fragProfile, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))
    }
}
