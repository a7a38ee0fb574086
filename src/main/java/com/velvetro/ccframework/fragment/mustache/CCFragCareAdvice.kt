package com.velvetro.ccframework.fragment.mustache

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.velvetro.acframework.data.action.ACSendEmailAction
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.ACBaseFragment
import com.velvetro.acframework.fragment.ACMustacheFragment
import com.velvetro.acframework.nav.ACTransactionConfig
import com.velvetro.ccframework.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.mustache.CareAdviceObj
import com.velvetro.ccframework.symptomchecker.data.content.SCTopic
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEEncounter
import com.velvetro.ccframework.symptomchecker.data.encounter.SCESymptom
import java.net.URLDecoder

class CCFragCareAdvice : ACMustacheFragment() {

    private var host:CCHostActivity? = null
    private var encounter: SCEEncounter? = null;
    private var mSymptom : SCESymptom? = null
    private var mTopic : SCTopic? = null

    /**
     * Both onAttach overloads keep host only when the base class's acHost is a CCHostActivity;
     * otherwise host stays null and the host-dependent calls below are skipped.
     */
    override fun onAttach(context: Activity) {
        super.onAttach(context)
        if(acHost is CCHostActivity) host = acHost as CCHostActivity
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if(acHost is CCHostActivity) host = acHost as CCHostActivity
    }


    /**
     * Without an attached CCHostActivity there is no template object, so null is returned.
     */
    override fun getMustacheObject(): Any? {
        return if(host != null) CareAdviceObj(host!!) else null
    }


    /**
     * Builds the HTML email body from the cached symptom and topic. Without a selected symptom,
     * the "no symptom" and "no recommendation" strings are used, and when the topic has no advice
     * the result is null.
     */
    private fun getHtmlForShare():String? {
        var symptom = host?.getString(R.string.stringbuilder_no_symptom)
        var recommendation = host?.getString(R.string.stringbuilder_no_recommendation)
        if(mSymptom != null) {
            symptom = mSymptom!!.text
            recommendation = mSymptom!!.disposition
        }

        val advice = mTopic?.advice
        if(advice != null){
            val body: String? = advice.getAdviceEmail()

           return StringBuilder("<b>")
                .append(host?.getString(R.string.stringbuilder_symptom))
                .append(": </b> ")
                .append(symptom)
                .append("<br/><br/><b>")
                .append(host?.getString(R.string.stringbuilder_recommendation))
                .append(": </b> ")
                .append(recommendation)
                .append("<br/><br/><b>")
                .append(host?.getString(R.string.stringbuilder_selected))
                .append(" <a href=\"")
                .append("https://play.google.com/store/apps/details?id=")
                .append(host?.packageName)
                .append("\"> ")
                .append(host?.getString(R.string.app_long_name))
                .append("</a> ")
                .append(host?.getString(R.string.stringbuilder_care_advice))
                .append(":</b>")
                .append("<br/>")
                .append(body)
                .append("<br/><br/><br/><b>")
                .append(advice.footer)
                .append("</b>")
                .toString()

        }

        return null
    }

    private fun getSubjectStringForShare():String{
        return StringBuilder()
            .append(host?.getString(R.string.app_long_name))
            .append(' ')
            .append(host?.getString(R.string.stringbuilder_re))
            .append(": ")
            .append(mTopic?.title)
            .toString()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = super.onCreateView(inflater, container, savedInstanceState)

        // This relies on onAttach having set host. If the encounter has no selected symptoms,
        // get(0) throws IndexOutOfBoundsException, which is swallowed; mSymptom stays null and the
        // share text uses its defaults.
        encounter = host?.encounter
        try{
            mSymptom = encounter?.summary?.symptomsSelected?.get(0)
        }catch (exception:IndexOutOfBoundsException){}

        // With no last viewed topic, the id "0" is requested.
        mTopic = host?.scContentProvider?.getTopic(encounter?.lastSCETopicViewed?.id ?: "0")

        return v
    }

    override fun handleHref(url: String): Boolean {
        url.let{
            if(url.startsWith("contentlink")){

                val linkname = url.substring(14)

                if(linkname.equals("share", true)){
                    //analytics
                    host?.firebaseEvent("share_care_advice", "age_group" to encounter?.ageGroupLabel,
                        "title" to mTopic?.title,
                        "id" to mTopic?.id
                    )

                    // Shadows the field with a non-null local for the email action; the analytics
                    // event above has already been sent even if this returns false.
                    val host = host ?: return false
                    ACSendEmailAction(host).apply {
                        subject = getSubjectStringForShare()
                        message = getHtmlForShare()
                    }.execute()
                    return true
                }else if(linkname.equals("menu", true)){
                    acHost?.popToRoot()
                    return true
                }
                // Any other contentlink name returns false without reaching super.handleHref.
                return false
            }
            else if(url.startsWith("dosage://")){
               var name =  url.substring(url.indexOf("//") + 2)
                if (name.contains('%')) {
                    name = URLDecoder.decode(name, "UTF-8")
                }
                var dosageId = getDosageIdFromName(name)


                // An unmatched name gives id 0, which is looked up as "0"; a null dosage ends
                // handling with false before any analytics event.
                val dosage = host?.scContentProvider?.getDosage(dosageId.toString());
                if(dosage == null) return false;

                val host = host ?: return false


                host.firebaseEvent("view_dosage_table",
                    "age_group" to encounter?.ageGroupLabel,
                    "title" to dosage.title,
                    "id" to dosage.id,
                    "from" to mTopic?.title
                )

                val action = ACShowViewAction(host)
                action.template = "specialtopic"
                action.title = dosage.shortTitle

                // The pushed fragment gets the dosage id as its resource and the "specialtopic-d"
                // type, while the action carries the "specialtopic" template and the short title.
                val fragment = CCFragSpecialTopic()
                fragment.resource = dosage.id
                fragment.type = "specialtopic-d"
                fragment.analyticsScreen = host.getString(R.string.analytics_screen_dosage_table)
                fragment.showViewAction = action

                host.showFragment(fragment, ACTransactionConfig(ACBaseFragment.NavMode.PUSH))

                return true
            }
            else{
                // Other links are logged with their full url and then fall through to the base
                // handler.
                host?.firebaseEvent("select_care_advice_link",
                    "age_group" to encounter?.ageGroupLabel,
                    "title" to mTopic?.title,
                    "id" to mTopic?.id,
                    "url" to url
                )
            }
        }
        return super.handleHref(url)
    }

    /**
     * Returns the id of the first dosage in the adult or pediatric list whose generic or brand
     * name equals the name ignoring case; a blank name or no match gives 0.
     */
    private fun getDosageIdFromName(name: String): Int {
        var isPeds = false;
        var id: Int = 0
        if (name.isNotBlank()) {
            try {
                // Use the encounter's age group; fall back to the host's peds flag on error.
                isPeds = encounter?.ageGroup == SCEEncounter.AgeGroup.CHILD;
            } catch (ex: Exception) {
                ex.printStackTrace()
                isPeds = host?.isPeds ?: false;
            }

            id = host?.scContentProvider?.getDosages(isPeds)?.find { d ->
                d.nameGeneric?.equals(name, true) ?: false ||
                    d.nameBrand?.equals(name, true) ?: false
            }
                ?.id?.toInt() ?: 0
        }

        return id;
    }

    /**
     * Reports the care-advice screen to analytics each time the fragment starts.
     */
    override fun onStart() {
        super.onStart()
        host?.apply {
            firebaseScreen(getString(R.string.analytics_screen_care_advice))
        }
    }

    companion object {
        private const val TAG = "CCFragCareAdvice"
    }

}
