/*
 * Lets an operator pick a race category, see its saved top-five results, type rider numbers and
 * times into five rows, look each rider up by pressing Enter, and upload all five rows. The
 * categories are fetched on every resume into the spinner adapter. Picking a spinner item sets
 * selected_category and runs load_race, which fills the rows from the server. Enter in a number
 * field runs find_rider, which writes the rider's name into that row, stores the id and name in
 * the matching list_rank slot and clears is_saved. The Update button runs doUpload, which copies
 * the typed fields into list_rank and posts them. Every network coroutine is stored in the single
 * job field, and onPause cancels it.
 */
package my.sor.eventscanner.ui.rank

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers.Main
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import my.sor.eventscanner.R
import my.sor.eventscanner.v2.ApiConfirm
import my.sor.eventscanner.v2.Data
import my.sor.eventscanner.v2.ParamSave
import my.sor.eventscanner.v2.runJob
import my.sor.eventscanner.v2.toast

class Rank : Activity() {
    /**
     * Backs the category spinner. load_category replaces its list_data, and the Don't Discard
     * branch of load_race searches that list.
     */
    var adp = CategoryAdapter()
    /**
     * Holds only the most recently started coroutine, because doUpload, load_race, find_rider and
     * load_category each overwrite it; onPause therefore cancels just that one.
     */
    var job: Job? = null
    /**
     * Holds one slot per on-screen row, with index 0 to 4 matching field suffix 1 to 5. find_rider
     * fills registerID and riderName, doUpload fills time and riderNo, and reset_race swaps in a
     * fresh list.
     */
    var list_rank = List(5) { my.sor.eventscanner.v2.Rank() }
    lateinit var selected_category: Data
    /**
     * Holds the category in effect before the latest spinner change. load_race compares it with
     * selected_category to detect a switch, and Don't Discard copies it back.
     */
    lateinit var prev_selected_category: Data
    /** False from a rider found on Enter until the rows are uploaded or discarded. */
    var is_saved: Boolean = true

    override fun onPause() {
        job?.let {
            it.cancel()
        }
        super.onPause()
    }

