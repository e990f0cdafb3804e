/*
 * Inflates the list entry layout and hands back its root row together with the title and summary
 * text views, each looked up once by id.
 */
package com.garravio.zorin_connect.databinding

import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.garravio.zorin_connect.R

/** View binding for `list_item_entry.xml`, written by hand in the shape the generated ones have. */
class ListItemEntryBinding private constructor(
    val root: LinearLayout,
    @JvmField val listItemEntryTitle: TextView,
    @JvmField val listItemEntrySummary: TextView,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ListItemEntryBinding {
            // With no parent, the XML's layout params wait for the caller's container; each lookup
            // below throws on !! if the layout lacks that id.
            val root = inflater.inflate(R.layout.list_item_entry, null, false) as LinearLayout
            return ListItemEntryBinding(
                root,
                root.findViewById<TextView>(R.id.list_item_entry_title)!!,
                root.findViewById<TextView>(R.id.list_item_entry_summary)!!,
            )
        }
    }
}
