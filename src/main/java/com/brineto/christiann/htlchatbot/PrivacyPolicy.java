/*
 * Gates the app behind a privacy-policy consent stored as PP_ACCEPTED in the default shared
 * preferences. If consent was already given, the screen forwards straight to ChatActivity.
 * Otherwise the next button saves consent and forwards only when the checkbox is ticked, and shows
 * a toast asking for acceptance when it is not.
 */
package com.brineto.christiann.htlchatbot;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

public class PrivacyPolicy extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        final CheckBox checkBox = findViewById(R.id.my_checkbox);
        Button nextBtn = findViewById(R.id.next_button);

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        if(!settings.getBoolean("PP_ACCEPTED",false)) {                     // check if "PP_ACCEPTED" is present in preferences
            nextBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkBox.isChecked()) {
                        SharedPreferences.Editor Ed = settings.edit();
                        Ed.putBoolean("PP_ACCEPTED", true);
                        // apply writes asynchronously, so the activity moves on without waiting
                        // for the disk write.
                        Ed.apply();
                        Intent intentCA = new Intent(PrivacyPolicy.this.getApplication(), ChatActivity.class);
                        startActivity(intentCA);
                        // finish removes this screen so that Back from the chat does not return to
                        // it.
                        finish();
                    } else {
                        Toast.makeText(PrivacyPolicy.this.getApplication(),
                                "Sie müssen die Bestimmungen akzeptieren", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        else {
            // The layout is still set, but the activity leaves at once.
            Intent intentCA = new Intent(getApplication(), ChatActivity.class);
            startActivity(intentCA);
            finish();
        }
    }
}
