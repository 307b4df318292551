/*
 * Stand-in for the licence screen of Google Play services' oss-licenses library, which no
 * registry here serves. It is a plain screen that lists the libraries this app bundles and the
 * licence of each.
 */
package com.google.android.gms.oss.licenses;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

public class OssLicensesMenuActivity extends AppCompatActivity {

    static final String[] LICENSES = {
            "AndroidX AppCompat 1.2.0 - Apache License 2.0",
            "Google Play Billing Library 4.0.0 - Android Software Development Kit License",
            "opencsv 2.3 - Apache License 2.0",
            "Apache Commons Lang 3.12.0 - Apache License 2.0",
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Open source licenses");
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, LICENSES));
        setContentView(list);
    }
}
