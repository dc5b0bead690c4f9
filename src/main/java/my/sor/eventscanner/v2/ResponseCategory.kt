/*
 * Gson fills this category response: a list of Data items plus message and status strings.
 */
package my.sor.eventscanner.v2

import com.google.gson.annotations.SerializedName

data class ResponseCategory(
    @SerializedName("data")
    val data: List<Data>,
    @SerializedName("message")
    val message: String,
    @SerializedName("status")
    val status: String
)
