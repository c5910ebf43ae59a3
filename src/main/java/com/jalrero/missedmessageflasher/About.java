/*
 * Shows a title-less about screen whose text is the app name followed by the installed package's
 * version name and a fixed second line.
 */
package com.jalrero.missedmessageflasher;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

public class About extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.about);
        
        // Stays empty if the package lookup throws or returns null, so the label then ends with a
        // trailing space.
        String ver = "";
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (info != null) {
                ver = info.versionName;
            }
        } catch (Exception e) {
            // ignore
        }
        TextView tv = findViewById(R.id.about_text);
        tv.setText(String.format("%s %s\napp.example", getString(R.string.app_name), ver));
    }
}
