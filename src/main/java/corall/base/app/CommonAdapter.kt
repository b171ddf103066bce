/*
 * Generic RecyclerView adapter that inflates the same layout for every row and leaves all binding
 * to the bind lambda, which gets the holder, the item and its position.
 */
package corall.base.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

class CommonAdapter<T>(
    private val layoutId: Int,
    private val list: List<T>,
    private val bind: (CommonVH, T, Int) -> Unit
) : RecyclerView.Adapter<CommonAdapter.CommonVH>() {

    class CommonVH(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Looks the view up in the row on every call; nothing is cached.
         */
        fun getView(id: Int): View = itemView.findViewById(id)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        CommonVH(LayoutInflater.from(parent.context).inflate(layoutId, parent, false))

    override fun onBindViewHolder(holder: CommonVH, position: Int) = bind(holder, list[position], position)

    override fun getItemCount() = list.size
}
