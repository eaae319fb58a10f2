// Stand-in for AndroidX AppCompat's AppCompatActivity, which the reachable registries do not
// serve: a plain Activity whose support action bar is the platform one.
package androidx.appcompat.app

import android.app.ActionBar
import android.app.Activity

/**
 * Extends Activity, so unlike AppCompat's class there is no delegate and no check that the theme
 * is an AppCompat theme.
 */
open class AppCompatActivity : Activity() {
    val supportActionBar: ActionBar?
        get() = actionBar
}
