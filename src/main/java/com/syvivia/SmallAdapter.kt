/*
 * Restyles the TextViews that ArrayAdapter inflates from simple_spinner_item: the closed spinner
 * gets side padding only, and its open list gets vertical padding too.
 */
package com.syvivia

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

// Компактный адаптер с явным размером 12sp
internal class SmallAdapter(
    items: List<String>,
    private val fragment: ParametersFragment,
    context: android.content.Context
) : ArrayAdapter<String>(
    context,
    android.R.layout.simple_spinner_item,
    items
) {
    /**
     * The cast holds because simple_spinner_item's root is a TextView.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        (super.getView(position, convertView, parent) as TextView).apply {
            textSize = 12f
            setTextColor(android.graphics.Color.parseColor("#283843"))
            gravity = android.view.Gravity.CENTER_VERTICAL
            // dp is called through the fragment, so with(fragment) brings that extension into
            // scope.
            with(fragment) { setPadding(10.dp(), 0, 10.dp(), 0) }
        }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
        (super.getDropDownView(position, convertView, parent) as TextView).apply {
            textSize = 12f
            setTextColor(android.graphics.Color.parseColor("#283843"))
            // The drop-down keeps its default gravity, but its vertical padding makes each row
            // taller.
            with(fragment) { setPadding(12.dp(), 8.dp(), 12.dp(), 8.dp()) }
        }
}
