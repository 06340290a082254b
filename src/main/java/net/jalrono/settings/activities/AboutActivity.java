/*
 * Shows an about screen with a version line and six tappable text rows. The version line joins a
 * localized label with two fixed literals. Each row's tap goes through one shared listener, which
 * switches on the view id and hands off to the matching Urls helper. The text shown in a row and
 * the action a tap takes are therefore set in separate places.
 */
package net.jalrono.settings.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;

import net.jalrono.R;
import net.jalrono.base.activities.BaseToolbarActivity;
import net.jalrono.base.utils.Urls;

public class AboutActivity extends BaseToolbarActivity {

  /**
   * A single listener serves all six rows, and the view id picks the Urls call. An id not listed
   * does nothing, so a new row needs both a case here and a setOnClickListener call in onCreate.
   */
  private final View.OnClickListener clickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      switch (v.getId()) {
        case R.id.webView:
          Urls.openJalronoWebsite(AboutActivity.this);
          break;
        case R.id.playMarketTextView:
          Urls.openJalronoInTheMarket(AboutActivity.this);
          break;
        case R.id.emailTextView:
          Urls.sendEmailToSupport(AboutActivity.this);
          break;
        case R.id.termsOfUseTextView:
          Urls.openTermsOfUse(AboutActivity.this);
          break;
        case R.id.refundPolicyTextView:
          Urls.openRefundPolicy(AboutActivity.this);
          break;
        case R.id.privacyPolicyTextView:
          Urls.openPrivacyPolicy(AboutActivity.this);
          break;
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_about);

    TextView textView;
    String text;

    // "Version 6.0.2 (25.04.2019)"
    textView = findViewById(R.id.versionTextView);
    // The label comes from resources, but the version and the value in parentheses are literals,
    // so they change only when this line is edited.
    text = String.format("%s %s (%s)", getString(R.string.version), "6.0.2", "25.04.2019");
    textView.setText(text);

    // Website
    textView = findViewById(R.id.webView);
    // This string only sets the displayed text. A tap still calls Urls.openJalronoWebsite, so
    // editing the string alone does not change where the tap leads.
    text = "https://www.vpn-provider.example";
    textView.setText(new SpannableString(text));
    textView.setOnClickListener(clickListener);

    // Play Market
    textView = findViewById(R.id.playMarketTextView);
    text = "market://details?id=net.jalrono";
    textView.setText(new SpannableString(text));
    textView.setOnClickListener(clickListener);

    // Email
    textView = findViewById(R.id.emailTextView);
    text = "support@vpn-provider.example";
    textView.setText(new SpannableString(text));
    textView.setOnClickListener(clickListener);

    // Terms of use
    textView = findViewById(R.id.termsOfUseTextView);
    // These three rows keep whatever text the layout already gave them, rewrapped as a
    // SpannableString. No literal replaces it as in the rows above.
    text = textView.getText().toString();
    textView.setText(new SpannableString(text));
    textView.setOnClickListener(clickListener);

    // Refund policy
    textView = findViewById(R.id.refundPolicyTextView);
    text = textView.getText().toString();
    textView.setText(new SpannableString(text));
    textView.setOnClickListener(clickListener);

    // Privacy policy
    textView = findViewById(R.id.privacyPolicyTextView);
    text = textView.getText().toString();
    textView.setText(new SpannableString(text));
    textView.setOnClickListener(clickListener);
  }

  /**
   * Opens this screen with an explicit intent from the given Context.
   */
  public static void startActivity(Context context) {
    Intent starter = new Intent(context, AboutActivity.class);
    context.startActivity(starter);
  }
}
