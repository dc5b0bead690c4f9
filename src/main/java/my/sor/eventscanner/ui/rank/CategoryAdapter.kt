/*
 * Feeds a list of Data rows to a list view and shows each row's xCategoryType in an
 * n01_row_category layout.
 */
package my.sor.eventscanner.ui.rank

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import my.sor.eventscanner.R
import my.sor.eventscanner.v2.Data

class CategoryAdapter: BaseAdapter() {
    /**
     * getCount and getView read this list each time they are called, so a list assigned here shows
     * once the view asks for its rows again.
     */
    var list_data: List<Data> = listOf()
    override fun getItem(position: Int): Data = list_data[position]
    override fun getItemId(position: Int): Long = 0
    override fun getCount(): Int = list_data.size
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Reuses a recycled row when one is given, and inflates a new row only when convertView is
        // null.
        var view = convertView
            ?:LayoutInflater.from(parent?.context).inflate(R.layout.n01_row_category,parent,false)

        view?.findViewById<TextView>(R.id.n01_row_category_name)?.text = list_data[position].xCategoryType
        return view!!
    }
}
