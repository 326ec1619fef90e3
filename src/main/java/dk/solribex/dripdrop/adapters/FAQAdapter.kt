/*
 * Shows a list of FAQ items as titled rows and opens a detail fragment when a row is tapped.
 * onBindViewHolder puts each item into its row container's tag, and one shared click listener
 * reads that tag back to build the fragment's arguments. The context must be a MainActivity, since
 * both binding and clicks cast it.
 */
package dk.solribex.dripdrop.adapters

import android.content.Context
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import dk.solribex.dripdrop.R
import dk.solribex.dripdrop.activities.MainActivity
import dk.solribex.dripdrop.fragments.map.SingleFAQFragment
import dk.solribex.dripdrop.models.FAQItem
import dk.solribex.dripdrop.utility.DropUtils

class FAQAdapter(val context: Context, private val items: ArrayList<FAQItem>): RecyclerView.Adapter<FAQAdapter.ViewHolder>(){

    /**
     * One listener instance serves every row and tells rows apart only by the container's tag.
     */
    private val mOnClickListener: View.OnClickListener = View.OnClickListener {view ->

        val item = view.tag as FAQItem

        val frag = SingleFAQFragment()

        val params = Bundle()
        // Only the title and body strings travel in the Bundle, keyed "title" and "body".
        params.putString("title", item.title)
        params.putString("body",item.body)

        val mc =  context as MainActivity
        mc.performTransition(frag,params)
    }



    //Methods
    override fun onBindViewHolder(holder: ViewHolder, pos: Int) {
        val item = items[pos]

        holder.title.text = item.title
        holder.title.typeface = DropUtils().setTypeface(true,context as MainActivity)
        val con = holder.container
        // Reset on every bind because recycled holders show other positions; a stale tag would
        // open the wrong item.
        con.tag = item
        con.setOnClickListener(mOnClickListener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.faq_list_item,parent,false))
    }


    override fun getItemCount(): Int {
        return items.size
    }

    class ViewHolder : RecyclerView.ViewHolder{

        val title : TextView
        val container: ConstraintLayout

        constructor(view: View):super(view){

            title = view.findViewById(R.id.tv_faqtitle)
            container = view.findViewById(R.id.cl_faq_contrainer)

        }
    }
}
