package net.jalrono.endpoints.providers;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.concurrent.atomic.AtomicBoolean;

public class FirebaseProvider extends JsonProvider {

    @SuppressWarnings("unused")
    private static final String TAG = "FirebaseProvider";

    private final FirebaseRemoteConfig firebaseRemoteConfig;
    private final Handler handler;

    public FirebaseProvider() {
        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void load(final Callback callback) {
        final AtomicBoolean timedOut = new AtomicBoolean();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                timedOut.set(true);
                callback.onFailed();
            }
        };
        handler.postDelayed(runnable, 5000);
        firebaseRemoteConfig.fetch(86400 / 2).
                addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        handler.removeCallbacks(runnable);
                        // After the timeout has reported a failure, a late answer is dropped.
                        if (timedOut.get()) {
                            return;
                        }
                        if (task.isSuccessful()) {
                            firebaseRemoteConfig.activateFetched();
                            String json = firebaseRemoteConfig.getString("u");
                            parse(json, callback);
                        } else {
                            callback.onFailed();
                        }
                    }
                });

    }


}
