/*
 * On start, checks whether the target package is installed, shows the matching message and install
 * button, then after a delay either launches that package's main activity or opens its store page,
 * finishing in both cases. One Handler holds the pending redirect, and onStop clears it.
 */
package com.fenvalix.babysleep.unlock;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

public class MainActivity extends Activity {

    /**
     * Starts true and is set false only in onStart, and nothing resets it, so a later onStart
     * keeps the earlier result.
     */
    private boolean installed = true;
    private Handler handler = new Handler();

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
    }

    @Override
    protected void onStart() {
        super.onStart();

        try {
            // Throws NameNotFoundException when the package is absent, and that is the only path
            // that clears installed.
            getPackageManager().getApplicationInfo("com.fenvalix.babysleep", 0);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;

        }

        ((TextView) findViewById(R.id.text)).setText(installed?R.string.welcome:R.string.not_installed);
        findViewById(R.id.install).setVisibility(installed?View.GONE:View.VISIBLE);

        final Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.fenvalix.babysleep"));

        findViewById(R.id.install).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(marketIntent);
                } catch (Exception e) {

                }
                // Finishes even when no activity handled the market link, because the exception is
                // swallowed.
                finish();
            }
        });

        // The delay is 1 ms when installed and 20 s otherwise. A first run overrides either to 1
        // s, so a first launch without the app opens the store after 1000 ms.
        int delay = installed?1:20*1000;
        try {
            boolean firstUse = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("first_use", false);
            if (!firstUse) {
                delay = 1000;
                // Storing true makes later runs skip the 1 s override.
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("first_use", true).apply();
            }
        } catch (Exception e) {

        }


       handler.postDelayed(new Runnable() {
           @Override
           public void run() {
               try {
               if (installed) {
                   Intent launch = new Intent();
                   launch.setClassName("com.fenvalix.babysleep", "com.fenvalix.babysleep.MainActivity");
                   startActivity(launch);
               } else {
                   startActivity(marketIntent);
               }
               } catch (Exception e) {

               }
               finish();
           }
       }, delay);

    }

    @Override
    protected void onStop() {
        super.onStop();
        // A null token removes every pending runnable, so a stopped activity never redirects, and
        // onStart posts a fresh one on return.
        handler.removeCallbacksAndMessages(null);
    }
}
