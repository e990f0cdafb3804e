/*
 * Builds a ListAdapter row from a title and a drawable by inflating the card entry layout, setting
 * its text and icon, and returning the root view.
 */
package org.alvevex.kdeconnect.UserInterface.List

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import com.garravio.zorin_connect.databinding.ListCardEntryBinding

open class EntryItemWithIcon(
    protected val title: String,
    protected val icon: Drawable
) : ListAdapter.Item {

    override fun inflateView(layoutInflater: LayoutInflater): View =
        ListCardEntryBinding.inflate(layoutInflater).run {
            listItemEntryTitle.text = title
            listItemEntryIcon.setImageDrawable(icon)
            root
        }
}
