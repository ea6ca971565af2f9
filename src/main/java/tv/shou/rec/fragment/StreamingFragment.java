package tv.shou.rec.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import tv.shou.rec.R;
import tv.shou.rec.service.BubbleService;
import tv.shou.rec.service.ScreenWorkerService;

/**
 * Shown while a recording (type 1) or a mirroring (type 0) runs: what runs, the camera and privacy
 * overlays, and the stop control. When the worker reports that it stopped or failed, it goes back
 * to the screen it replaced.
 */
public class StreamingFragment extends Fragment {

    private int type;

    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 0 stopped, 3 stop failed, 4 start failed, 5 error: the recording is over.
            int status = intent.getIntExtra("status", -1);
            if (isAdded() && (status == 0 || status == 3 || status == 4 || status == 5)) {
                getFragmentManager().beginTransaction()
                        .replace(R.id.root_container, type == 0 ? MirrorFragment.newInstance() : RecordFragment.newInstance())
                        .commitAllowingStateLoss();
            }
        }
    };

    public static StreamingFragment newInstance(int type) {
        StreamingFragment fragment = new StreamingFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        type = getArguments().getInt("type");
        activity.registerReceiver(statusReceiver, new IntentFilter("tv.shou.rec.worker.STATUS_CHANGED"));
    }

    @Override
    public void onDetach() {
        getActivity().unregisterReceiver(statusReceiver);
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_streaming, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(
                type == 0 ? R.string.streaming_mirroring : R.string.streaming_recording);
        ((TextView) view.findViewById(R.id.link)).setText(ScreenWorkerService.getRecordingUrl(getActivity()));

        ((CompoundButton) view.findViewById(R.id.camera)).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean checked) {
                        if (checked) {
                            BubbleService.startCamera(getActivity());
                        } else {
                            BubbleService.stopCamera(getActivity());
                        }
                    }
                });
        ((CompoundButton) view.findViewById(R.id.privacy)).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean checked) {
                        if (checked) {
                            BubbleService.enableProtection(getActivity());
                        } else {
                            BubbleService.disableProtection(getActivity());
                        }
                        ScreenWorkerService.sendBlurBroadcast(getActivity(), checked);
                    }
                });
        view.findViewById(R.id.stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScreenWorkerService.sendToggleBroadcast(getActivity());
            }
        });
        return view;
    }
}
