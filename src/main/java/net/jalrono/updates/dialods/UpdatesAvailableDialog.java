/*
 * Shows the update offer built from UpdatesDetails with three choices: skip this version, update
 * through the store, or open the download link directly. Skipping stores the version code under
 * the same key the update presenter reads, so that version is no longer offered.
 */
package net.jalrono.updates.dialods;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import net.jalrono.R;
import net.jalrono.base.utils.HtmlTagHandler;
import net.jalrono.base.utils.Urls;
import net.jalrono.settings.Preferences;
import net.jalrono.updates.models.UpdatesDetails;

public class UpdatesAvailableDialog {
    public static void show(final Context context, final UpdatesDetails updateDetails) {
        // No parent view exists yet because the layout becomes the dialog's content, hence the
        // null root and the lint suppression.
        @SuppressLint("InflateParams") View dialogView = View.inflate(context, R.layout.dialog_updates_available, null);

        final TextView textWouldYouLikeToUpdate = dialogView.findViewById(R.id.textWouldYouLikeToUpdate);
        final TextView changelogTextView = dialogView.findViewById(R.id.changelogTextView);
        final Button skipThisVersionButton = dialogView.findViewById(R.id.skipThisVersionButton);
        final Button updateWithGoogleButton = dialogView.findViewById(R.id.updateWithGoogleButton);
        final Button manualUpdateButton = dialogView.findViewById(R.id.manualUpdateButton);

        textWouldYouLikeToUpdate.setText(context.getString(R.string.would_you_like_to_update, updateDetails.versionName, "6.0.2"));
        // The changelog is rendered as HTML, and the custom tag handler receives the tags
        // Android's parser does not handle itself.
        changelogTextView.setText(Html.fromHtml(updateDetails.changelog, null, HtmlTagHandler.getInstance()));
        // The dialog is created before the listeners are set so that each click can dismiss it.
        final Dialog dialog = new AlertDialog.Builder(context)
                .setView(dialogView)
                .create();
        skipThisVersionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Preferences.putInt("net.jalrono.skipped_version_code", updateDetails.versionCode);
                dialog.dismiss();
            }
        });
        updateWithGoogleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Urls.openJalronoInTheMarket(context);
                dialog.dismiss();
            }
        });
        manualUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Any exception, such as no app being able to open the link, keeps the dialog
                    // open and suggests the store instead.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updateDetails.downloadUrl)));
                    dialog.dismiss();
                } catch (Exception e) {
                    Toast.makeText(context, "Manually updating failed, try to update from Google Play", Toast.LENGTH_SHORT).show();
                }
            }
        });

        dialog.show();
    }
}
