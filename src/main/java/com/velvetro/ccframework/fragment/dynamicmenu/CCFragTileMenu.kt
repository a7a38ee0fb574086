/*
 * Builds the main tile screen from the host's nav menu, which it reads by position: section 0
 * supplies the main logo, section 1 the social media logo, and the first element of section 2 the
 * optional contact selector. The top grid and the small bottom grid each get an adapter over the
 * whole menu, and their click listeners receive both grids. A notification listener, registered at
 * view creation and removed in onDestroyView, refreshes the host badge. onResume switches the
 * host's side buttons to tutorial and notifications, while onPause and onStop set the left one
 * back.
 */
package com.velvetro.ccframework.fragment.dynamicmenu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.velvetro.acframework.ACHostActivity
import com.velvetro.acframework.data.ACNotificaitonList
import com.velvetro.acframework.data.ACNotification
import com.velvetro.ccframework.R
import com.velvetro.ccframework.adapter.cc.dmenu.CCTileMenuMainAdapter
import com.velvetro.ccframework.adapter.cc.dmenu.CCTileMenuSmallAdapter
import com.velvetro.ccframework.ccapi.CCAPIContentProvider
import com.velvetro.ccframework.ccapi.model.view.CCAPIElement
import com.velvetro.ccframework.ccapi.model.view.CCAPIMenu
import com.velvetro.ccframework.fragment.CCBaseFragment
import com.velvetro.ccframework.util.CCPrefsHelper
import com.velvetro.ccframework.util.SelectedContact
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightGridView

class CCFragTileMenu : CCBaseFragment() {
    internal var topMenuAdapter: CCTileMenuMainAdapter? = null
    internal var bottomMenuAdapter: CCTileMenuSmallAdapter? = null
    private var cp: CCAPIContentProvider? = null
    private var ccPrefsHelper: CCPrefsHelper? = null
    private var selectedContact: SelectedContact? = null
    /**
     * First element of section 2; null when that section or element is missing, which keeps the
     * select-contact group in its layout default state.
     */
    private var contactSelector: CCAPIElement? = null
    private var grpSelectContact: LinearLayout? = null
    private var btnSelectContact: RelativeLayout? = null
    private var btnSelectContactTitle: TextView? = null
    private var btnSelectContactIcon: TextView? = null
    private var menu: CCAPIMenu? = null
    private var btnSelectContactHeader: TextView? = null
    /**
     * Held only so that onDestroyView can unregister the same instance it added.
     */
    private var notificationListener: ACNotificaitonList.ACNotificationListener? = null

    override val backstackTag = TAG

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val rootView = inflater.inflate(R.layout.ac_frag_main_menu, container, false)

        menu = ccHost?.navMenu
        title = menu?.title ?: ""

        cp = ccHost?.apiContentProvider

        val logoMainMenu = rootView.findViewById<ImageView>(R.id.logo_main)
        val logoSocialMedia = rootView.findViewById<ImageView>(R.id.logo_social_media)
        val gridViewMainMenu = rootView.findViewById<View>(R.id.gridview_main_menu) as ExpandableHeightGridView
        val gridViewSocialMedia = rootView.findViewById<ExpandableHeightGridView>(R.id.gridview_social_media)
        grpSelectContact = rootView.findViewById(R.id.btn_selectable_group)
        btnSelectContact = rootView.findViewById(R.id.btn_selectable)
        btnSelectContactTitle = rootView.findViewById(R.id.btn_selectable_text)
        btnSelectContactIcon = rootView.findViewById(R.id.btn_selectable_icon)
        btnSelectContactHeader = rootView.findViewById(R.id.btn_selectable_header)

        try {
            // A missing menu, section or header image makes the !! throw, and a missing section
            // throws IndexOutOfBoundsException; the catch handles both by hiding the logo, so a
            // menu with no sections shows neither logo.
            cp?.setApiDrawable(menu?.sections?.get(0)?.hdr_img!!.toString(), logoMainMenu)
        } catch (e: Exception) {
            e.printStackTrace()
            logoMainMenu.visibility = View.GONE
        }

        try {
            cp?.setApiDrawable(menu?.sections?.get(1)?.hdr_img!!.toString(), logoSocialMedia)
        } catch (e: Exception) {
            e.printStackTrace()
            logoSocialMedia.visibility = View.GONE
        }

        // Only IndexOutOfBoundsException is caught here, because the safe calls already yield null
        // for a null menu or null sections.
        contactSelector = try {
            menu?.sections?.get(2)?.elements?.get(0)
        } catch (e: IndexOutOfBoundsException) {
            null
        }

        val host = ccHost

