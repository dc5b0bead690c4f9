package my.sor.eventscanner.v2

import android.app.Activity
import android.widget.Toast

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun toast(activity: Activity, msg: String) =
    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()

/**
 * The fresh scope on Dispatchers.IO is not tied to the activity's lifecycle, so views must be
 * touched on Main.
 */
fun runJob(activity: Activity, xcode: suspend () -> Unit): Job = CoroutineScope(Dispatchers.IO).launch {
    xcode()
}
