/*
 * Binds a list of HistoryEntity records to RecyclerView rows, each showing pickup and return
 * places and times, a duration, a price and a card border. The RecyclerView calls
 * onCreateViewHolder, which always inflates one row layout, then onBindViewHolder for the entity
 * at each position. Binding runs in stages: pickup, then return (shown or hidden), then price and
 * border from the transaction map, then a status check that can overwrite the duration, price
 * text, price colour and border. The pickup and return times captured in the first stages feed the
 * duration computed in the last. The holder's update button treats the context as a MainActivity
 * to open a CreditCardFragment.
 */
package dk.solribex.dripdrop.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import dk.solribex.dripdrop.R
import dk.solribex.dripdrop.activities.MainActivity
import dk.solribex.dripdrop.fragments.profile.moremenu.CreditCardFragment
import dk.solribex.dripdrop.models.HistoryEntity
import dk.solribex.dripdrop.utility.BoldTextView
import dk.solribex.dripdrop.utility.DropUtils
import dk.solribex.dripdrop.utility.Globals
import java.math.BigDecimal
import java.util.Locale

/**
 * The constructor is private, so instances come only from newInstance.
 */
class HistoryAdapter private constructor(context: Context?, historyEntities: List<HistoryEntity>, onItemClick: (HistoryEntity, Int) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * May be null; each use wrapped in ?.let skips its step when it is null. SimpleViewHolder's
     * init, however, casts it to MainActivity.
     */
    var mContext = context
    private val onItemClick : (HistoryEntity, Int) -> Unit = onItemClick
    val VIEWTYPE_USAGE = 1
    /**
     * Read by getItemCount and onBindViewHolder, so after reassigning it the caller must notify
     * the adapter before rows change.
     */
    var historyEntities = historyEntities

    companion object {
        /**
         * historyEntities defaults to an empty list, which gives zero rows until historyEntities is
         * reassigned. Reassigning it does not notify the adapter by itself.
         */
        fun newInstance(context: Context?, historyEntities : ArrayList<HistoryEntity> = ArrayList(), onItemClick:(HistoryEntity, Int) -> Unit) =
            HistoryAdapter(context, historyEntities, onItemClick)
    }

    /**
     * viewType is always VIEWTYPE_USAGE because getItemViewType returns nothing else, and any
     * other value falls through to the same layout anyway.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = LayoutInflater.from(parent.context)
        when (viewType) {
            VIEWTYPE_USAGE -> {
                return SimpleViewHolder(layout.inflate(R.layout.usage_list_item, parent, false))
            }
        }
        return SimpleViewHolder(layout.inflate(R.layout.usage_list_item, parent, false))

    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        when (holder) {
            is SimpleViewHolder -> {

                val historyEntity = historyEntities[position]

                // Both start at 0 and stay 0 when that side of the trip is missing. When the side
                // exists they take its time in epoch milliseconds, or null if its time is null.
                // The status branches pass them to getDifference as end and start.
                var pickupTimeLong : Long? = 0
                var returnTimeLong : Long? = 0

                // Every pickup text is set on each bind, empty when the data is missing, so a
                // recycled holder shows nothing of an earlier item.
                holder.pickupTitle.text = historyEntity.pickup?.pickUpLocation?.name
                holder.pickupCity.text = historyEntity.pickup?.pickUpLocation?.city
                holder.pickupAddress.text = historyEntity.pickup?.pickUpLocation?.address
                holder.pickupTime.text = ""
                // pickupTime was cleared just above, so it stays empty when the pickup has no
                // time.
                if(historyEntity.pickup != null){
                    historyEntity.pickup?.let {

                        if(it.time != null){
                            val timeString: String? = DropUtils().dateToString(it.time!!)
                            holder.pickupTime.text = timeString
                        }
                        pickupTimeLong = it.time?.time
                    }
                }
                // Return texts are written only when mReturn exists. Otherwise both return
                // containers are hidden, so stale text from a recycled holder is not cleared, just
                // kept out of sight.
                if(historyEntity.mReturn != null){

                    historyEntity.let {
                        holder.returnCity.text = it.mReturn?.pickUpLocation?.city
                        holder.returnAddress.text = it.mReturn?.pickUpLocation?.address
                        if(it.mReturn?.time != null){
                            val timeString = DropUtils().dateToString(it.mReturn!!.time!!)
                            holder.returnTime.text = timeString
                        }
                        holder.returnTime_parent.visibility = View.VISIBLE
                        holder.returnInfo_parent.visibility = View.VISIBLE
                        holder.returnTitle.text = it.mReturn?.pickUpLocation?.name
                        returnTimeLong = it.mReturn?.time?.time

                    }
                }else{
                    holder.returnTime_parent.visibility = View.GONE
                    holder.returnInfo_parent.visibility = View.GONE
                }

                // Recycled holders keep whatever background, button and price colour they had
                // before, so these are reset first and then set again only by the branches below.
                holder.nestedCard.background = null
                holder.btnUpdate.visibility = View.GONE
                mContext?.let { holder.price.setTextColor(ContextCompat.getColor(it, R.color.primary_font_color)) }

                // Price text and a red border come from the transaction map, looked up by the
                // Globals keys. A missing AMOUNT shows FREE_PRICE, as does a Long AMOUNT of
                // exactly 0. With no transaction at all, the price text is left untouched here.
                if(historyEntity.transaction != null){

                    if(historyEntity.transaction?.get(Globals.AMOUNT) != null){

                        if((historyEntity.transaction?.get(Globals.AMOUNT) as? Long) == 0L) {
                            holder.price.text = mContext?.getText(R.string.FREE_PRICE)
                        }else{
                            // Only a Long AMOUNT prints as a number, in whole units with any
                            // fraction kept, so 1250 with currency "DKK" shows as "12.5 DKK" and
                            // 15000 as "150 DKK". A non-Long value prints as "null" before the
                            // currency.
                            holder.price.text = String.format(
                                Locale.getDefault(),
                                "%s %s",
                                ((historyEntity.transaction?.get(Globals.AMOUNT)) as? Long)?.let { BigDecimal.valueOf(it, 2).stripTrailingZeros().toPlainString() },
                                historyEntity.transaction?.get(Globals.HISTORY_TRANSACTION_CURRENCY) as? String)
                        }
                    }else{
                        holder.price.text = mContext?.getText(R.string.FREE_PRICE)
                    }

                    // The border turns red only when HISTORY_STATUS is a String equal to
                    // USER_TRANSACTION_ERROR. Any other status or type keeps the null background
                    // set above.
                    if(historyEntity.transaction?.get(Globals.HISTORY_STATUS) != null){

                        if((historyEntity.transaction?.get(Globals.HISTORY_STATUS) as? String)?.contentEquals(Globals.USER_TRANSACTION_ERROR ) == true){
                            holder.nestedCard.background = mContext?.let { ContextCompat.getDrawable(it, R.drawable.rounded_border_red) }
                        }
                    }
                }

                // These status branches run after the transaction stage, so they can replace its
                // price and border. For a returned umbrella, the duration runs from pickup to
                // return, and the price becomes price_free in black whatever the transaction said.
                if(historyEntity.status == Globals.UMBRELLA_RETURNED){
                    holder.duration.text = DropUtils().returnDateString(DropUtils().getDifference(returnTimeLong, pickupTimeLong), mContext )
                    holder.price.text = mContext?.getText(R.string.price_free)
                    holder.price.setTextColor(Color.BLACK)

                }else if(historyEntity.status == Globals.UMBRELLA_LEFT){
                    // For an umbrella not yet returned, the current time stands in as the end of
                    // the trip, so the duration keeps growing on later binds.
                    holder.duration.text = DropUtils().returnDateString(DropUtils().getDifference(System.currentTimeMillis() , pickupTimeLong), mContext)
                    holder.price.text = mContext?.getText(R.string.UMBRELLA_NOT_RETURNED)
                    holder.price.setTextColor(Color.RED)
                }else if(historyEntity.status == Globals.USER_BOUGHT_UMBRELLA){
                    // A bought umbrella keeps the transaction price text and colour, and only
                    // changes the duration text and gives the card a yellow border.
                    holder.duration.text = mContext?.getString(R.string.UMBRELLA_BOUGHT)
                    holder.nestedCard.background = mContext?.let { ContextCompat.getDrawable(it, R.drawable.rounded_border_yellow) }
                }else if(historyEntity.status == Globals.USER_TRANSACTION_ERROR ){
                    // A transaction error shows the update button. It turns the price red only
                    // when the transaction has an AMOUNT, and always uses a red border, even when
                    // the transaction status did not already set one.
                    holder.duration.text = DropUtils().returnDateString(DropUtils().getDifference( returnTimeLong,pickupTimeLong) , mContext)
                    holder.btnUpdate.visibility = View.VISIBLE

                    historyEntity.transaction?.let {
                        if(it.get(Globals.AMOUNT) != null)
                            holder.price.setTextColor(Color.RED)
                    }

                    holder.nestedCard.background = mContext?.let { ContextCompat.getDrawable(it, R.drawable.rounded_border_red) }

                }
            }
        }
    }

    /**
     * Every row uses the same view type, so holders of any position can be recycled for any other.
     */
    override fun getItemViewType(position: Int): Int {

        return VIEWTYPE_USAGE
    }

    override fun getItemCount(): Int {
        return historyEntities.size
    }

    /**
     * Defers to RecyclerView's default, which reports no id, so the adapter does not provide
     * stable ids.
     */
    override fun getItemId(position: Int): Long {
        return super.getItemId(position)
    }


    /**
     * An inner class so it can read the adapter's mContext. Each view is looked up once when the
     * holder is created, not on every bind.
     */
    inner class SimpleViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val duration : TextView = itemView.findViewById(R.id.tv_total_duration)
        val price : TextView = itemView.findViewById(R.id.tv_total_price)
        val btnUpdate : Button = itemView.findViewById(R.id.btn_update_card)

        val nestedCard : ConstraintLayout = itemView.findViewById(R.id.nested_card)

        val pickupTitle: TextView = itemView.findViewById(R.id.tv_pickup_store)
        val pickupAddress: TextView = itemView.findViewById(R.id.tv_pickup_street)
        val pickupCity: TextView = itemView.findViewById(R.id.tv_pickup_city)
        val pickupTime: TextView = itemView.findViewById(R.id.tv_pickup_time)

        val returnTitle : TextView = itemView.findViewById(R.id.tv_return_store)
        val returnAddress: TextView = itemView.findViewById(R.id.tv_return_street)
        val returnCity: TextView = itemView.findViewById(R.id.tv_return_city)
        val returnTime: TextView = itemView.findViewById(R.id.tv_returned_time)
        val returnTime_parent : ConstraintLayout = itemView.findViewById(R.id.cl_right_time_return)
        val returnInfo_parent : ConstraintLayout = itemView.findViewById(R.id.cl_return_information_parent)

        /**
         * These colours are set once per holder and never changed by binding. tv_total_duration is
         * the same view held in duration.
         */
        init {

            mContext?.let {
                val color = ContextCompat.getColor(it, R.color.primary_red)
                itemView.findViewById<BoldTextView>(R.id.tv_return_label).setTextColor(color)
            }

            mContext?.let {
                val color = ContextCompat.getColor(it, R.color.primary_red)
                itemView.findViewById<BoldTextView>(R.id.tv_pickup_label).setTextColor(color)
            }

            mContext?.let {
                val color = ContextCompat.getColor(it, R.color.primary_red)
                itemView.findViewById<BoldTextView>(R.id.tv_total_duration).setTextColor(color)
            }

            // Bind resets this colour again each time, because status branches may have turned the
            // price black or red.
            mContext?.let { price.setTextColor(ContextCompat.getColor(it, R.color.primary_font_color)) }


            // Requires mContext to be a MainActivity. A null or other context makes this cast
            // throw while the holder is being created.
            btnUpdate.typeface = DropUtils().setTypeface(true, mContext as MainActivity)

            // The listener casts mContext again on each tap and opens the card screen, whatever
            // item the row currently shows.
            btnUpdate.setOnClickListener {
                (mContext as MainActivity).navigateToFragment(CreditCardFragment(), true)
            }
        }
    }

}
