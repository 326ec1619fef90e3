/*
 * Shows the FAQ list, filling a RecyclerView from item lists cached on AppContent.getInstance()
 * and fetching them through FSGeneralInformation when no default list is cached. The fetch result
 * is a map from upper-case language code to a list of title/body maps. getFaqs rebuilds the
 * localized list from the device language's entry and the default list from the "EN" entry, then
 * attaches an FAQAdapter that prefers the localized list. Because the lists outlive the fragment,
 * later visits skip the fetch.
 */
package dk.solribex.dripdrop.fragments.map

import android.content.res.Resources
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import dk.solribex.dripdrop.R
import dk.solribex.dripdrop.activities.MainActivity
import dk.solribex.dripdrop.adapters.FAQAdapter
import dk.solribex.dripdrop.firestore.FSGeneralInformation
import dk.solribex.dripdrop.fragments.BaseFragment
import dk.solribex.dripdrop.interfaces.OnFaqFetchListener
import dk.solribex.dripdrop.models.FAQItem
import dk.solribex.dripdrop.utility.AppContent
import dk.solribex.dripdrop.utility.DropUtils

class FAQFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_faq, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val utils = DropUtils()
        requireView().findViewById<TextView>(R.id.tv_faq_title).setTypeface(utils.setTypeface(true, (context as MainActivity)))


        // Only the default list decides whether to fetch: a cached localized list alone is not
        // enough, while a non-empty default list shows the cache, localized first when present.
        if (AppContent.getInstance().getmDefaultArray() != null){
            if (AppContent.getInstance().getmDefaultArray().size > 0) {
                requireView().findViewById<RecyclerView>(R.id.rv_faq_list).layoutManager = LinearLayoutManager(context)
                requireView().findViewById<RecyclerView>(R.id.rv_faq_list).adapter =
                    FAQAdapter(context!!, AppContent.getInstance().getmLocalizedArray() ?: AppContent.getInstance().getmDefaultArray())
            }else{
                getFaqs()
            }
        }else {
            getFaqs()
        }

    }

    /**
     * Each call starts a new fetch. onStart and onError only call the interface defaults, so after
     * a failure nothing here changes and the list stays empty until the view is created again.
     */
    fun getFaqs(){
        FSGeneralInformation().getFaq(object : OnFaqFetchListener{
            override fun onStart() {
                super.onStart()
            }

            override fun onSuccess(list: HashMap<*, *>) {
                super.onSuccess(list)
                // Resources.getSystem() gives the device language rather than any app-level
                // override; it is upper-cased before comparing, so a device set to "da" matches
                // the key "DA".
                var appLocale: String = Resources.getSystem().configuration.locale.language
                for (entry in list.entries) {
                    // A value equal to "" is skipped. Any other value must be a list of maps, each
                    // with String "title" and "body", or the casts throw.
                    if (entry.key == appLocale.toUpperCase() && entry.value != ""){
                        var mappedArray  = entry.value as ArrayList<HashMap<*, *>>
                        // The localized list is replaced only when the language has at least two
                        // entries. With a size of 1 or 0, the else branch rebuilds the default
                        // list from "EN" instead, and a localized list from an earlier fetch stays
                        // in place.
                        if (mappedArray.size > 1){
                            AppContent.getInstance().setmLocalizedArray(ArrayList())
                            for (content in mappedArray){
                                // Null maps inside the list are skipped rather than added.
                                if(AppContent.getInstance().getmLocalizedArray() != null && content != null){
                                    AppContent
                                        .getInstance().getmLocalizedArray().add(FAQItem((content["title"] as String),(content["body"] as String)))
                                }
                            }
                        } else {
                            // Too few localized entries: fall back to the English FAQ
                            for (entry in list.entries) {
                                if (entry.key == "EN"){
                                    var mappedDefault  = entry.value as ArrayList<HashMap<*, *>>
                                    AppContent.getInstance().setmDefaultArray(ArrayList())
                                    for (content in mappedDefault){
                                        AppContent.getInstance()
                                            .getmDefaultArray().add(FAQItem((content["title"] as String),(content["body"] as String)))
                                    }
                                }
                            }
                        }
                    }
                    // This runs for every entry regardless of the locale branch above, so the
                    // default array is always rebuilt from "EN" whenever that key exists. The
                    // adapter below reads the localized array when one was built, else this one.
                    if (entry.key == "EN"){
                        var mappedDefault  = entry.value as ArrayList<HashMap<*, *>>
                        AppContent.getInstance().setmDefaultArray(ArrayList())
                        for (content in mappedDefault){
                            AppContent.getInstance()
                                .getmDefaultArray().add(FAQItem((content["title"] as String),(content["body"] as String)))
                        }
                    }
                }


                // The answer can arrive after the user has left this screen; the lists stay cached.
                if (view == null) return
                requireView().findViewById<RecyclerView>(R.id.rv_faq_list).layoutManager = LinearLayoutManager(context)
                // A localized list from this fetch or an earlier one wins. Otherwise the adapter
                // gets the default list as the loop above left it.
                requireView().findViewById<RecyclerView>(R.id.rv_faq_list).adapter = FAQAdapter(context!!, AppContent.getInstance().getmLocalizedArray() ?: AppContent.getInstance().getmDefaultArray())
            }

            override fun onError(error: String) {
                super.onError(error)
            }

        })
    }
}
