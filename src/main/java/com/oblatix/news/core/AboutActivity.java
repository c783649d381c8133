/*
 * Shows the about screen. On phones it locks the screen to portrait and hides the action bar. It
 * reads the raw about resource as HTML into a text view with working links, and the screen closes
 * when the text or the panel around it is tapped.
 */
package com.oblatix.news.core;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

import ru.mobileinfo.shared.StreamUtils;
import ru.mobileinfo.shared.Utils;

public class AboutActivity extends AppCompatActivity {

    private static final String TAG = "NEWS-AboutActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only non-tablets are pinned to portrait; the sensor variant still lets the device turn
        // between normal and reverse portrait.
        if (!Utils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }


        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.about_title);
        ab.hide();
        setContentView(R.layout.about);
        String res = null;
        try {
            // The helper reads the whole stream into one string and closes it; on IOException the
            // error is only logged and res stays null.
            res = StreamUtils.readStreamAsStringAndClose(getResources().openRawResource(R.raw.about));
        } catch (IOException e) {
            Log.e(TAG, "UNREAL: reading about.html raw resource as string failed", e);
        }
        TextView txtAbout = (TextView) findViewById(R.id.txt_about);
        txtAbout.setText(Html.fromHtml(res));
        // Makes the links in the rendered HTML respond to taps.
        txtAbout.setMovementMethod(LinkMovementMethod.getInstance());
        txtAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.pnlWrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

}
