/*
 * Inflates the accomplishments layout and installs its toolbar as the action bar with an up arrow;
 * the activity keeps no state of its own.
 */
package com.lanvovik.ike.accomplishments;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.lanvovik.ike.R;

public class AccomplishmentsActivity extends AppCompatActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       setContentView(R.layout.activity_accomplishments);

       Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
       setSupportActionBar(toolbar);
       // getSupportActionBar() returns the toolbar set on the line above.
       getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