        if (host != null && contactSelector != null) {
            ccPrefsHelper = host.ccPrefsHelper
            // The local val gives a non-null copy of the field for the listener constructors
            // below.
            val contactSelector = this.contactSelector!!
            var defaultTitle = contactSelector.title
            // Shown as the button text when no contact is chosen: the element's subtitle,
            // otherwise a formatted string built around the element title, using an empty title
            // when that is null.
            val subtitle = contactSelector.subtitle ?: host.getFlexibleString(R.string.with_context_selectable_contact_label_select, contactSelector.title ?: "")

            grpSelectContact?.visibility = View.VISIBLE
            btnSelectContactHeader?.text = defaultTitle
            btnSelectContactIcon?.text = host.getIcon(ACHostActivity.ICONSET_FONTAWESOME, "fa-angle-right")
            btnSelectContactIcon?.typeface = host.typefaceManager?.getTypefaceSafe("fontawesome")

            // Runs before hasSelectedContact so the check below works on a selection that has
            // already been validated against the content provider.
            ccPrefsHelper?.validateSelectedContact(host.apiContentProvider)

            if (ccPrefsHelper?.hasSelectedContact() == true) {
                // There is a valid contact we can use for the title
                selectedContact = ccPrefsHelper?.getSelectedContact()
                val selected = selectedContact
                if (selected != null) {
                    // Specific title for this contact
                    defaultTitle = host.apiContentProvider?.getApiContact(selected.contactId)?.title

                    btnSelectContactTitle?.text = defaultTitle
                    btnSelectContact?.setOnClickListener(SelectedContactClickListener(selected, defaultTitle, contactSelector, host, this, gridViewMainMenu, gridViewSocialMedia))
                }
            } else {
                btnSelectContactTitle?.text = subtitle
                // With no stored contact, the click starts a selection instead of acting on an
                // existing one.
                btnSelectContact?.setOnClickListener(SelectContactClickListener(contactSelector, host, this, gridViewMainMenu, gridViewSocialMedia))
            }
        }

        if (host != null) {
            // A new listener is registered on each view creation and removed in onDestroyView. The
            // badge refreshes only while resumed, and onResume covers updates missed meanwhile.
            notificationListener = object: ACNotificaitonList.ACNotificationListener {
                override fun add(note: ACNotification) {
                    // unimplemented
                }

                override fun remove(note: ACNotification) {
                    // unimplemented
                }

                override fun viewedSizeChange() {
                    // Changes that arrive while the fragment is not resumed are skipped here;
                    // onResume calls updateBadge again to catch up.
                    if (isResumed) {
                        updateBadge(host)
                    }
                }

            }.also { host.notificationList.addListener(it) }
        }


        if (menu != null) {
            // Both adapters are built over the same whole menu; each adapter decides which entries
            // it shows.
            topMenuAdapter = CCTileMenuMainAdapter(menu!!, host!!)
            gridViewMainMenu.isFocusable = false
            gridViewMainMenu.isExpanded = true
            gridViewMainMenu.adapter = topMenuAdapter
            gridViewMainMenu.onItemClickListener = TopMenuItemClickListener(host, this, gridViewMainMenu, gridViewSocialMedia)

            bottomMenuAdapter = CCTileMenuSmallAdapter(menu!!, host)
            gridViewSocialMedia.isFocusable = false
            gridViewSocialMedia.isExpanded = true
            gridViewSocialMedia.adapter = bottomMenuAdapter
            // One column per item puts every small tile in a single row, so 4 social items give 4
            // columns.
            gridViewSocialMedia.numColumns = bottomMenuAdapter?.count ?: 0
            gridViewSocialMedia.onItemClickListener = BottomMenuItemClickListener(host, this, gridViewMainMenu, gridViewSocialMedia)
        }

        if (host != null && host.isTopLevelView()) {
            host.hideLeftNav()
        }
        return rootView
    }

    internal fun updateBadge(host: ACHostActivity) {
        val numUnseen = host.notificationList.getUnviewedSize()
        // With 3 unviewed notifications the badge reads "3"; with 0 the text is set empty.
        host.setBadgeText(if (numUnseen > 0) numUnseen.toString() else "")
    }

    override fun onResume() {
        super.onResume()
        val host = ccHost
        if (host != null) {
            host.setRightNavToTutorial()
            // When the API version is missing or its notifications_menu is 0, the left button is
            // not switched to notifications and the badge is not updated.
            val numNotifications = host.apiContentProvider?.getApiVer()?.notifications_menu ?: 0
            if (numNotifications != 0) {
                host.setLeftNavToNotifications()
                updateBadge(host )
            }
        }
    }

    override fun onPause() {
        super.onPause()
        val host = ccHost
        if (host != null) {
            // Once this menu leaves the foreground, the host's left button goes back to a back
            // button, undoing what onResume set; onStop repeats this.
            host.setLeftNavToBack()
        }
    }

    override fun onStop() {
        super.onStop()

        val host = ccHost
        if (host != null) {
            host.setLeftNavToBack()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removes the listener added in onCreateView, so each view creation leaves at most one
        // registered listener.
        notificationListener?.let { ccHost?.notificationList?.removeListener(it) }
    }

    override fun onStart() {
        super.onStart()
        // Logs the screen under a fixed string resource, not the menu title.
        firebaseScreenView(ccHost?.getString(R.string.analytics_screen_main_menu))
    }

    companion object {
        private const val TAG = "CCFragTileMenu"
    }
}
