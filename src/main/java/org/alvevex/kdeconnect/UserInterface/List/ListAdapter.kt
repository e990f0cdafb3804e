package org.alvevex.kdeconnect.UserInterface.List

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

/**
 * A ListView adapter over mixed rows; each row inflates its own view.
 */
class ListAdapter(context: Context, private val items: List<Item>) : BaseAdapter() {

    interface Item {
        fun inflateView(layoutInflater: LayoutInflater): View
    }

    private val layoutInflater = LayoutInflater.from(context)

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Item = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    /** Rows are not recycled: their views differ in kind, and Item has no way to rebind one. */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View =
        items[position].inflateView(layoutInflater)
}
