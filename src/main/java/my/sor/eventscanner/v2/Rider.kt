/*
 * Gson fills one rider from JSON, mapping iso_country to isoCountry, while other keys match
 * property names.
 */
package my.sor.eventscanner.v2

import com.google.gson.annotations.SerializedName

data class Rider(
    @SerializedName("age")
    val age: String,
    @SerializedName("ic")
    val ic: String,
    @SerializedName("id")
    val id: String,
    @SerializedName("iso_country")
    val isoCountry: String,
    @SerializedName("name")
    val name: String
)
