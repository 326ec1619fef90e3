/*
 * Shows the profile screen for the user held by the activity's UserViewModel. It has menu rows
 * that open the usage, messages, promotion and more-menu screens, a horizontal list of umbrellas,
 * and a mark-as-broken row with a confirm dialog. onCreate fetches the shared view model, and
 * every change to its user LiveData passes the umbrella list through setupUmbrellas into
 * ProfileUmbrellaAdapter. setupUmbrellas also sets oneActive, which decides whether the
 * mark-as-broken row is visible, and onViewCreated reapplies that flag whenever the view is built.
 * Confirming the dialog passes the current Firebase uid and localized alert strings to
 * FSMap.markUmbrellaAsBroken.
 */
package dk.solribex.dripdrop.fragments.profile

import android.app.AlertDialog
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import dk.solribex.dripdrop.R
import dk.solribex.dripdrop.activities.MainActivity
import dk.solribex.dripdrop.activities.UserViewModel
import dk.solribex.dripdrop.firestore.FSMap
import dk.solribex.dripdrop.fragments.BaseFragment
import dk.solribex.dripdrop.fragments.morefragment.MoreMenuFragment
import dk.solribex.dripdrop.fragments.usage.UsageFragment
import dk.solribex.dripdrop.models.UmbrellaUserReference
import dk.solribex.dripdrop.models.User
import dk.solribex.dripdrop.utility.BoldTextView
import dk.solribex.dripdrop.utility.DropUtils

