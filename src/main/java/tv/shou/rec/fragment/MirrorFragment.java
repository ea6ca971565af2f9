/*
 * Shows the targets the screen can be mirrored to as a column of cards, and starts mirroring to
 * the card the user taps. One card is the in-browser target, built from the Wi‑Fi IP address; the
 * others are AirPlay devices reported by a bound AirPlayService. Receivers, the service listener
 * and probe callbacks never touch views directly; they post numbered messages to MirrorHandler,
 * and dispatchMessage() applies them on the main thread. A tap probes the device, shows a blocking
 * progress dialog and hands off to ScreenWorkerService. The worker's status broadcast then either
 * closes the dialog or replaces this fragment with StreamingFragment.
 */
package tv.shou.rec.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import io.vec.ngl.HTTPD;

import java.util.ArrayList;
import java.util.List;

import tv.shou.rec.R;
import tv.shou.rec.ShouApplication;
import tv.shou.rec.service.AirDevice;
import tv.shou.rec.service.AirPlayDiscovery;
import tv.shou.rec.service.AirPlayService;
import tv.shou.rec.service.BrowserDevice;
import tv.shou.rec.service.ScreenWorkerService;
import tv.shou.rec.utils.ActivityUtils;
import tv.shou.rec.utils.DeviceUtils;
import tv.shou.rec.utils.PackageHelper;
import tv.shou.rec.utils.ToastUtils;
import tv.shou.rec.utils.WeakHandler;
import tv.shou.rec.utils.WifiHelper;
import tv.shou.rec.weiget.SingleCardView;

public class MirrorFragment extends Fragment {

    /**
     * Devices that already went through message 30. Through AirDevice's equals, the list keeps a
     * device from getting a second card and tells message 31 whether there is a card to remove.
     */
    private List<AirDevice>                          devices   ;
    /**
     * The inflated root layout itself; cards are appended to it and removeDeviceCard() searches
     * its children.
     */
    private LinearLayout                             deviceContainer;

    private AirPlayService                           airPlayService;

    /**
     * Created in onActivityCreated() together with devices, so the receivers and listeners that
     * post to it rely on that having run.
     */
    private MirrorHandler handler;
    private ProgressDialog progressDialog;

