package net.jalrono.base.fragments;

import android.support.v4.app.Fragment;

import net.jalrono.base.utils.EventBus;

/**
 * A fragment that is registered on the EventBus while it is resumed.
 */
public class BaseFragment extends Fragment {

    @Override
    public void onResume() {
        super.onResume();
        EventBus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.unregister(this);
    }
}
