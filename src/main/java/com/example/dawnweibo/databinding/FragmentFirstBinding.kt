/*
 * Gives typed access to the feed fragment's views, each looked up once by ID when the binding is
 * made. inflate builds the layout and optionally attaches it, then hands the view tree to bind.
 * bind can also wrap a tree that was inflated elsewhere.
 */
package com.example.dawnweibo.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.dawnweibo.R
import com.google.android.material.button.MaterialButton

/**
 * View binding for res/layout/fragment_first.xml, written by hand as no generator runs here.
 */
class FragmentFirstBinding private constructor(
    val root: ConstraintLayout,
    val emptyView: TextView,
    val errorGroup: Group,
    val loadingIndicator: ProgressBar,
    val postList: RecyclerView,
    val retryButton: MaterialButton,
    val scrollToTop: MaterialButton,
    val swipeRefresh: SwipeRefreshLayout
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentFirstBinding {
            // Inflating with attachToRoot false uses the parent only for layout params. Attaching
            // happens explicitly on the next line, so the inflated root is returned either way.
            val root = inflater.inflate(R.layout.fragment_first, parent, false)
            // If attachToParent is true but parent is null, nothing is attached and no error is
            // raised.
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * The root must be a ConstraintLayout, or the cast throws ClassCastException. Every listed
         * ID is expected to exist inside this tree.
         */
        fun bind(root: View): FragmentFirstBinding = FragmentFirstBinding(
            root as ConstraintLayout,
            root.findViewById(R.id.empty_view),
            root.findViewById(R.id.error_group),
            root.findViewById(R.id.loading_indicator),
            root.findViewById(R.id.post_list),
            root.findViewById(R.id.retry_button),
            root.findViewById(R.id.scroll_to_top),
            root.findViewById(R.id.swipe_refresh)
        )
    }
}
