/*
 * Holds one category row that Gson reads from the x_category_type key.
 */
package my.sor.eventscanner.v2

import com.google.gson.annotations.SerializedName

data class Data(@SerializedName("x_category_type")val xCategoryType:String)