    /**
     * Shared by every device card; the card's tag carries the AirDevice that onDeviceClicked()
     * acts on.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View view) {
            // When runtime permissions apply, storage and audio are requested through a
            // PermissionFragment, and onDeviceClicked() runs from its positive action before that
            // fragment is closed.
            if (DeviceUtils.needsRuntimePermissions()) {
                new PermissionFragment.Builder(getContext())
                        .setTitle(getString(R.string.permission_title))
                        .addPermission(getString(R.string.permission_storage), Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                R.drawable.ic_permission_sd_storage)
                        .addPermission(getString(R.string.permission_audio), Manifest.permission.RECORD_AUDIO,
                                R.drawable.ic_permission_mic)
                        .setPositiveListener(new PermissionFragment.ButtonListener() {

                            @Override
                            public void onAction(PermissionFragment fragment) {
                                onDeviceClicked(view);
                                if (fragment != null) {
                                    fragment.close();
                                }
                            }
                        })
                        .build().showIfNeeded(getFragmentManager());
            } else {
                onDeviceClicked(view);
            }
        }

    } ;

    private BroadcastReceiver connectivityReceiver = new   BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            scheduleRefresh(WifiHelper.isWifiEnabled(context));
        }

    };

    /**
     * Turns worker status broadcasts into handler messages: status 2 becomes 13 carrying the
     * broadcast's device extra, and status 4 becomes 14. Anything else, including a missing status
     * read as -1, becomes 15.
     */
    private BroadcastReceiver statusReceiver = new   BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("tv.shou.rec.worker.STATUS_CHANGED".equals(intent.getAction())) {
                int status = intent.getIntExtra("status", -1);
                switch (status) {
                    case 2 :
                        handler.sendMessage(handler.obtainMessage(
                                13, intent.getParcelableExtra("device")));
                        break;
                    case 4 :
                        handler.sendEmptyMessage(14);
                        break;
                    default :
                        handler.sendEmptyMessage(15);
                        break;
                }
            }
        }

    };

    /**
     * True only between onServiceConnected() and either onServiceDisconnected() or
     * unbindAirPlayService(). It guards unbindService(), so both teardown callbacks can call
     * unbindAirPlayService().
     */
    private boolean serviceBound = false;
    /**
     * Once bound, the service's discovery listener is deviceListener, so found and lost AirPlay
     * devices reach the handler; the listener is cleared when the connection drops.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            AirPlayService.LocalBinder localBinder = (AirPlayService.LocalBinder) binder;
            airPlayService = localBinder.getService();
            airPlayService.setListener(deviceListener);
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            airPlayService.setListener(null);
            serviceBound = false;
            airPlayService = null;
        }
    } ;

    /**
     * Forwards discovery events as messages 30 and 31, so card changes happen in dispatchMessage()
     * in queue order with the other messages.
     */
    private AirPlayDiscovery.DiscoveryListener deviceListener = new AirPlayDiscovery.DiscoveryListener() {

        @Override
        public void onDeviceAdded(AirDevice device) {
            handler.sendMessage(handler.obtainMessage(30, device));
        }

        @Override
        public void onDeviceRemoved(AirDevice device) {
            handler.sendMessage(handler.obtainMessage(31, device));
        }
    };

    public MirrorFragment() {

    }

    public static MirrorFragment newInstance() {
        return new MirrorFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        deviceContainer = (LinearLayout) inflater.inflate(
                R.layout.fragment_mirroring, container, false);

        return deviceContainer;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both must exist before scheduleRefresh() and addBrowserDevice() below, since those post
        // to handler.
        devices = new ArrayList<AirDevice>();
        handler = new MirrorHandler(this);

        // Either message 1 (Wi‑Fi on) or message 2 is queued here, ahead of the browser card's
        // message 30.
        scheduleRefresh(WifiHelper.isWifiEnabled(getActivity()));
        addBrowserDevice();
        ActivityUtils.showMessage(getActivity(), "tv.shou.rec.fragment.MirrorFragment");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registered here and unregistered in onDetach(). Keep the pair balanced, since unregistering a
        // receiver that is not registered throws.
        activity.registerReceiver(statusReceiver, new IntentFilter(
                "tv.shou.rec.worker.STATUS_CHANGED"));
        activity.registerReceiver(connectivityReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDetach() {
        // onDestroy() may already have unbound. The serviceBound flag makes this second call a no-op.
        unbindAirPlayService();
        getActivity().unregisterReceiver(connectivityReceiver);
        getActivity().unregisterReceiver(statusReceiver);
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        unbindAirPlayService();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops every pending message, including a delayed one and queued card additions, so none
        // runs against a view that is gone; the dialog is dismissed for the same reason.
        handler.removeCallbacksAndMessages(null);

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void addBrowserDevice() {
        // The browser target is posted as message 30 rather than added directly, so it goes
        // through the same duplicate check as AirPlay devices.
        BrowserDevice device = BrowserDevice.create(
                WifiHelper.getIpAddress(getActivity()),
                getString(R.string.activity_screen_device_browser_name));
        handler.sendMessage(handler.obtainMessage(30, device));
    }

    private void addDeviceCard(AirDevice device) {
        // If isAdded() is false no card is built, but case 30 still adds the device to devices. The same
        // device announced later then gets no card.
        if (isAdded()) {
            SingleCardView cardView = new SingleCardView(getActivity());
            cardView.setTitle(device.getName());
            // Type 1 is the browser target and 2 an AirPlay device, matching the cases in
            // onDeviceClicked(); any other type gets a card with no icon set.
            switch (device.getType()) {
                case 1 :
                    cardView.setIcon(R.drawable.ic_mirroring_browser_active);
                    break;

                case 2 :
                    cardView.setIcon(R.drawable.ic_mirroring_airplay_active);
                    break;

                default :
                    break;
            }
            // The tag is how clickListener and removeDeviceCard() find the device behind a card.
            cardView.setTag(device);
            cardView.setOnClickListener(clickListener);
            deviceContainer.addView(cardView);
        }
    }

    private void removeDeviceCard(AirDevice device) {
        // Matches by getId() rather than by object and removes only the first card with that id.
        // Each child checked is cast and has getId() called on its tag, so every child is expected
        // to carry an AirDevice tag.
        int count = deviceContainer.getChildCount();
        for (int k = 0; k < count; k++) {
            View child = deviceContainer.getChildAt(k);
            if (((AirDevice) child.getTag()).getId().equals(device.getId())) {
                deviceContainer.removeViewAt(k);
                break;
            }
        }
    }

    private void onDeviceClicked(View view) {
        // The HTTPD files are installed again whenever the stored VERSION_HLS is below the app's
        // version code, and then that code is stored. On a first click the default 0 is lower, so
        // it installs; later clicks on the same build skip it until an update raises the version
        // code.
        SharedPreferences preferences = getContext().getSharedPreferences("native_daemon", Context.MODE_PRIVATE);
        if (preferences.getInt("VERSION_HLS", 0) < PackageHelper.getVersionCode(getContext())) {
            HTTPD.install(getContext(), ScreenWorkerService.httpdDir);
            preferences.edit().putInt("VERSION_HLS", PackageHelper.getVersionCode(getContext())).apply();
        }

        final AirDevice device = (AirDevice) view.getTag();
        switch (device.getType()) {
            case 1 :
                ShouApplication.trackEvent(getActivity(), "Content saving sharing", "Mirror", "Mirror to browser");
                final BrowserDevice browserDevice = (BrowserDevice) device;
                // The probe reports through the callback. Its start posts message 11 to show the
                // dialog. Its result starts browser mirroring when an HLS URL came back; otherwise
                // it posts 14 to close the dialog and shows a toast.
                browserDevice.checkAvailability(getActivity(), new AirDevice.ProbeCallback() {

                    @Override
                    public void onProbeStart() {
                        Message message = handler.obtainMessage(11,
                                getString(R.string.progress_dialog_connecting_to_browser));
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onProbeResult(boolean hls, String hlsUrl) {
                        // The result may arrive after the fragment left its activity, when
                        // getActivity() and getString() cannot be used, so nothing is done then.
                        if (isAdded()) {
                            if (hlsUrl != null) {
                                // On success the dialog stays up; it closes when the worker's
                                // status broadcast arrives as message 13, 14 or 15.
                                ScreenWorkerService.startBrowserMirroring(getActivity(), browserDevice);
                            } else {
                                handler.sendEmptyMessage(14);
                                // Toast warning
                                ToastUtils.show(getActivity(), 0,
                                        getString(R.string.toast_browser_screen_mirror_not_supported),
                                        Toast.LENGTH_LONG);
                            }
                        }
                    }

                });
                break;

            case 2 :
                ShouApplication.trackEvent(getActivity(), "Content saving sharing", "Mirror", "Mirror to airplay");
                // Same flow as the browser case, except that availability is the boolean flag and
                // the returned service URL is passed to the worker.
                device.checkAvailability(getActivity(), new AirDevice.ProbeCallback() {

                    @Override
                    public void onProbeStart() {
                        Message message = handler.obtainMessage(11,
                                getString(R.string.progress_dialog_connecting_to_airplay, device.getName()));
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onProbeResult(boolean available, String serviceUrl) {
                        if (isAdded()) {
                            if (available) {
                                ScreenWorkerService.startAirPlayRecording(getActivity(), device, serviceUrl);
                            } else {
                                handler.sendEmptyMessage(14);
                                // Toast warning
                                ToastUtils.show(getActivity(), 0,
                                        getString(R.string.toast_airplay_screen_mirror_not_supported),
                                        Toast.LENGTH_LONG);
                            }
                        }
                    }

                });
                break;

            default :
                break;

        }
    }

    /**
     * arg1 carries the delay in milliseconds, 10000 here, that message 1 waits before posting
     * message 2; with Wi‑Fi off, message 2 is posted at once.
     */
    private void scheduleRefresh(boolean wifiEnabled) {
        if (wifiEnabled) {
            handler.sendMessage(handler.obtainMessage(1, 10000, 0));
        } else {
            handler.sendEmptyMessage(2);
        }
    }

    private void dispatchMessage(Message msg) {
        switch (msg.what) {
            // refresh AirPlay discovery
            case 1 :
                // Wi‑Fi is checked again when the message is handled, since it may have turned off
                // while the message was queued; the service is then started and bound again on
                // each refresh.
                if (WifiHelper.isWifiEnabled(getActivity())) {
                    startAirPlayService();
                    handler.sendEmptyMessageDelayed(2, msg.arg1);
                }
                break;

            // show the connecting dialog
            case 11 :
                // The dialog is not cancelable, so it closes only through messages 13, 14, 15 or
                // in onDestroyView().
                progressDialog = new ProgressDialog(getActivity());
                // msg.obj must be the String built in onProbeStart().
                progressDialog.setMessage((String) msg.obj);
                progressDialog.setCancelable(false);
                progressDialog.show();
                break;

            // connected: open the streaming screen
            case 13 :
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                showStreamingFragment();
                break;

            case 14 :
            case 15 :
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                break;

            // device found
            case 30 :
                AirDevice device = (AirDevice) msg.obj;
                // A device already listed is ignored, so repeated announcements do not create
                // duplicate cards.
                if (!devices.contains(device)) {
                    addDeviceCard(device);
                    devices.add(device);
                }
                break;

            // device lost
            case 31 :
                device = (AirDevice) msg.obj;
                // Only a device that went through message 30 is removed; its card is found by id
                // and its list entry by equals.
                if (devices.contains(device)) {
                    removeDeviceCard(device);
                    devices.remove(device);
                }
                break;

            default :
                break;
        }
    }

    private void startAirPlayService() {
        // The refresh extra is set on every start; startService() delivers it as a new command
        // even when the service is already running.
        Intent intent = new Intent(getActivity(), AirPlayService.class);
        intent.putExtra("refresh", true);
        // The service is started as well as bound, so unbinding in onDestroy() or onDetach() does not by itself
        // stop it.
        getActivity().startService(intent);
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindAirPlayService() {
        if (serviceBound) {
            getActivity().unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * Passes each message to the fragment returned by getOwner(); when that is null, the message
     * is dropped.
     */
    private static class MirrorHandler extends WeakHandler<MirrorFragment> {

        public MirrorHandler(MirrorFragment owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            MirrorFragment fragment = getOwner();
            if (fragment != null) {
                fragment.dispatchMessage(msg);
            }
        }

    };

    public void showStreamingFragment() {
        // Replaces the whole root_container content with StreamingFragment(0) and adds no
        // back-stack entry, so Back does not return here. commitAllowingStateLoss() lets the swap
        // happen even after the activity saved its state, though that saved state then does not
        // record it.
        android.support.v4.app.ActivityCompat.invalidateOptionsMenu(getActivity());

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.root_container,
                StreamingFragment.newInstance(0));
        transaction.disallowAddToBackStack().commitAllowingStateLoss();
    }

}
