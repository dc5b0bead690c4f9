/*
 * Shows the new_test layout as the activity's screen when the activity is created, and does
 * nothing else.
 */
package my.sor.eventscanner.ui

import android.app.Activity
import android.os.Bundle

import my.sor.eventscanner.R

class NewMain : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.new_test)
    }
}
