/*
 * Pairs a category with its Rank entries for Gson, and the list of entries defaults to empty.
 */
package my.sor.eventscanner.v2

import com.google.gson.annotations.SerializedName

data class ParamSave(
    @SerializedName("category")
    val category: String,
    @SerializedName("rank")
    val rank: List<Rank> = listOf()
)
