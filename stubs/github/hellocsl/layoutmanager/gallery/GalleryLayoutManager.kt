// Stand-in for the gallery layout manager library, which no registry here serves: a LinearLayoutManager
// with a snap helper that transforms its children by their distance from the centre and reports the item
// that a scroll settles on.
package github.hellocsl.layoutmanager.gallery

import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

class GalleryLayoutManager(orientation: Int) : LinearLayoutManager(null, orientation, false) {
    private val snapHelper = LinearSnapHelper()
    private var transformer: ((GalleryLayoutManager, View, Float) -> Unit)? = null
    private var listener: ((RecyclerView, View, Int) -> Unit)? = null

    /** Sets the transformer, called with each child and its offset from the centre (-1 to 1). */
    fun setItemTransformer(transformer: (GalleryLayoutManager, View, Float) -> Unit) {
        this.transformer = transformer
    }

    /** Attaches to recyclerView, showing position first. */
    fun attach(recyclerView: RecyclerView, position: Int) {
        recyclerView.layoutManager = this
        snapHelper.attachToRecyclerView(recyclerView)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
                val view = snapHelper.findSnapView(this@GalleryLayoutManager)
                if (newState == RecyclerView.SCROLL_STATE_IDLE && view != null) {
                    listener?.invoke(rv, view, getPosition(view))
                }
            }
        })
        scrollToPosition(position)
    }

    /** Sets the listener of the item that a scroll settles on. */
    fun setOnItemSelectedListener(listener: (RecyclerView, View, Int) -> Unit) {
        this.listener = listener
    }

    override fun onLayoutCompleted(state: RecyclerView.State?) {
        super.onLayoutCompleted(state)
        transform()
    }

    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int {
        val scrolled = super.scrollHorizontallyBy(dx, recycler, state)
        transform()
        return scrolled
    }

    private fun transform() {
        for (i in 0 until childCount) {
            val child = getChildAt(i) ?: continue
            val offset = ((child.left + child.right) / 2f - width / 2f) / child.width.coerceAtLeast(1)
            transformer?.invoke(this, child, offset.coerceIn(-1f, 1f))
        }
    }
}
