/*
 * A help screen with a toolbar whose Up arrow closes the activity.
 */
package mvp.peekaboo.dev.controller

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import mvp.peekaboo.dev.R

/**
 * A plain help screen; Up closes it.
 */
class HelpActivity : AppCompatActivity() {

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
        // The toolbar must become the action bar first, or supportActionBar is null at the next
        // line.
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }
}
