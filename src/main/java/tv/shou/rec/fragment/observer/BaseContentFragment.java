package tv.shou.rec.fragment.observer;

import tv.shou.rec.utils.BusProvider;

/**
 * Instances stay registered on the shared bus from onResume() until onPause() runs.
 */
public class BaseContentFragment extends BackPressHandler {

    // Registers this fragment with the event bus
    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getBus().register(this);
    }

    // Unregisters this fragment from the event bus
    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getBus().unregister(this);
    }
}
