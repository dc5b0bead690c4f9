/*
 * Gson fills this rider response: one Rider object plus message and status strings.
 */
package my.sor.eventscanner.v2

import com.google.gson.annotations.SerializedName

data class ResponseRider(
    @SerializedName("message")
    val message: String,
    @SerializedName("rider")
    val rider: Rider,
    @SerializedName("status")
    val status: String
)
