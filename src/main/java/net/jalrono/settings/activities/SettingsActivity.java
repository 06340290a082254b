/*
 * Hosts the settings layout under the shared toolbar activity and adds no behaviour of its own.
 * startActivity opens it from any Context with an explicit intent.
 */
package net.jalrono.settings.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.jalrono.R;
import net.jalrono.base.activities.BaseToolbarActivity;

public class SettingsActivity extends BaseToolbarActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings);
  }

  public static void startActivity(Context context) {
    Intent intent = new Intent(context, SettingsActivity.class);
    context.startActivity(intent);
  }
}
