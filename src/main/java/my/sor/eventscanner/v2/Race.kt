/*
 * Holds one race result from the server, and Gson fills every field as a string, including rank
 * and time.
 */
package my.sor.eventscanner.v2

import com.google.gson.annotations.SerializedName

data class Race(
    @SerializedName("name")
    val name: String,
    @SerializedName("rank")
    val rank: String,
    @SerializedName("rider_no")
    val riderNo: String,
    @SerializedName("time")
    val time: String
)
