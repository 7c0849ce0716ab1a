/*
 * Shows a paged feed of posts in a RecyclerView, fetched from ApiClient.service, and adds like
 * counts after each page arrives. reload resets the paging state and loads page 1, and the scroll
 * listener asks loadPage for the next page near the end of the list. The isLoading flag keeps
 * loadPage to one page request at a time. Results go to PostAdapter through submitPosts, and like
 * counts are patched in later through updateLikeCounts. All coroutines run in viewLifecycleOwner's
 * scope, and the app bar expands or collapses depending on whether the list is at its top.
 */
package com.example.dawnweibo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.dawnweibo.databinding.FragmentFirstBinding
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext

class FirstFragment : Fragment() {

    private var _binding: FragmentFirstBinding? = null
    /**
     * Throws if read outside the span from onCreateView to onDestroyView, when _binding is null.
     */
    private val binding get() = _binding!!
    private lateinit var adapter: PostAdapter

    /**
     * These are overwritten from the server's reply, and isLastPage stops further prefetching once
     * the last page is reached.
     */
    private var currentPage = 1
    private var totalPages = 1
    private var isLoading = false
    private var isLastPage = false
    private val pageSize = 10

    private var appBarLayout: AppBarLayout? = null
    /**
     * Caches the last state passed to setExpanded so the app bar is only animated when the state
     * actually changes.
     */
    private var appBarExpanded = true

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentFirstBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter's like callback is forwarded to requestLike, which later reports success and
        // the new count.
        adapter = PostAdapter { item, callback ->
            requestLike(item, callback)
        }
        // The app bar belongs to the host activity. If it is not found, the safe calls in
        // updateAppBarState do nothing.
        appBarLayout = activity?.findViewById(R.id.app_bar)

        setupList()

        binding.retryButton.setOnClickListener { reload() }
        binding.swipeRefresh.setOnRefreshListener {
            binding.swipeRefresh.isRefreshing = false
            reload()
        }
        binding.scrollToTop.setOnClickListener {
            binding.postList.smoothScrollToPosition(0)
        }

