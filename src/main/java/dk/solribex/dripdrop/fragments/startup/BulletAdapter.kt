/*
 * Shows a list of Bullet items in a RecyclerView, one bullet_cell row per item with its name and
 * drawable. Every position reports the same view type, so onCreateViewHolder inflates a
 * BulletViewHolder and onBindViewHolder fills it from the list entry at that position. The list
 * passed in is what the adapter reads for both the item count and binding.
 */
package dk.solribex.dripdrop.fragments.startup

import android.content.Context
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import dk.solribex.dripdrop.R
import dk.solribex.dripdrop.models.Bullet
import dk.solribex.dripdrop.utility.BoldTextView

class BulletAdapter(private val mContext: Context?, private val list: ArrayList<Bullet>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private lateinit var recyclerView: RecyclerView

    companion object {
        fun newInstance(context: Context?, list: ArrayList<Bullet>): BulletAdapter {
            return BulletAdapter(context, list)
        }
    }

    /**
     * The only member is BulletCell with value 0, and getItemViewType returns it for every
     * position.
     */
    private enum class CellType(val intValue: Int) {
        BulletCell(0),
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView

        // Nulling the animator turns off the default add, remove and change animations for this
        // list.
        recyclerView.itemAnimator = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            CellType.BulletCell.intValue -> {
                val itemView =
                    LayoutInflater.from(parent.context).inflate(R.layout.bullet_cell, parent, false)
                return BulletViewHolder(itemView)
            }
        }

        // Fallback for any view type other than 0: an empty View in a holder that onBindViewHolder
        // leaves unbound.
        val itemView = View(mContext)

        return object : RecyclerView.ViewHolder(itemView) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is BulletViewHolder -> {
                val data = list[position]
                holder.setupBullet(data)
            }
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun getItemViewType(position: Int): Int {
        return CellType.BulletCell.intValue
    }

    inner class BulletViewHolder(view: View) : RecyclerView.ViewHolder(
        view
    ) {

        /**
         * Looks up both child views on each bind instead of caching them in the holder.
         */
        fun setupBullet(bullet: Bullet) {

            val bulletTextView = itemView.findViewById<BoldTextView>(R.id.tv_bullet)
            bulletTextView.text = bullet.name

            val bulletImageView = itemView.findViewById<AppCompatImageView>(R.id.iv_bullet)
            bulletImageView.setImageDrawable(bullet.image)

        }
    }
}
