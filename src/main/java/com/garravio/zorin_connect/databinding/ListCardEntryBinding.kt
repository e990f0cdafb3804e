/*
 * Inflates the list card entry layout and hands back its root row together with the title text and
 * icon views, each looked up once by id.
 */
package com.garravio.zorin_connect.databinding

import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.garravio.zorin_connect.R

/** View binding for `list_card_entry.xml`, written by hand in the shape the generated ones have. */
class ListCardEntryBinding private constructor(
    val root: LinearLayout,
    @JvmField val listItemEntryTitle: TextView,
    @JvmField val listItemEntryIcon: ImageView,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ListCardEntryBinding {
            // With no parent, the layout params in the XML are not applied until the caller adds
            // the root to a container; the cast fails if the layout's root is not a LinearLayout.
            val root = inflater.inflate(R.layout.list_card_entry, null, false) as LinearLayout
            return ListCardEntryBinding(
                root,
                root.findViewById<TextView>(R.id.list_item_entry_title)!!,
                root.findViewById<ImageView>(R.id.list_item_entry_icon)!!,
            )
        }
    }
}
