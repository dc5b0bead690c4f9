package my.sor.eventscanner.v2

import android.app.Activity
import android.widget.Toast

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun toast(activity: Activity, msg: String) =
    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()

/**
 * The fresh scope on Dispatchers.IO is not tied to the activity's lifecycle, so views must be
 * touched on Main. A job that fails, as a request does without the server, says why in a toast.
 */
fun runJob(activity: Activity, block: suspend () -> Unit): Job = CoroutineScope(Dispatchers.IO + CoroutineExceptionHandler { _, ex ->
    activity.runOnUiThread { toast(activity, "Error : " + ex.message) }
}).launch {
    block()
}