class ProfileFragment : BaseFragment() {
    /**
     * Created once in onCreate with an empty list, so the same adapter survives view re-creation
     * and is attached to the RecyclerView again in onViewCreated.
     */
    private var adapter: ProfileUmbrellaAdapter? = null
    private var viewModel: UserViewModel? = null
    /**
     * True when at least one umbrella in the list last given to setupUmbrellas is active. It is
     * kept as a field so that a re-created view can restore the row's visibility.
     */
    var oneActive = false
    /**
     * Resolved from resources in onViewCreated once a context exists, and 0 until then.
     */
    var black: Int = 0
    var secondaryRed: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity rather than the fragment, so it outlives this fragment's view and
        // is the same instance other fragments of that activity get.
        viewModel = ViewModelProviders.of(requireActivity()).get(UserViewModel::class.java)
        adapter = ProfileUmbrellaAdapter.newInstance(context,ArrayList(),this)
        // Bound to the fragment's lifecycle, not the view's, so the list is re-sorted and rebound
        // on every user change while the fragment is started.
        viewModel?.user?.observe(this, Observer<User> {
            setupUmbrellas(viewModel?.getUmbrellas())
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_profile,container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        black = ContextCompat.getColor(context as MainActivity, R.color.black)
        secondaryRed = ContextCompat.getColor(context as MainActivity, R.color.secondary_red)

        requireView().findViewById<TextView>(R.id.tv_usage).typeface = DropUtils().setTypeface(true, context as MainActivity)
        requireView().findViewById<TextView>(R.id.tv_mark_as_broken).typeface = DropUtils().setTypeface(true, context as MainActivity)
        requireView().findViewById<BoldTextView>(R.id.tv_profile_title).typeface = DropUtils().setTypeface(true, context as MainActivity)
        requireView().findViewById<TextView>(R.id.tv_your_umbrellas).typeface = DropUtils().setTypeface(true, context as MainActivity)
        val ivMoreMenu = requireView().findViewById<ImageView>(R.id.iv_more_menu)
        DropUtils().changeColor(ivMoreMenu,black)

        requireView().findViewById<ConstraintLayout>(R.id.cl_usage).setOnClickListener {
            navigateToFragment(UsageFragment(),true)
        }
        requireView().findViewById<ConstraintLayout>(R.id.cl_mark_as_broken).setOnClickListener {
            val builder = AlertDialog.Builder(context)
            // Inflated with a null parent because the AlertDialog supplies its own container
            // through setView.
            val dialogView = layoutInflater.inflate(R.layout.dialog_mark_as_broken,null)
            dialogView.findViewById<TextView>(R.id.tv_dialog_title).typeface = DropUtils().setTypeface(true, context as MainActivity)
            dialogView.findViewById<TextView>(R.id.tv_dialog_message).typeface = DropUtils().setTypeface(false, context as MainActivity)
            dialogView.findViewById<Button>(R.id.btn_dialog_text).typeface = DropUtils().setTypeface(true, context as MainActivity)
            with (dialogView) {
                var dialogTitle = findViewById<TextView>(R.id.tv_dialog_title)
                dialogTitle.text = (this@ProfileFragment.context as MainActivity).resources.getString(R.string.MARK_AS_BROKEN_INFO_TITLE)
                var dialogMessage = findViewById<TextView>(R.id.tv_dialog_message)
                dialogMessage.text = (this@ProfileFragment.context as MainActivity).resources.getString(R.string.MARK_AS_BROKEN_TEXT)
                var dialogButton = findViewById<Button>(R.id.btn_dialog_text)
                dialogButton.text = (this@ProfileFragment.context as MainActivity).resources.getString(R.string.MARK_AS_BROKEN)
            }
            builder.setView(dialogView)
            val dialog = builder.create()
            // Attached after create() so the listener can dismiss this dialog. It closes first,
            // then reports only when FirebaseAuth has a uid; with no uid the dialog just closes
            // and nothing is sent.
            dialogView.findViewById<Button>(R.id.btn_dialog_text).setOnClickListener {
                dialog.dismiss()
                FirebaseAuth.getInstance().uid?.let { uid ->
                    FSMap().markUmbrellaAsBroken(
                        uid,
                        context as MainActivity,
                        (context as MainActivity).resources.getString(R.string.BROKEN_ALERT_TITLE),
                        (context as MainActivity).resources.getString(R.string.BROKEN_ALERT_MESSAGE),
                        (context as MainActivity).resources.getString(R.string.OK)
                    )
                }
            }
            // Must be set before show() to affect the opening animation.
            dialog.window?.attributes?.windowAnimations = R.style.DialogAnimation_up_down
            dialog.show()
        }
        requireView().findViewById<ConstraintLayout>(R.id.cl_messages).setOnClickListener {
            navigateToFragment(MessagesFragment(),true)
        }
        requireView().findViewById<ConstraintLayout>(R.id.cl_promotion).setOnClickListener {
            navigateToFragment(PromotionFragment(),true)
        }
        requireView().findViewById<ImageView>(R.id.iv_more_menu).setOnClickListener {
            navigateToFragment(MoreMenuFragment(),true)
        }
        requireView().findViewById<RecyclerView>(R.id.rv_umbrellas).layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.rv_umbrellas).adapter = adapter
        // Reapplies the last computed flag. On first creation it is still false, so the row stays
        // hidden until setupUmbrellas finds an active umbrella.
        if (!oneActive){
            requireView().findViewById<ConstraintLayout>(R.id.cl_mark_as_broken).visibility = View.GONE
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.cl_mark_as_broken).visibility = View.VISIBLE
        }
    }

    /**
     * Reorders the given list in place, hands it to the adapter, and shows the mark-as-broken row
     * only if some entry is active. A null inventory leaves the adapter's list unchanged and hides
     * the row.
     */
    fun setupUmbrellas(inventory: ArrayList<UmbrellaUserReference>?) {
        // Reset first so that a list with no active umbrellas hides a row that an earlier list had
        // shown.
        oneActive = false
        if(inventory != null){
            // Active umbrellas first
            if(inventory.size > 1) inventory.sortBy { it.isActive() == false }
            // The list was sorted just above. sortBy is stable and false orders before true, so
            // for [inactive A, active B, inactive C] the keys [true, false, true] give [B, A, C].
            // notifyDataSetChanged then redraws every item.
            adapter?.list = inventory
            adapter?.notifyDataSetChanged()
        }
        if(inventory != null){
            // Latches on the first active entry and stops updating after that. For example,
            // [inactive, active, inactive] ends as true.
            for (umbrellaReference in inventory){
                if (!oneActive){
                    oneActive = umbrellaReference.isActive()
                }
            }
        }
        // Same visibility rule as in onViewCreated, applied here so that a live view updates
        // whenever the user data changes.
        if (!oneActive){
            requireView().findViewById<ConstraintLayout>(R.id.cl_mark_as_broken).visibility = View.GONE
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.cl_mark_as_broken).visibility = View.VISIBLE
        }
    }
}
