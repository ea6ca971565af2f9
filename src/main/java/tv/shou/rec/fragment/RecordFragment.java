/*
 * Starts a local screen recording titled from the text field. The recording options come from a
 * nested RecordSettingFragment, and a button opens SettingsActivity. Tapping the record card
 * requests permissions if the platform needs them, shows a blocking progress dialog and asks
 * ScreenWorkerService to record. The worker's status broadcasts come back through statusReceiver
 * into onStatusChanged(), which either swaps in StreamingFragment or closes the dialog.
 */
package tv.shou.rec.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import tv.shou.rec.R;
import tv.shou.rec.SettingsActivity;
import tv.shou.rec.fragment.observer.BaseContentFragment;
import tv.shou.rec.service.ScreenWorkerService;
import tv.shou.rec.utils.ActivityUtils;
import tv.shou.rec.utils.DeviceUtils;

public class RecordFragment extends BaseContentFragment {

    private View        contentView;
    private EditText    titleEdit;
    private View        recordCard;
    private ImageButton settingButton;

    private ProgressDialog progressDialog;

    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver lives from onAttach(Activity) until onDetach(), so broadcasts can arrive while isAdded() is
            // false. Those are dropped.
            if (!isAdded()) {
                return;
            }

            if ("tv.shou.rec.worker.STATUS_CHANGED".equals(intent
                    .getAction())) {
                // Both extras default to -1 when missing; a missing status falls to the default
                // case in onStatusChanged().
                int status = intent.getIntExtra(
                        "status", -1);
                int type = intent.getIntExtra("type",
                        -1);
                onStatusChanged(type, status);
            }
        }
    } ;

    public static RecordFragment newInstance() {
        return new RecordFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_record, container,
                false);

        // The child manager keeps its RecordSettingFragment when the view is created again, after
        // a rotation or from the back stack, so one is placed into record_setting only once.
        if (getChildFragmentManager().findFragmentById(R.id.record_setting) == null) {
            RecordSettingFragment settingFragment = new RecordSettingFragment();
            getChildFragmentManager().beginTransaction().add(
                    R.id.record_setting, settingFragment).commit();
        }

        // Runs on every view creation, so listeners are attached to the new views each time.
        bindViews(contentView);
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ActivityUtils.showMessage(getActivity(), "tv.shou.rec.fragment.RecordFragment");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        activity.registerReceiver(statusReceiver, new IntentFilter(
                "tv.shou.rec.worker.STATUS_CHANGED"));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with the registration in onAttach(Activity). Unregistering a receiver that is not
        // registered throws.
        getActivity().unregisterReceiver(statusReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void bindViews(View view) {
        titleEdit = (EditText) view.findViewById(R.id.title);
        // Makes the field focusable once the user touches it; returning false leaves the touch
        // unconsumed, so the EditText still handles it.
        titleEdit.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                view.setFocusable(true);
                view.setFocusableInTouchMode(true);
                return false;
            }
        });

        recordCard = view.findViewById(R.id.record_card);
        recordCard.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // When runtime permissions apply, storage, audio, camera and overlay-window
                // permissions are requested through a PermissionFragment. Its positive action
                // closes that fragment before recording starts.
                if (DeviceUtils.needsRuntimePermissions()) {
                    new PermissionFragment.Builder(getContext())
                            .setTitle(getString(R.string.permission_title))
                            .addPermission(getString(R.string.permission_storage),
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    R.drawable.ic_permission_sd_storage)
                            .addPermission(getString(R.string.permission_audio),
                                    Manifest.permission.RECORD_AUDIO,
                                    R.drawable.ic_permission_mic)
                            .addPermission(getString(R.string.permission_camera),
                                    Manifest.permission.CAMERA,
                                    R.drawable.ic_permission_camera)
                            .addPermission(getString(R.string.permission_alet_window),
                                    Manifest.permission.SYSTEM_ALERT_WINDOW,
                                    R.drawable.ic_permission_window)
                            .setPositiveListener(new PermissionFragment.ButtonListener() {

                                @Override
                                public void onAction(PermissionFragment fragment) {
                                    if (fragment != null) {
                                        fragment.close();
                                    }
                                    startRecording();
                                }
                            })
                            .build().showIfNeeded(getFragmentManager());
                } else {
                    startRecording();
                }
            }
        });

        settingButton = (ImageButton) view.findViewById(R.id.setting);
        settingButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                SettingsActivity.start(getActivity(), 2);
            }
        });
    }

    private void startRecording() {
        // Shown before the service call and not cancelable. Status 4 or 5 closes it, and onDestroyView()
        // closes it if it is still showing.
        showProgress(R.string.activity_screen_live_loading);
        // The title is sent as typed, possibly empty.
        ScreenWorkerService.startRecording(getActivity(), titleEdit
                .getText().toString());
    }

    private void showProgress(int resId) {
        // The field holds the newest dialog, the one that status 4 or 5 and onDestroyView() act
        // on.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(resId));
        progressDialog.show();
    }

    public void onStatusChanged(int type, int status) {
        // Runs for every status, including ones that fall to the default case.
        android.support.v4.app.ActivityCompat.invalidateOptionsMenu(getActivity());

        switch (status) {
            // recording started: open the streaming screen
            case 2 :
                // Status 2 swaps in StreamingFragment with argument 1. Any dialog still showing is
                // left for onDestroyView() to dismiss.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.root_container,
                        StreamingFragment.newInstance(1));
                transaction.disallowAddToBackStack().commitAllowingStateLoss();

                break;

            case 4 :
            case 5 :
                // The reference is kept after dismissing; onDestroyView() checks isShowing(), so
                // it does not dismiss it a second time.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                break;

            default :
                break;

        }
    }

}
