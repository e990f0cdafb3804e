/*
 * Inflates the category header layout and hands back its root together with the category text and
 * the empty placeholder text, each looked up once by id.
 */
package com.garravio.zorin_connect.databinding

import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.garravio.zorin_connect.R

/** View binding for `list_item_category.xml`, written by hand in the shape the generated ones have. */
class ListItemCategoryBinding private constructor(
    val root: LinearLayout,
    @JvmField val listItemCategoryText: TextView,
    @JvmField val listItemCategoryEmptyPlaceholder: TextView,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ListItemCategoryBinding {
            // With no parent, the layout params in the XML are not applied until the caller adds
            // the root to a container; the cast fails if the layout's root is not a LinearLayout.
            val root = inflater.inflate(R.layout.list_item_category, null, false) as LinearLayout
            return ListItemCategoryBinding(
                root,
                root.findViewById<TextView>(R.id.list_item_category_text)!!,
                root.findViewById<TextView>(R.id.list_item_category_empty_placeholder)!!,
            )
        }
    }
}
