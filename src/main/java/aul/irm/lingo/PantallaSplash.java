/*
 * Captures, in onCreate, the activity's resource configuration and display metrics into static
 * fields for code outside the activity to read.
 */
package aul.irm.lingo;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;

public class PantallaSplash extends Activity {
    // Read by MyFirebaseMessagingService to resolve notification texts with this configuration.
    public static Configuration config;
    /**
     * Both fields stay null until an instance has been created, and each new creation overwrites
     * them.
     */
    public static DisplayMetrics metrics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = getResources().getConfiguration();
        metrics = getResources().getDisplayMetrics();
    }
}
