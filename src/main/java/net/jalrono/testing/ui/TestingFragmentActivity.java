/*
 * Only sets the activity_fragment_presenter layout as its content and has no other logic.
 */
package net.jalrono.testing.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import net.jalrono.R;

public class TestingFragmentActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_presenter);
    }
}
