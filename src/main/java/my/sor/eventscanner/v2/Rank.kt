/*
 * Holds one rider's rank entry for Gson, and its mutable fields default to zero or empty, so an
 * entry can be built empty and filled in later.
 */
package my.sor.eventscanner.v2

import com.google.gson.annotations.SerializedName

data class Rank(
    @SerializedName("category_id")
    var categoryID: Int=0,
    @SerializedName("register_id")
    var registerID: Int=0,
    @SerializedName("time")
    var time: String="",
    @SerializedName("rider_no")
    var riderNo: String="",
    @SerializedName("rider_name")
    var riderName: String=""
)
