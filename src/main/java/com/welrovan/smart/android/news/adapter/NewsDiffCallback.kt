package com.welrovan.smart.android.news.adapter

import android.os.Bundle
import androidx.recyclerview.widget.DiffUtil
import com.welrovan.smart.android.news.model.AdapterItem

/**
 * Compares two snapshots of adapter items by index; both lists are read, never modified, so
 * callers must not mutate them during the diff.
 */
class NewsDiffCallback(
    private val oldList: List<AdapterItem>,
    private val newList: List<AdapterItem>
) : DiffUtil.Callback() {

    override fun getOldListSize() = oldList.size
    override fun getNewListSize() = newList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Identity is stableId only, so an item whose content changed but kept its stableId is
        // reported as a change rather than a remove plus insert.
        return oldList[oldItemPosition].stableId == newList[newItemPosition].stableId
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldList[oldItemPosition]
        val newItem = newList[newItemPosition]

        // Se le classi sono diverse, il contenuto è sicuramente cambiato
        if (oldItem::class.java != newItem::class.java) return false

        // An ad row is rebound when it holds another ad; the other variants that share a class
        // always count as unchanged, so they are never rebound by the diff.
        return when {
            oldItem is AdapterItem.NewsItem && newItem is AdapterItem.NewsItem ->
                oldItem.news == newItem.news
            oldItem is AdapterItem.TblItem && newItem is AdapterItem.TblItem ->
                oldItem.data == newItem.data
            oldItem is AdapterItem.AdItem && newItem is AdapterItem.AdItem ->
                oldItem.ad === newItem.ad
            else -> true
        }
    }

    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
        val oldItem = oldList[oldItemPosition]
        val newItem = newList[newItemPosition]

        val bundle = Bundle()

        // An empty bundle is still returned when the title is equal, so a change elsewhere in news
        // yields a payload with no keys instead of a full rebind.
        if (oldItem is AdapterItem.NewsItem && newItem is AdapterItem.NewsItem && oldItem.news.id == newItem.news.id) {
            if (oldItem.news.title != newItem.news.title) {
                bundle.putString("title", newItem.news.title)
            }
            return bundle
        }

        // The "marked" key is set only when the flag flips; other changes to data give an empty
        // bundle, not null.
        if (oldItem is AdapterItem.TblItem && newItem is AdapterItem.TblItem && oldItem.data.data.id == newItem.data.data.id) {
            // Inserisce "marked" solo se il marcatore cambia
            if (oldItem.data.marked != newItem.data.marked) {
                bundle.putBoolean("marked", newItem.data.marked)
            }
            return bundle
        }

        // Reached when the ids or the item kinds differ even though stableId matched.
        return null // Dice al sistema di fare un rebind completo
    }
}
