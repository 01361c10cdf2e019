// Stand-in for the support library's compat activity (minified name), handing on to Activity.
package android.support.v7.app;

import android.app.Activity;

public class c_2 extends Activity {
}
