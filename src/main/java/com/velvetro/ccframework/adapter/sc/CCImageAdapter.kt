package com.velvetro.ccframework.adapter.sc

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.velvetro.ccframework.R
import com.velvetro.ccframework.symptomchecker.SCContentProvider
import com.velvetro.ccframework.symptomchecker.data.content.SCImage
import de.hdodenhof.circleimageview.CircleImageView

/**
 * Shows each SCImage as a round image and passes the tapped SCImage to the listener. The dataset
 * is kept as given and never changed here.
 */
class CCImageAdapter(
    private val mDataset: List<SCImage>,
    private val contentProvider: SCContentProvider,
    private val listener: OnItemClickListener
) : RecyclerView.Adapter<CCImageAdapter.ViewHolder>() {

    interface OnItemClickListener {
        fun onItemClick(mImage: SCImage)
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var mImageView: CircleImageView

        init {
            mImageView = itemView.findViewById(R.id.image)
        }

        fun bind(mImage: SCImage, listener: OnItemClickListener) {
            // A null imageref is passed on as an empty string, never as null.
            contentProvider.setRoundedApiDrawable(mImage.imageref ?: "", mImageView)
            // The click listener is set again on every bind, so a recycled holder reports the
            // image it now shows.
            itemView.setOnClickListener { listener.onItemClick(mImage) }
        }
    }


    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): ViewHolder {
        // create a new view
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.ac_row_image, parent, false)

        return ViewHolder(v)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        holder.bind(mDataset[position], listener)
    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount(): Int {
        return mDataset.size
    }

    companion object {
        private const val TAG = "CCImageAdapter"
    }
}
