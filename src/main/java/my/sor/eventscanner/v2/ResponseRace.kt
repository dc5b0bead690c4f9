/*
 * Gson fills this race response: a Race list plus message and status strings.
 */
package my.sor.eventscanner.v2

import com.google.gson.annotations.SerializedName

data class ResponseRace(
    @SerializedName("message")
    val message: String,
    @SerializedName("race")
    val race: List<Race>,
    @SerializedName("status")
    val status: String
)
