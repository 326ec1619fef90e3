/*
 * Shows a list of UmbrellaUserReference entries in a RecyclerView, one umbrella cell per entry.
 * Active entries show an elapsed-time text, take the active tint and respond to taps. Inactive
 * entries hide that text, take the inactive tint and lose any click listener. A tap reads the
 * referenced umbrella document asynchronously, then builds a BuyUmbrellaFragment from the result
 * and this cell's views, and hands it to the owning ProfileFragment for navigation.
 */
package dk.solribex.dripdrop.fragments.profile

import android.content.Context
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import dk.solribex.dripdrop.R
import dk.solribex.dripdrop.models.Umbrella
import dk.solribex.dripdrop.models.UmbrellaUserReference
import dk.solribex.dripdrop.utility.DropUtils
import dk.solribex.dripdrop.utility.RegularTextView

/**
 * The adapter reads list directly on every count and bind, so edits to it show up only when rows
 * are bound again.
 */
class ProfileUmbrellaAdapter(private val mContext: Context?, var list: ArrayList<UmbrellaUserReference>, private val fragment: ProfileFragment) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var recyclerView : RecyclerView? = null
    /**
     * Both tints are resolved once, here, and stay null when the adapter is built with a null
     * context; they are passed to changeColor as they are.
     */
    var active : Int? = null
    var inactive : Int? = null

    init {

        if (mContext != null) {
            active = ContextCompat.getColor(mContext, R.color.primary_red)
            inactive = ContextCompat.getColor(mContext, R.color.transparent_dark_grey)
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)

        this.recyclerView = recyclerView
    }

    /**
     * getItemViewType returns only this value, so onCreateViewHolder takes its first branch for
     * every row of this adapter.
     */
    private enum class CellType(val intValue: Int) {
        UmbrellaCell ( 0 )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            when(viewType) {
                CellType.UmbrellaCell.intValue -> {

                    val view = LayoutInflater.from(parent.context).inflate(R.layout.umbrella_item, parent, false)
                    // Each inflated cell's width is overwritten with the value from DropUtils,
                    // whatever the layout file declares.
                    view.layoutParams.width = DropUtils().getScreenWidth(20)
                    UmbrellaViewHolder(view)
                }

                else -> {
                    // This holder wraps an empty View and is never matched in onBindViewHolder, so
                    // it stays blank.
                    object : RecyclerView.ViewHolder(View(mContext)) {}
                }
            }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        when(holder) {
            is UmbrellaViewHolder -> {
                // The position indexes list directly, so it must stay within list.size.
                holder.setupUmbrella(list[position])
            }
        }

    }

    inner class UmbrellaViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        // The layout's trailing margin, given back when a holder that was last is bound elsewhere.
        private val marginEnd = (view.layoutParams as RecyclerView.LayoutParams).marginEnd

        fun setupUmbrella(umbrellaUserReference: UmbrellaUserReference) {

            if (umbrellaUserReference.isActive()) {
                itemView.findViewById<RegularTextView>(R.id.tv_umbrella).visibility = View.VISIBLE
                // The text is built from the gap between now and the reference's time in
                // milliseconds, and it is recomputed only when the cell is bound.
                itemView.findViewById<RegularTextView>(R.id.tv_umbrella).text = DropUtils().returnDateString(DropUtils().getDifference(System.currentTimeMillis(), umbrellaUserReference.time?.time), mContext)

                DropUtils().changeColor(itemView.findViewById<ImageView>(R.id.iv_umbrella), active)
                // The listener is reset on every bind, and the inactive branch clears it, so a
                // recycled holder never keeps the tap action of an earlier active entry.
                itemView.setOnClickListener { openBuyUmbrella(umbrellaUserReference) }
            } else {
                itemView.findViewById<RegularTextView>(R.id.tv_umbrella).visibility = View.GONE
                DropUtils().changeColor(itemView.findViewById<ImageView>(R.id.iv_umbrella), inactive)
                itemView.setOnClickListener(null)
            }

            // The last item has no trailing margin
            (itemView.layoutParams as RecyclerView.LayoutParams).marginEnd = if (adapterPosition == list.size-1) 0 else marginEnd
        }

        /**
         * Reads the umbrella document and offers it for sale, handing over this cell's views for
         * the shared-element names and its duration text.
         */
        private fun openBuyUmbrella(umbrellaUserReference: UmbrellaUserReference) {
            // A reference with no umbrella document makes the tap do nothing.
            val reference = umbrellaUserReference.umbrella ?: return
            reference.get().addOnCompleteListener { task ->
                val umbrella = (if (task.isSuccessful) task.result?.toObject(Umbrella::class.java) else null) ?: return@addOnCompleteListener
                // The model gets the document reference that it was read from.
                umbrella.umbrellasRef = reference
                val buyUmbrellaFragment = BuyUmbrellaFragment()
                buyUmbrellaFragment.umbrella = umbrella
                buyUmbrellaFragment.imageView = itemView.findViewById(R.id.iv_umbrella)
                buyUmbrellaFragment.boxParent = itemView.findViewById(R.id.cl_umbrella_box)
                buyUmbrellaFragment.clock = itemView.findViewById(R.id.cl_umbrella_clock)
                buyUmbrellaFragment.duration = itemView.findViewById(R.id.tv_umbrella)
                // The duration is copied from the cell's text when the read completes, not when
                // the tap happened.
                buyUmbrellaFragment.arguments = Bundle().apply { putString("duration", buyUmbrellaFragment.duration.text.toString()) }
                fragment.navigateToFragment(buyUmbrellaFragment, true)
            }
        }
    }

    override fun getItemCount(): Int {

        return list.size
    }

    override fun getItemViewType(position: Int): Int {

        return CellType.UmbrellaCell.intValue
    }

    companion object {
        /**
         * Only forwards its arguments to the constructor.
         */
        fun newInstance(context: Context?, list: ArrayList<UmbrellaUserReference>, profileFragment: ProfileFragment): ProfileUmbrellaAdapter {

            return ProfileUmbrellaAdapter(context, list, profileFragment)
        }
    }
}
