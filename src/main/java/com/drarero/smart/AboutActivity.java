package com.drarero.smart;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * About screen, opened by the info image on the login and balance screens.
 */
public class AboutActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
