package net.jalrono.endpoints.providers;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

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
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                callback.onFailed();
            }
        };
        handler.postDelayed(runnable, 5000);
        firebaseRemoteConfig.fetch(86400 / 2).
                addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        handler.removeCallbacks(runnable);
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
