/*
 * Opens external links, store pages, email drafts, in-app web pages and the share sheet. Most
 * calls build a view intent through openUrlIgnoringErrors, so a missing handler app leaves the
 * user without feedback. The policy pages and the bonus page go to WebViewActivity with a
 * localized title, and sharing reports failure with a toast.
 */
package net.jalrono.base.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import net.jalrono.R;
import net.jalrono.base.activities.WebViewActivity;

public final class Urls {

    private static final String TAG = "Urls";

    public static void openTunInstallerInTheMarket(Context context) {
        // A market scheme URI opens the store listing for the given package id.
        openUrlIgnoringErrors(context, "market://details?id=com.aed.tun.installer");
    }

    public static void openJalronoInTheMarket(Context context) {
        openUrlIgnoringErrors(context, "market://details?id=net.jalrono");
    }

    public static void openJalronoFreeInTheMarket(Context context) {
        openUrlIgnoringErrors(context, "market://details?id=net.jalrono.free");
    }

    public static void sendEmailToSupport(Context context) {
        // Spaces in the subject are percent-encoded as %20 so the mailto URI parses.
        String url = "mailto:support@vpn-service.example?subject=App%20Android%20feedback";
        openUrlIgnoringErrors(context, url);
    }

    public static void sendEmailToSupportBanned(Context context, String accountLogin) {
        // The login is placed into the subject unchanged, between "Account" and "banned".
        String url = "mailto:support@vpn-service.example?subject=Account%20" + accountLogin + "%20banned";
        openUrlIgnoringErrors(context, url);
    }

    public static void openJalronoWebsite(Context context) {
        openUrlIgnoringErrors(context, "https://www.vpn-service.example");
    }

    public static void openForgotPasswordPage(Context context) {
        openUrlIgnoringErrors(context, "https://www.vpn-service.example/index/recover/");
    }

    public static void openTermsOfUse(Context context) {
        // Opened inside the app, not in an external browser, and titled with a string resource.
        WebViewActivity.startActivity(context, "https://www.vpn-service.example/docs/terms-of-use/android", context.getString(R.string.terms_of_use));
    }

    public static void openRefundPolicy(Context context) {
        WebViewActivity.startActivity(context, "https://www.vpn-service.example/docs/refund-policy/android", context.getString(R.string.refund_policy));
    }

    public static void openPrivacyPolicy(Context context) {
        WebViewActivity.startActivity(context, "https://www.vpn-service.example/docs/privacy-policy/android", context.getString(R.string.privacy_policy));
    }

    public static void openBonusUrl(Context context, String transaction, String tag) {
        // Transaction and tag become the last two path segments; for example "t1" and "x" give
        // ".../android/t1/x".
        String url = String.format("https://www.vpn-service.example/api/bonus/android/%s/%s", transaction, tag);
        WebViewActivity.startActivity(context, url, context.getString(R.string.bonus_title));
    }

    public static void openShareUrl(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // The share link fills the placeholder in the share_link_text resource.
            intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_link_text, "https://short-link.example/share"));
            // The chooser makes the user pick a target app every time, even when a default exists.
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
        } catch (ActivityNotFoundException e) {
            // Unlike openUrlIgnoringErrors, this path tells the user that nothing could handle the
            // action.
            Toast.makeText(context, "Activity cannot be found to execute this action!", Toast.LENGTH_LONG).show();
        }
    }

    public static void openUrlIgnoringErrors(Context context, String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Only ActivityNotFoundException is caught, so other failures still reach the caller.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    private Urls() {
    }

}
