// Stand-in for the support library's TaskStackBuilder (minified names), handing on to
// android.app.TaskStackBuilder.
package android.support.v4.b;

import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;

public class az {
    private final TaskStackBuilder builder;

    private az(Context context) {
        builder = TaskStackBuilder.create(context);
    }

    public static az a(Context context) {
        return new az(context);
    }

    /** Adds the parent stack of the given activity. */
    public az a(Class<?> activity) {
        builder.addParentStack(activity);
        return this;
    }

    /** Adds the next intent. */
    public az a(Intent intent) {
        builder.addNextIntent(intent);
        return this;
    }

    public PendingIntent a(int requestCode, int flags) {
        return builder.getPendingIntent(requestCode, flags);
    }
}
