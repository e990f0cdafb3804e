/*
 * Builds a non-interactive category header row for ListAdapter, and can show a placeholder telling
 * the user the section is empty.
 */
package org.alvevex.kdeconnect.UserInterface.List

import android.view.LayoutInflater
import android.view.View
import com.garravio.zorin_connect.databinding.ListItemCategoryBinding

class SectionItem(private val title: String) : ListAdapter.Item {

    /**
     * Whether the user should be told this section is empty
     */
    @JvmField
    var isEmpty: Boolean = true

    override fun inflateView(layoutInflater: LayoutInflater): View =
        ListItemCategoryBinding.inflate(layoutInflater).run {
            // Disable interactions on the category header
            root.setOnClickListener(null)
            root.setOnLongClickListener(null)
            root.isFocusable = false
            root.isClickable = false

            listItemCategoryText.text = title

            // isEmpty is read only during inflation, so it must be set before inflateView is
            // called; a false value leaves the placeholder at the layout's default visibility.
            if (isEmpty) {
                listItemCategoryEmptyPlaceholder.visibility = View.VISIBLE
            }

            root
        }
}
