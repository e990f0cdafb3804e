/*
 * Builds a clickable list row for ListAdapter from a title and an optional subtitle, by inflating
 * the entry layout, filling its text views and returning the root view.
 */
package org.alvevex.kdeconnect.UserInterface.List

import android.view.LayoutInflater
import android.view.View
import com.garravio.zorin_connect.databinding.ListItemEntryBinding

/**
 * An item the user can click
 */
open class EntryItem protected constructor(
    protected val title: String,
    protected val subtitle: String?
) : ListAdapter.Item {

    override fun inflateView(layoutInflater: LayoutInflater): View =
        ListItemEntryBinding.inflate(layoutInflater).run {
            listItemEntryTitle.text = title

            // A null subtitle leaves the summary view at whatever visibility the layout declares.
            if (subtitle != null) {
                listItemEntrySummary.visibility = View.VISIBLE
                listItemEntrySummary.text = subtitle
            }

            root
        }
}
