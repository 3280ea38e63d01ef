package com.lanvovik.ike.accomplishments;

import android.os.Bundle;
import android.support.v7.a.f;
import android.support.v7.widget.Toolbar;

import com.lanvovik.ike.R;

public class AccomplishmentsActivity extends f{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       // Set the layout before looking up the toolbar; findViewById returns null until a content
       // view exists.
       setContentView(R.layout.activity_accomplishments);

       Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
       a(toolbar);
       h().a(true);
    }
}