        reload()
    }

    private fun setupList() {
        val layoutManager = LinearLayoutManager(requireContext())
        binding.postList.layoutManager = layoutManager
        binding.postList.adapter = adapter

        binding.postList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                updateAppBarState(recyclerView)
                // Once the list is back at its top, the button is hidden even while scrolling
                // upward.
                if (!recyclerView.canScrollVertically(-1)) {
                    binding.scrollToTop.visibility = View.GONE
                }

                // Upward or zero scrolls never show the button or trigger a prefetch.
                if (dy <= 0) {
                    return
                }

                val lastVisible = layoutManager.findLastVisibleItemPosition()
                val totalCount = adapter.itemCount
                val firstVisible = layoutManager.findFirstVisibleItemPosition()
                binding.scrollToTop.visibility =
                    if (firstVisible <= 6 && currentPage <= 1) View.GONE else View.VISIBLE
                if (isLoading || isLastPage) return
                // Prefetch the next page once the last three items come into view
                if (lastVisible >= totalCount - 3) {
                    // With totalCount 20, reaching lastVisible 17 requests currentPage + 1.
                    loadPage(currentPage + 1, reset = false)
                }
            }
        })
    }

    private fun reload() {
        // isLoading is not cleared here, so while a request is in flight the loadPage call below
        // returns without doing anything.
        currentPage = 1
        totalPages = 1
        isLastPage = false
        binding.scrollToTop.visibility = View.GONE
        updateAppBarState(binding.postList)
        loadPage(currentPage, reset = true)
    }

    private fun loadPage(page: Int, reset: Boolean) {
        if (isLoading) return
        isLoading = true

        // A reset shows the full-screen spinner and hides any error or empty state. An append only
        // shows the adapter's footer.
        if (reset) {
            binding.swipeRefresh.isRefreshing = false
            binding.loadingIndicator.visibility = View.VISIBLE
            binding.errorGroup.visibility = View.GONE
            binding.emptyView.visibility = View.GONE
        } else {
            adapter.setLoadingFooter(true)
        }

        viewLifecycleOwner.lifecycleScope.launch {
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    ApiClient.service.getPosts(
                        filter = "category",
                        category = "shuoshuo",
                        page = page,
                        size = pageSize
                    )
                }
            }
            // A cancelled request (the view was destroyed) ends the coroutine here.
            result.onFailure { if (it is CancellationException) throw it }

            // This cleanup runs for both success and failure, and it clears isLoading before the
            // outcome is handled.
            adapter.setLoadingFooter(false)
            binding.loadingIndicator.visibility = View.GONE
            binding.swipeRefresh.isRefreshing = false
            isLoading = false

            result.onSuccess { response ->
                val data = response.data
                val pageData = data?.dataSet.orEmpty()
                // If the reply has no page info, the requested page is used for both values. For
                // example, asking for page 3 gives totalPages 3 and currentPage 3, so isLastPage
                // becomes true and prefetching stops.
                totalPages = data?.pages ?: page
                currentPage = data?.page ?: page
                isLastPage = currentPage >= totalPages

                // A reset replaces the list, while later pages are appended.
                adapter.submitPosts(pageData, append = !reset)
                loadLikeCounts(pageData)
                binding.errorGroup.visibility = View.GONE
                // Uses getRealItemCount rather than itemCount to decide whether the empty view is
                // shown.
                binding.emptyView.visibility = if (adapter.getRealItemCount() == 0) View.VISIBLE else View.GONE
                val currentFirst = (binding.postList.layoutManager as? LinearLayoutManager)
                    ?.findFirstVisibleItemPosition() ?: 0
                binding.scrollToTop.visibility =
                    if (currentFirst <= 6 && currentPage <= 1) View.GONE else View.VISIBLE
            }

            result.onFailure { error ->
                binding.swipeRefresh.isRefreshing = false
                // A failed first page shows the error group with its retry button. A failed later
                // page keeps the list and shows a snackbar, and because currentPage is unchanged,
                // the next scroll asks for the same page again.
                if (reset) {
                    binding.errorGroup.visibility = View.VISIBLE
                } else {
                    Snackbar.make(binding.root, errorMessage(error), Snackbar.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The binding is released with the view because the fragment outlives it; coroutines use
        // viewLifecycleOwner's scope, so they are cancelled before touching a cleared binding, and
        // a page load cancelled that way no longer blocks the next view's reload.
        _binding = null
        isLoading = false
        appBarLayout = null
    }

    private fun updateAppBarState(recyclerView: RecyclerView) {
        // canScrollVertically(-1) is false only when the list is at its top, so the app bar
        // expands exactly there.
        val shouldExpand = !recyclerView.canScrollVertically(-1)
        if (appBarExpanded != shouldExpand) {
            appBarExpanded = shouldExpand
            appBarLayout?.setExpanded(shouldExpand, true)
        }
    }

    private fun loadLikeCounts(posts: List<PostItem>) {
        // Posts with a null or blank cid are skipped, and the method returns early if none remain.
        val cids = posts.mapNotNull { it.cid?.takeIf { cid -> cid.isNotBlank() } }
        if (cids.isEmpty()) return
        viewLifecycleOwner.lifecycleScope.launch {
            val counts = withContext(Dispatchers.IO) {
                fetchLikeCounts(cids)
            }
            // The map may be empty or partial, so only the posts it contains are updated.
            adapter.updateLikeCounts(counts)
        }
    }

    // Queries all cids in parallel; failed or unparsable lookups are left out of the map
    private suspend fun fetchLikeCounts(cids: List<String>): Map<String, Int> = supervisorScope {
        // With supervisorScope, one failing child does not cancel its siblings, and each lookup
        // also catches its own errors.
        cids.map { cid ->
            async {
                val response = runCatching { ApiClient.service.getLikesByCid(cid) }.getOrNull()
                val count = response?.extractLikeCount()
                if (count == null) null else cid to count
            }
        }.mapNotNull { it.await() }.toMap()
    }

    private fun requestLike(item: PostItem, onResult: (Boolean, Int?) -> Unit) {
        val cid = item.cid
        // Without a usable cid the callback reports failure at once, and no request is made.
        if (cid.isNullOrBlank()) {
            onResult(false, null)
            return
        }
        viewLifecycleOwner.lifecycleScope.launch {
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    // The same cid value is sent as both id and cid.
                    ApiClient.service.giveLike(id = cid, cid = cid)
                }
            }
            // Rethrowing the cancellation ends the coroutine, so onResult and the snackbar are
            // skipped once the view is gone.
            result.onFailure { if (it is CancellationException) throw it }
            result.onSuccess { response ->
                onResult(true, response.extractLikeCount())
            }
            result.onFailure { error ->
                onResult(false, null)
                Snackbar.make(binding.root, errorMessage(error), Snackbar.LENGTH_SHORT).show()
            }
        }
    }

    private fun errorMessage(error: Throwable): String {
        // Falls back to the load_failed string when the error has no message or only a blank one.
        return error.message?.takeIf { it.isNotBlank() } ?: getString(R.string.load_failed)
    }
}