    /**
     * Rows never looked up keep whatever registerID and riderName a fresh Rank starts with. Only
     * an "OK" reply sets is_saved; any other status or an exception shows a toast and leaves
     * is_saved unchanged, so leaving the category still prompts.
     */
    fun doUpload() {
        for (i in list_rank.indices) {
            // The else branches cannot be reached, since list_rank always has exactly five
            // entries.
            val time = when (i) {
                0 -> findViewById<EditText>(R.id.n01_rider_time1).text.toString()
                1 -> findViewById<EditText>(R.id.n01_rider_time2).text.toString()
                2 -> findViewById<EditText>(R.id.n01_rider_time3).text.toString()
                3 -> findViewById<EditText>(R.id.n01_rider_time4).text.toString()
                4 -> findViewById<EditText>(R.id.n01_rider_time5).text.toString()
                else -> ""
            }
            val rider_no = when (i) {
                0 -> findViewById<EditText>(R.id.n01_rider_no1).text.toString()
                1 -> findViewById<EditText>(R.id.n01_rider_no2).text.toString()
                2 -> findViewById<EditText>(R.id.n01_rider_no3).text.toString()
                3 -> findViewById<EditText>(R.id.n01_rider_no4).text.toString()
                4 -> findViewById<EditText>(R.id.n01_rider_no5).text.toString()
                else -> ""
            }
            list_rank[i].time = time
            list_rank[i].riderNo = rider_no
        }
        job = runJob(this){
            val api = ApiConfirm.invoke()
            // The category type and all five rows are serialised to one JSON string with Gson and
            // passed to saveRace.
            val obj = ParamSave(
                selected_category.xCategoryType,
                list_rank
            )
            val param = Gson().toJson(
                obj, ParamSave::class.java
            )
            try {
                val resp = api.saveRace(param).await()
                withContext(Main) {
                    if (resp.status == "OK") {
                        is_saved = true
                        toast(this@Rank, "Rank ${selected_category.xCategoryType} uploaded.")
                    } else {
                        toast(this@Rank, "Error : " + resp.message)
                    }
                }
            }catch (ex:Exception){
                withContext(Main) { toast(this@Rank, "Error : " + ex.message) }
            }
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.n01_rank)
        findViewById<Button>(R.id.n01_btn_main).setOnClickListener {
            onBackPressed() //tutup activity ini
        }

        findViewById<Button>(R.id.n01_btn_update).setOnClickListener {
            doUpload()
        }

        findViewById<Spinner>(R.id.n01_rank_category).adapter = adp
        // Fires for user picks and also for the setSelection call in load_race's Don't Discard
        // branch; either way it repoints selected_category and calls load_race.
        findViewById<Spinner>(R.id.n01_rank_category)
            .onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?, position: Int,
                id: Long
            ) {
                selected_category = adp.getItem(position)
                load_race()
            }

        }

        // Pairs each number field with the name view of the same row. find_rider later reads that
        // view's resource name to know which row and list_rank slot to fill.
        setKeyDown(
            findViewById<EditText>(R.id.n01_rider_no1),
            findViewById<TextView>(R.id.n01_rider_name1)
        )
        setKeyDown(
            findViewById<EditText>(R.id.n01_rider_no2),
            findViewById<TextView>(R.id.n01_rider_name2)
        )
        setKeyDown(
            findViewById<EditText>(R.id.n01_rider_no3),
            findViewById<TextView>(R.id.n01_rider_name3)
        )
        setKeyDown(
            findViewById<EditText>(R.id.n01_rider_no4),
            findViewById<TextView>(R.id.n01_rider_name4)
        )
        setKeyDown(
            findViewById<EditText>(R.id.n01_rider_no5),
            findViewById<TextView>(R.id.n01_rider_name5)
        )
    }

    /**
     * Consumes only the ACTION_DOWN of Enter, so each press starts one lookup. The key-up and all
     * other keys return false and keep their default handling.
     */
    fun setKeyDown(editText: EditText, textView: TextView) {
        editText.setOnKeyListener { v, keyCode, event ->
            var result = false
            when (keyCode) {
                KeyEvent.KEYCODE_ENTER -> {
                    if (event.action == KeyEvent.ACTION_DOWN) {
                        result = true
                        val rider_no = (v as EditText).text.toString()
                        find_rider(rider_no, textView)
                    }
                }
            }
            result
        }
    }

    override fun onResume() {
        super.onResume()
        // Puts the cursor in row one so entry starts at the top.
        findViewById<EditText>(R.id.n01_rider_no1).requestFocus()

        // Runs on every resume. A successful reload points both the selected and previous category
        // at the one that the spinner shows, the first entry on the first load.
        load_category()
    }

    /**
     * Clears all fifteen fields and replaces list_rank, so ids from earlier lookups are not
     * uploaded later. It leaves is_saved alone; callers set it.
     */
    fun reset_race() {
        findViewById<TextView>(R.id.n01_rider_name1).text = ""
        findViewById<TextView>(R.id.n01_rider_name2).text = ""
        findViewById<TextView>(R.id.n01_rider_name3).text = ""
        findViewById<TextView>(R.id.n01_rider_name4).text = ""
        findViewById<TextView>(R.id.n01_rider_name5).text = ""

        findViewById<EditText>(R.id.n01_rider_no1).setText("")
        findViewById<EditText>(R.id.n01_rider_no2).setText("")
        findViewById<EditText>(R.id.n01_rider_no3).setText("")
        findViewById<EditText>(R.id.n01_rider_no4).setText("")
        findViewById<EditText>(R.id.n01_rider_no5).setText("")

        findViewById<EditText>(R.id.n01_rider_time1).setText("")
        findViewById<EditText>(R.id.n01_rider_time2).setText("")
        findViewById<EditText>(R.id.n01_rider_time3).setText("")
        findViewById<EditText>(R.id.n01_rider_time4).setText("")
        findViewById<EditText>(R.id.n01_rider_time5).setText("")

        list_rank = List(5) { my.sor.eventscanner.v2.Rank() }
    }

    /**
     * Example: a rider is found while category A is shown, so is_saved is false, and then B is
     * picked. Discard clears the rows, sets prev to B and is_saved to true, and the recursive call
     * passes both checks and loads B. Don't Discard restores A and moves the spinner back; the
     * resulting callback sees selected equal to prev with is_saved false, and returns.
     */
    fun load_race() {
        // Leaving a category with unsaved rows asks first; Discard then loads the new race.
        if (!is_saved && selected_category != prev_selected_category) {
            // show() does not block, so execution falls through to the is_saved check below and
            // returns. The buttons act later, and setCancelable(false) forces a choice.
            AlertDialog.Builder(this)
                .setTitle("Confirm Discard Rank")
                .setMessage("Rank is not Uploaded, confirm discard ?")
                .setCancelable(false)
                .setPositiveButton("Discard") { dialog, which ->
                    reset_race()
                    prev_selected_category = selected_category
                    is_saved = true
                    load_race()
                }.setNegativeButton("Don't Discard") { dialog, which ->
                    selected_category = prev_selected_category
                    // Matches by category type. Every match calls setSelection, so if several
                    // entries share a type, the last one sticks.
                    for ((index, value) in adp.list_data.withIndex()) {
                        if (value.xCategoryType == prev_selected_category.xCategoryType) {

                            findViewById<Spinner>(R.id.n01_rank_category)
                                .setSelection(index)
                        }
                    }
                }.show()
        }
        // Unsaved rows stay on the screen, under their category, until they are uploaded or
        // discarded.
        if (!is_saved) return
        // Recorded before loading so the next spinner change can be compared against this
        // category.
        prev_selected_category = selected_category

        // A non-OK reply changes nothing on screen. The loaded rows only fill fields; list_rank
        // keeps the fresh entries from reset_race until find_rider runs for a row.
        job = runJob(this) {
            val api = ApiConfirm.invoke()
            val ret = api.loadRace(selected_category.xCategoryType).await()
            if (ret.status == "OK") {
                withContext(Main) {
                    reset_race()
                    // Race entries beyond index 4 match no branch and are dropped; with fewer than
                    // five entries, the remaining rows stay blank.
                    for ((i, rank) in ret.race.withIndex()) {
                        when (i) {
                            0 -> {
                                findViewById<EditText>(R.id.n01_rider_time1).setText(rank.time)
                                findViewById<EditText>(R.id.n01_rider_no1).setText(rank.riderNo)
                                findViewById<TextView>(R.id.n01_rider_name1).setText(rank.name)
                            }
                            1 -> {
                                findViewById<EditText>(R.id.n01_rider_time2).setText(rank.time)
                                findViewById<EditText>(R.id.n01_rider_no2).setText(rank.riderNo)
                                findViewById<TextView>(R.id.n01_rider_name2).setText(rank.name)
                            }
                            2 -> {
                                findViewById<EditText>(R.id.n01_rider_time3).setText(rank.time)
                                findViewById<EditText>(R.id.n01_rider_no3).setText(rank.riderNo)
                                findViewById<TextView>(R.id.n01_rider_name3).setText(rank.name)
                            }
                            3 -> {
                                findViewById<EditText>(R.id.n01_rider_time4).setText(rank.time)
                                findViewById<EditText>(R.id.n01_rider_no4).setText(rank.riderNo)
                                findViewById<TextView>(R.id.n01_rider_name4).setText(rank.name)
                            }
                            4 -> {
                                findViewById<EditText>(R.id.n01_rider_time5).setText(rank.time)
                                findViewById<EditText>(R.id.n01_rider_no5).setText(rank.riderNo)
                                findViewById<TextView>(R.id.n01_rider_name5).setText(rank.name)
                            }
                        }
                    }
                }
            }
        }
    }

    fun find_rider(rider_no: String, tv: TextView) {
        val api = ApiConfirm.invoke()
        job = runJob(this) {
            // Read inside the coroutine, so the lookup uses whichever category is selected when it
            // runs.
            val category = selected_category.xCategoryType
            val ret = api.findRider(rider_no, category).await()
            withContext(Main) {
                if (ret.status == "OK") {
                    // An "OK" reply with no rider falls to the elvis branch and shows the server
                    // message, the same as a non-OK reply.
                    ret.rider?.also {
                        tv.text = it.name
                        // Any successful lookup marks the rows unsaved, even one that repeats an
                        // already loaded rider.
                        is_saved = false
                        // Example: a view with the id n01_rider_name3 fills slot 2 and moves focus
                        // to n01_rider_no4. Row five fills slot 4 and moves focus nowhere.
                        val tname = resources.getResourceEntryName(tv.id)
                        if (tname == "n01_rider_name1") {
                            findViewById<EditText>(R.id.n01_rider_no2).requestFocus()
                            list_rank[0].registerID = it.id.toInt()
                            list_rank[0].riderName = it.name
                        }
                        if (tname == "n01_rider_name2") {
                            findViewById<EditText>(R.id.n01_rider_no3).requestFocus()
                            list_rank[1].registerID = it.id.toInt()
                            list_rank[1].riderName = it.name
                        }
                        if (tname == "n01_rider_name3") {
                            findViewById<EditText>(R.id.n01_rider_no4).requestFocus()
                            list_rank[2].registerID = it.id.toInt()
                            list_rank[2].riderName = it.name
                        }
                        if (tname == "n01_rider_name4") {
                            findViewById<EditText>(R.id.n01_rider_no5).requestFocus()
                            list_rank[3].registerID = it.id.toInt()
                            list_rank[3].riderName = it.name
                        }
                        if (tname == "n01_rider_name5") {
                            list_rank[4].registerID = it.id.toInt()
                            list_rank[4].riderName = it.name
                        }
                    } ?: Toast.makeText(
                        this@Rank,
                        ret.message,
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    Toast.makeText(
                        this@Rank,
                        ret.message,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    /**
     * Replaces the adapter data and keeps the spinner's current position when the new list still
     * has it. Otherwise it falls back to the first entry: a position of -1 on first load, or 3
     * with only two categories, both give index 0. An empty list yields Data("Unknown").
     */
    fun load_category() {
        val api = ApiConfirm.invoke()
        job = runJob(this) {
            val ret = api.listCategory().await()
            withContext(Main) {
                if (ret.status == "OK") {
                    adp.list_data = ret.data
                    adp.notifyDataSetChanged()
                    if (ret.data.isNotEmpty()) {
                        selected_category = ret.data.getOrElse(findViewById<Spinner>(R.id.n01_rank_category).selectedItemPosition) { ret.data[0] }
                    } else {
                        selected_category = Data("Unknown")
                    }
                    // Setting both fields to the same category means the next load_race for it
                    // sees no switch and does not prompt.
                    prev_selected_category = selected_category
                } else {
                    Toast.makeText(
                        this@Rank,
                        ret.message,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }
}
