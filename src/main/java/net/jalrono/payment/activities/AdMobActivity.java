/*
 * Activity that shows a wait screen, loads an interstitial ad and displays it as soon as it loads.
 * When the ad closes or fails to load, it calls onAdShown on the connection manager and finishes
 * itself through LocalHandler. Back presses are ignored until the ad has been shown. startActivity
 * launches it from any Context.
 */
package net.jalrono.payment.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import net.jalrono.App;
import net.jalrono.R;
import net.jalrono.base.utils.WeakEventHandler;

public class AdMobActivity extends Activity{
    private LocalHandler localHandler;
    /**
     * Set once the ad is displayed. onBackPressed checks it, so the user cannot leave the wait
     * screen before then.
     */
    private boolean isShown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wait);

        localHandler = new LocalHandler(this);
        final InterstitialAd interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                interstitialAd.show();
                isShown = true;
            }

            @Override
            public void onAdClosed(){
                App.getConnectionManager().onAdShown();
                // Finishing goes through LocalHandler, whose handleEvent calls finish. The message
                // value 0 is never inspected.
                localHandler.sendEmptyMessage(0);
            }

            @Override
            public void onAdFailedToLoad(int error) {
                App.getConnectionManager().onAdShown();
                localHandler.sendEmptyMessage(0);
            }
        });
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        // If loadAd throws, the activity finishes without calling onAdShown.
        try {
            interstitialAd.loadAd(adRequest);
        } catch (Exception e){
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (isShown)
            try {
                super.onBackPressed();
            } catch (Exception ignored) {
            }
    }

    private static class LocalHandler extends WeakEventHandler<AdMobActivity> {

        private LocalHandler(AdMobActivity reference) {
            super(reference);
        }

        @Override
        public void handleEvent(AdMobActivity reference, int event, Bundle extras) {
            reference.finish();
        }
    }

    public static void startActivity(Context context) {
        Intent intent = new Intent(context, AdMobActivity.class);
        // The Context may not be an Activity, and starting an activity from a non-activity context
        // needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
