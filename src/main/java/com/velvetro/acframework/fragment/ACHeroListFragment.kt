/*
 * Screen showing a hero image, a header and a list of action rows described by a JSON file. When
 * no list is set, onCreateView loads one from the resource named by showViewAction. It then binds
 * the image, the header text and the cells to an ACHeroListAdapter. A row tap first passes the
 * element to the onItemClicked hook, then runs the element's action, and only an action that
 * reports it was not processed reaches handleCustomAction. Subclasses can add rows in code through
 * addActionElement, which wraps a title and a target view name in a show-view action.
 */
package com.velvetro.acframework.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.velvetro.acframework.R
import com.velvetro.acframework.asset.getFileJSON
import com.velvetro.acframework.asset.setDrawable
import com.velvetro.acframework.data.ACActionElement
import com.velvetro.acframework.data.ACActionLayoutIcon
import com.velvetro.acframework.data.ACElementLayout
import com.velvetro.acframework.data.ACHeroList
import com.velvetro.acframework.data.ACHeroListAdapter
import com.velvetro.acframework.data.action.ACAction
import com.velvetro.acframework.data.action.ACShowViewAction

class ACHeroListFragment : ACBaseFragment()
{
    protected var heroList:ACHeroList ?= null

    protected var adapter:ACHeroListAdapter ?= null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View?
    {
        // Called only to refresh title from showViewAction; the view it returns is discarded.
        super.onCreateView(inflater, container, savedState)

        val view = inflater.inflate(R.layout.frag_ac_hero_list, container, false)

        val viewHero = view.findViewById<View>(R.id.hero) as ImageView

        adapter = ACHeroListAdapter(inflater)

        // heroList survives view recreation, so the file is read only while heroList is still
        // null. The loader needs acHost, which is set in onAttach, and onAttach runs before this
        // method.
        if(heroList == null)
            getHeroListFromAction()

        // If nothing loaded, the layout is returned with an empty header and a list that has no
        // adapter or click listener.
        if(heroList != null)
        {
            if(heroList?.image?.name != null)
                // The image path is built under img/; for example, the name hero.png becomes
                // img/hero.png.
                setDrawable(acHost?.applicationContext, "img/" + heroList?.image?.name, viewHero)

            val textView = view.findViewById<View>(R.id.list_header) as TextView
            textView.text = heroList?.title

            adapter?.list = heroList?.cells

            val listView = view.findViewById<View>(R.id.list) as ListView
            listView.adapter = adapter
            listView.setOnItemClickListener(object : AdapterView.OnItemClickListener
            {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long)
                {
                    if(adapter != null)
                    {
                        var element = adapter?.getACActionElement(position)
                        var action = element?.action

                        // The hook runs on every tap, even when the element or its action is null.
                        onItemClicked(element, action)

                        if(action != null)
                        {
                            //First give action[s] a chance to execute
                            var actionProcessed:Boolean = action.execute()

                            if(!actionProcessed)
                            {
                                //Then see if the subclass needs to do something
                                handleCustomAction(action)
                            }
                        }
                    }
                }
            })
        }

        return view
    }

    //Loads the hero list from the JSON file named by the show-view action's resource
    protected fun getHeroListFromAction()
    {
        if(showViewAction == null)
            return

        val resourceName = showViewAction?.resource

        if(resourceName != null)
        {
            val ach = acHost

            // Without a host, a resource name or a parsed file, heroList stays null.
            if(ach != null)
            {
                val jso = getFileJSON(ach.applicationContext, "config/fragment", resourceName)

                if(jso != null)
                    heroList = ACHeroList(ach, jso)
            }
        }
    }

    protected fun addActionElement(title:String, fragName:String, fontName:String?, iconName:String, iconChar:String?, iconColor:String, disclosure:Boolean )
    {
        // An icon is built only when both font and character are given; otherwise the row has no
        // icon.
        if(fontName == null || iconChar == null)
            addActionElement(title, fragName, null as ACActionLayoutIcon?, disclosure)
        else
        {
            //Create icon
            val icon = ACActionLayoutIcon()
            icon.font = fontName
            icon.name = iconName
            icon.character = iconChar
            icon.color = iconColor

            addActionElement(title, fragName, icon, disclosure)

        }
    }

    protected fun addActionElement( title:String, fragName:String, icon:ACActionLayoutIcon?, disclosure:Boolean)
    {
        if(acHost != null)
        {
            //Create element
            val element = ACActionElement(acHost!!)

            //Create layout
            val layoutInfo = ACElementLayout()
            layoutInfo.title = title
            // Every row gets these same fixed disclosure arguments.
            layoutInfo.setDisclosureInfo("ionicons", "", "&#xf125;", "&#xf125;")
            layoutInfo.icon = icon
            element.layout = layoutInfo

            //Create action
            val action = ACShowViewAction(acHost!!)
            action.view = fragName
            action.title = title
            element.action = action

            // The row is dropped when heroList has not been loaded yet.
            heroList?.addCell(element)
        }
    }

    protected fun onItemClicked(element:ACActionElement?, action:ACAction?)
    {
    }

    private fun handleCustomAction(action:ACAction?)
    {
        Log.e(TAG,"handleCustomAction():: NO default action for " + action?.type)
    }

    companion object
    {
        private val TAG = "ACHeroListFragment"
    }
}
