// Stand-in for the AirRv library (not served): written from this app's callers. It builds a
// RecyclerView from the callback and adds it to the callback's parent view group.
package cyteno.com.airrecyclerview

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class AirRv(private val callback: Callback) {

    interface Callback {
        fun getAppContext(): Context?
        fun getSize(): Int?
        fun getLayoutManager(): RecyclerView.LayoutManager?
        fun getParentLayoutViewGroup(): ViewGroup?
        fun getViewType(position: Int): Int?
        fun getViewLayout(viewType: Int): Int?
        fun getViewHolder(v: View, viewType: Int): RecyclerView.ViewHolder
        fun getBindView(rawHolder: RecyclerView.ViewHolder, viewType: Int, position: Int)
    }

    var rv: RecyclerView? = null
    var rvAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>? = null

    init {
        val context = callback.getAppContext()
        if (context != null) {
            rvAdapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                override fun getItemCount() = callback.getSize() ?: 0

                override fun getItemViewType(position: Int) = callback.getViewType(position) ?: 0

                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(callback.getViewLayout(viewType)!!, parent, false)
                    return callback.getViewHolder(view, viewType)
                }

                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                    callback.getBindView(holder, holder.itemViewType, position)
                }
            }
            rv = RecyclerView(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                layoutManager = callback.getLayoutManager()
                adapter = rvAdapter
            }
            callback.getParentLayoutViewGroup()?.addView(rv)
        }
    }
}
