/*
 * Fills the pickup grid with square stand cells labelled 1 through numberOfItems. Each cell's side
 * is worked out from the RecyclerView width the fragment passes in. The cell whose position equals
 * visualBay is raised, given a visible border and the bay colour, then scaled up and back down. It
 * ends with a pulsing red border. All cells share one view type, and binding is delegated to
 * NumberViewHolder.setupStandNumber.
 */
package dk.solribex.dripdrop.fragments.pickupflow

import android.animation.Animator
import android.content.Context
import android.os.Build
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import dk.solribex.dripdrop.R
import dk.solribex.dripdrop.utility.BoldTextView

class StandNumbersAdapter(
    private val mContext: Context?,
    var numberOfItems: Int,
    private val width: Int,
    private val spancount: Int,
    private val spacing: Int,
    private val visualBay: Int,
    private val fragment: PickupUmbrellaFragment) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    companion object {

        fun newInstance(
            context: Context?,
            numberOfItems: Int = 0,
            width: Int,
            spancount: Int,
            spacing: Int,
            visualBay: Int,
            pickupUmbrellaFragment: PickupUmbrellaFragment
        ): StandNumbersAdapter {
            return StandNumbersAdapter(
                context,
                numberOfItems,
                width,
                spancount,
                spacing,
                visualBay,
                pickupUmbrellaFragment
            )
        }
    }

    /**
     * This is set when the adapter is attached, which happens before any item is bound.
     */
    private lateinit var recyclerView: RecyclerView

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
        // Clearing the item animator turns off RecyclerView's default change animations, so they
        // don't clash with the custom scale animation on the highlighted cell.
        this.recyclerView.itemAnimator = null
    }

    override fun getItemViewType(position: Int): Int {
        return CellType.NumberCell.intValue
    }

    private enum class CellType(val intValue: Int) { NumberCell(0) }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            CellType.NumberCell.intValue -> {
                val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.stand_number_cell, parent, false)
                // The cell side is the column width minus the spacing. For example, width 800,
                // spancount 4 and spacing 20 give 800/4 − 20 = 180 px for both width and height.
                v.layoutParams.width = (width / spancount) - spacing
                v.layoutParams.height = (width / spancount) - spacing
                NumberViewHolder(v)
            }
            else -> {
                object : RecyclerView.ViewHolder(View(mContext)) {}
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is NumberViewHolder) {
            holder.setupStandNumber()
        }
    }

    override fun getItemCount(): Int {
        return numberOfItems
    }

    inner class NumberViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun setupStandNumber() {
            // Labels are 1-based while positions start at 0.
            itemView.findViewById<BoldTextView>(R.id.tv_stand_number).text = (adapterPosition + 1).toString()
            // The grey text colour is applied on every bind, before the highlight check, so only
            // the matching cell gets the bay colour.
            mContext?.let { itemView.findViewById<BoldTextView>(R.id.tv_stand_number).setTextColor(ContextCompat.getColor(it, R.color.visualbay_gray_color)) }
            // visualBay arrives already 0-based from the fragment.
            if (adapterPosition == visualBay) {
                // View elevation only exists from API 21 (Lollipop), so older devices get the
                // highlight without the raised shadow.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    itemView.elevation = 10.0f
                }
                itemView.findViewById<ConstraintLayout>(R.id.stand_number_border).visibility = View.VISIBLE
                mContext?.let { itemView.findViewById<BoldTextView>(R.id.tv_stand_number).setTextColor(ContextCompat.getColor(it, R.color.visualbay_color)) }

                // This first phase scales the cell to 4x over 2000 ms. When it ends, the listener
                // swaps in the red border drawable, starts its repeating fade and scales back to
                // 1x over another 2000 ms, with the listener removed so that it runs once.
                itemView.animate().scaleX(4f).scaleY(4f).setListener(object : Animator.AnimatorListener {
                            override fun onAnimationRepeat(animation: Animator?) {
                            }

                            override fun onAnimationEnd(animation: Animator?) {
                                itemView.findViewById<ConstraintLayout>(R.id.stand_number_border).background = mContext?.let { ContextCompat.getDrawable(it, R.drawable.red_border_stand_number) }
                                itemView.findViewById<ConstraintLayout>(R.id.stand_number_border).startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_in_and_out_repeat))
                                itemView.animate().setListener(null).scaleX(1f).scaleY(1f).setDuration(2000)
                            }

                            override fun onAnimationCancel(animation: Animator?) {
                            }

                            override fun onAnimationStart(animation: Animator?) {
                            }
                        }).setDuration(2000)
            }
        }
    }
}
