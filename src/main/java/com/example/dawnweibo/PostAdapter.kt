/*
 * Shows a feed of posts in a RecyclerView, with an optional loading row after the last post.
 * Callers fill the list through submitPosts, toggle the footer with setLoadingFooter and merge
 * known like counts with updateLikeCounts. Each post row renders cleaned text, a formatted time
 * and five like buttons. A tap marks the post liked locally right away, plays animations and hands
 * the post to onLikeRequest; the result callback either rolls the like back or raises the stored
 * count. Liked state lives in likedKeys, keyed by keyFor, while counts live in likeCounts, keyed
 * by cid.
 */
package com.example.dawnweibo

import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.random.Random

class PostAdapter(
    private val onLikeRequest: (PostItem, (Boolean, Int?) -> Unit) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Posts only; the footer is never stored here and is counted separately.
     */
    private val items = mutableListOf<PostItem>()
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
    /**
     * Keys come from keyFor, so posts without a cid can still be tracked as liked.
     */
    private val likedKeys = mutableSetOf<String>()
    /**
     * Keyed by cid alone, so posts with a missing or blank cid never show a count.
     */
    private val likeCounts = mutableMapOf<String, Int>()
    private var showLoadingFooter = false

    /**
     * With append false, liked state and counts are reset along with the list, so a fresh load
     * starts clean.
     */
    fun submitPosts(newItems: List<PostItem>, append: Boolean) {
        if (!append) {
            items.clear()
            likedKeys.clear()
            likeCounts.clear()
        }
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    /**
     * Returning early when the flag is unchanged stops a second insert or remove from being
     * announced for a row that is already there or already gone.
     */
    fun setLoadingFooter(visible: Boolean) {
        if (showLoadingFooter == visible) return
        showLoadingFooter = visible
        if (visible) {
            // The footer always sits at position items.size, just after the last post.
            notifyItemInserted(items.size)
        } else {
            notifyItemRemoved(items.size)
        }
    }

    /**
     * Excludes the footer, unlike getItemCount.
     */
    fun getRealItemCount(): Int = items.size

    fun updateLikeCounts(counts: Map<String, Int>) {
        if (counts.isEmpty()) return
        likeCounts.putAll(counts)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size + if (showLoadingFooter) 1 else 0
    }

    /**
     * Any position at or past items.size is the footer.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position < items.size) TYPE_POST else TYPE_LOADING
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_POST) {
            val view = inflater.inflate(R.layout.item_post, parent, false)
            PostViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.item_loading, parent, false)
            LoadingViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is PostViewHolder) {
            // The loading row has nothing to bind.
            holder.bind(items[position])
        }
    }

    /**
     * Takes seconds as text; for example "60" becomes 60000 ms before formatting, and a null or
     * non-numeric value gives an empty string.
     */
    private fun formatTime(epochSeconds: String?): String {
        val seconds = epochSeconds?.toLongOrNull() ?: return ""
        return dateFormat.format(Date(seconds * 1000))
    }

    /**
     * Turns HTML digest text into plain text while keeping the line breaks.
     */
    private fun stripHtml(input: String?): String {
        if (input.isNullOrBlank()) return ""
        // Raw newlines are turned into <br/> because fromHtml collapses plain whitespace; "\r\n"
        // is replaced first so a Windows line ending yields a single break, not two.
        val normalized = input
            .replace("\r\n", "\n")
            .replace("\n", "<br/>")
            .replace("<br />", "<br/>", ignoreCase = true)
            .replace("<br>", "<br/>", ignoreCase = true)
        val spanned = HtmlCompat.fromHtml(normalized, HtmlCompat.FROM_HTML_MODE_LEGACY)
        return spanned.toString().trim()
    }

    inner class PostViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val postTime: TextView = itemView.findViewById(R.id.post_time)
        private val postDigest: TextView = itemView.findViewById(R.id.post_digest)
        private val likeCount: TextView = itemView.findViewById(R.id.like_count)
        private val likeButtons = listOf(
            itemView.findViewById<MaterialButton>(R.id.like_button_1),
            itemView.findViewById<MaterialButton>(R.id.like_button_2),
            itemView.findViewById<MaterialButton>(R.id.like_button_3),
            itemView.findViewById<MaterialButton>(R.id.like_button_4),
            itemView.findViewById<MaterialButton>(R.id.like_button_5)
        )
        private val effectLayer: ViewGroup = itemView.findViewById(R.id.like_effect_layer)

        fun bind(item: PostItem) {
            postDigest.text = stripHtml(item.digest)
            postTime.text = itemView.context.getString(
                R.string.post_time_prefix,
                formatTime(item.created)
            )

            // Liked state is looked up by key, but liking and counts need a non-blank cid.
            val key = keyFor(item)
            val liked = likedKeys.contains(key)
            val cid = item.cid?.takeIf { it.isNotBlank() }
            val canLike = cid != null
            val count = cid?.let { likeCounts[it] }
            // The count stays hidden until updateLikeCounts or a like supplies a value for this
            // cid.
            likeCount.visibility = if (count == null) View.GONE else View.VISIBLE
            if (count != null) {
                likeCount.text = itemView.context.getString(R.string.like_count_format, count)
            }
            applyLikeState(canLike, liked)

            // All five buttons share one listener, so a tap on any of them likes the whole post.
            likeButtons.forEach { button ->
                button.setOnClickListener {
                    // likedKeys is updated before the request goes out, so further taps are
                    // ignored while it is still pending.
                    if (!canLike || likedKeys.contains(key)) {
                        return@setOnClickListener
                    }
                    likedKeys.add(key)
                    applyLikeState(canLike, true)
                    animateLike(button)
                    launchLikeEffect(likeButtons)
                    // The row is updated optimistically; the callback only reverts it or adjusts
                    // the count.
                    onLikeRequest(item) { success, nextCount ->
                        if (!success) {
                            likedKeys.remove(key)
                            // The post's own row is rebound, as this holder may show another by now.
                            val index = items.indexOf(item)
                            if (index >= 0) notifyItemChanged(index)
                            return@onLikeRequest
                        }
                        // The cid captured at bind time is reused here, rather than rereading the
                        // item.
                        val targetCid = cid ?: return@onLikeRequest
                        val current = likeCounts[targetCid] ?: 0
                        setLikeCountInternal(targetCid, current + 8)
                    }
                }
            }
        }

        /**
         * Colour precedence: liked gives the secondary colour, otherwise likeable gives the text
         * colour, otherwise muted; liked buttons are also disabled.
         */
        private fun applyLikeState(canLike: Boolean, liked: Boolean) {
            val colorRes = when {
                liked -> R.color.app_secondary
                canLike -> R.color.app_text
                else -> R.color.app_muted
            }
            likeButtons.forEach { button ->
                button.isSelected = liked
                button.isEnabled = canLike && !liked
                button.setIconResource(if (liked) R.drawable.ic_heart else R.drawable.ic_heart_outline)
                button.iconTint = ColorStateList.valueOf(
                    ContextCompat.getColor(itemView.context, colorRes)
                )
            }
        }

        // Spawns a floating reward label, a heart and a burst of stars above each source view.
        private fun launchLikeEffect(sources: List<MaterialButton>) {
            val context: Context = itemView.context
            val layerLoc = IntArray(2)
            // Window coordinates of the layer are subtracted from each button's, so the start
            // point is relative to effectLayer, which is where the effect views are placed.
            effectLayer.getLocationInWindow(layerLoc)
            sources.forEach { button ->
                val loc = IntArray(2)
                button.getLocationInWindow(loc)
                val startX = (loc[0] - layerLoc[0]) + button.width / 2f
                val startY = (loc[1] - layerLoc[1]) + button.height / 2f

                val rewardView = TextView(context).apply {
                    text = context.getString(R.string.like_reward)
                    textSize = 14f
                    setTextColor(ContextCompat.getColor(context, R.color.app_secondary))
                    alpha = 0f
                }
                effectLayer.addView(rewardView)
                // Measuring with UNSPECIFIED gives measuredWidth before any layout pass, which is
                // needed to centre the label on startX.
                rewardView.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                )
                rewardView.x = startX - rewardView.measuredWidth / 2f
                rewardView.y = startY - dp(18f, itemView)
                rewardView.animate()
                    .alpha(1f)
                    .translationYBy(-dp(40f, itemView))
                    .setDuration((820 * 0.4f).toLong())
                    .withEndAction { effectLayer.removeView(rewardView) }
                    .start()

                val heartView = ImageView(context).apply {
                    setImageResource(R.drawable.ic_heart)
                    setColorFilter(ContextCompat.getColor(context, R.color.app_secondary))
                    alpha = 0f
                }
                val heartSize = dp(36f, itemView).toInt()
                effectLayer.addView(heartView, heartSize, heartSize)
                heartView.x = startX - heartSize / 2f
                heartView.y = startY - dp(6f, itemView)
                heartView.animate()
                    .alpha(1f)
                    .translationYBy(-dp(70f, itemView))
                    .setDuration((900 * 0.4f).toLong())
                    .withEndAction { effectLayer.removeView(heartView) }
                    .start()

                // With five source buttons, one tap adds 5 × (1 label + 1 heart + 8 stars) = 50
                // views, and each removes itself in its end action.
                repeat(8) {
                    val star = ImageView(context).apply {
                        setImageResource(R.drawable.ic_star)
                        setColorFilter(ContextCompat.getColor(context, R.color.app_secondary))
                        alpha = 0f
                    }
                    // Star sizes range from 10 to 18 dp.
                    val size = dp(Random.nextFloat() * 8f + 10f, itemView)
                    effectLayer.addView(star, size.toInt(), size.toInt())
                    // Horizontal start jitter is ±10 dp, the drift is ±13 dp, and the rise is 60
                    // to 140 dp.
                    val startXJitter = startX + Random.nextFloat() * dp(20f, itemView) - dp(10f, itemView)
                    star.x = startXJitter - size / 2f
                    star.y = startY - dp(4f, itemView)
                    star.animate()
                        .alpha(1f)
                        .translationXBy(Random.nextFloat() * dp(26f, itemView) - dp(13f, itemView))
                        .translationYBy(-(dp(60f, itemView) + Random.nextFloat() * dp(80f, itemView)))
                        .scaleX(1.2f)
                        .scaleY(1.2f)
                        .setDuration(((1000..1400).random() * 0.4f).toLong())
                        .setStartDelay(((0..180).random() * 0.4f).toLong())
                        .withEndAction { effectLayer.removeView(star) }
                        .start()
                }
            }
        }

        private fun animateLike(view: View) {
            // Cancelling and resetting the scale restarts a pulse already in progress from 1.0
            // instead of stacking on top of it.
            view.animate().cancel()
            view.scaleX = 1f
            view.scaleY = 1f
            // Grows to 1.12 over 360 ms, then the end action shrinks it back over another 360 ms.
            view.animate()
                .scaleX(1.12f)
                .scaleY(1.12f)
                .setDuration(360)
                .withEndAction {
                    view.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(360)
                        .start()
                }
                .start()
        }
    }

    private class LoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Fallback chain: cid, then permalink, digest, title, then the data-class hash. For example, a
     * post with a null cid and permalink "p" gets the key "p".
     */
    private fun keyFor(item: PostItem): String {
        return item.cid ?: item.permalink ?: item.digest ?: item.title ?: item.hashCode().toString()
    }

    /**
     * Only the first row whose cid matches is refreshed, though the count applies to every row
     * that shares that cid.
     */
    private fun setLikeCountInternal(cid: String, count: Int) {
        likeCounts[cid] = count
        val index = items.indexOfFirst { it.cid == cid }
        if (index >= 0) {
            notifyItemChanged(index)
        }
    }

    /**
     * Converts dp to pixels; at density 2.0, 18 dp gives 36 px.
     */
    private fun dp(value: Float, view: View): Float {
        val density = view.resources.displayMetrics.density
        return value * density
    }

    companion object {
        private const val TYPE_POST = 0
        private const val TYPE_LOADING = 1
    }
}
