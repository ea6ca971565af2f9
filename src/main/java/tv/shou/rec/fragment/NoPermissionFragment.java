/*
 * Shows a no-permission notice whose texts and link action depend on whether the device supports
 * screen capture. Where it does, the texts are swapped for capture-permission strings and the link
 * calls restart on the host, which must then be a MainActivity; elsewhere the link opens the URL
 * held in the how_to_broadcast string.
 */
package tv.shou.rec.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import tv.shou.rec.MainActivity;
import tv.shou.rec.R;
import tv.shou.rec.utils.DeviceUtils;

public class NoPermissionFragment extends Fragment {

    @BindView(R.id.title)
    TextView mTitleView;
    @BindView(R.id.subtitle)
    TextView subtitleView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_no_permission, container, false);
        ButterKnife.bind(this, view);

        // Otherwise the texts set by the layout stay.
        if (DeviceUtils.supportsScreenCapture()) {
            mTitleView.setText(R.string.no_capture_screen_permission);
            subtitleView.setText(R.string.get_capture_screen_permission);
        }

        return view;
    }

    @OnClick(R.id.link)
    void linkClick() {
        if (DeviceUtils.supportsScreenCapture()) {
            ((MainActivity) getActivity()).restart();
        } else {
            DeviceUtils.openUrl(getActivity(), getString(R.string.how_to_broadcast));
        }
    }

    /**
     * The record type travels in the arguments under "record_type".
     */
    public static NoPermissionFragment newInstance(int type) {
        NoPermissionFragment noPermissionFragment = new NoPermissionFragment();
        Bundle data = new Bundle();
        data.putInt("record_type", type);
        noPermissionFragment.setArguments(data);
        return noPermissionFragment;
    }

}
