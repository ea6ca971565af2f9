/*
 * Dialog that lists permissions as switches and lets the user grant each one, enabling the confirm
 * button once all are granted. A Builder collects the title, message, icon, permission items and
 * listeners; build hands it to the fragment as a plain field, and showIfNeeded either skips the
 * dialog when nothing is missing or shows it. Tapping an ungranted row starts either the overlay
 * settings screen or a runtime permission request, and the results come back through
 * onActivityResult or onRequestPermissionsResult, which update the item's granted flag and refresh
 * the list.
 */
package tv.shou.rec.fragment;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

import tv.shou.rec.R;
import tv.shou.rec.utils.DeviceUtils;
import tv.shou.rec.utils.PackageHelper;

public class PermissionFragment extends DialogFragment {


    /**
     * Holds every setting and the item list; it is kept only in memory, not in the saved state.
     */
    private Builder builder;

    @BindView(android.R.id.title)
    TextView mTitle;

    @BindView(R.id.bn_cancel)
    TextView mCancelButton;

    @BindView(R.id.bn_confirm)
    TextView mConfirmButton;

    @BindView(R.id.listView)
    ListView mListView;

    @BindView(android.R.id.content)
    TextView mContent;

    @BindView(android.R.id.icon)
    ImageView mIcon;

    private BaseAdapter mAdapter;

    public PermissionFragment() {
    }

    public static PermissionFragment newInstance(Builder builder) {
        PermissionFragment fragment = new PermissionFragment();
        fragment.setBuilder(builder);
        return fragment;
    }

    private void setBuilder(Builder builder) {
        this.builder = builder;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the framework, after a rotation, without its builder and listeners: the
        // dialog goes away, and an empty builder carries it there.
        if (builder == null) {
            builder = new Builder(getContext());
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_permisson, container);
        ButterKnife.bind(this, view);

        // Cancel dismisses by default; setupViews replaces this listener when a negative listener
        // is set, and that listener must then call close itself.
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setupViews();
        return view;
    }


    @Override
    public void onResume() {
        if (getContext() != null) {
            // The window is sized to its content in both directions.
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        super.onResume();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The dismiss listener runs before the framework's own dismiss handling.
        if (builder.dismissListener != null) {
            builder.dismissListener.onDismiss(dialog);
        }
        super.onDismiss(dialog);
    }

    private void setupViews() {
        if (builder.title != null) {
            mTitle.setVisibility(View.VISIBLE);
            mTitle.setText(builder.title);
        }

        if (builder.message != null) {
            mContent.setVisibility(View.VISIBLE);
            mContent.setText(builder.message);
        }

        if (builder.iconRes != 0) {
            mIcon.setVisibility(View.VISIBLE);
            mIcon.setImageResource(builder.iconRes);
        }

        // The confirm button appears only with a positive listener; enableConfirmIfGranted is what
        // turns it on once every item is granted.
        if (builder.positiveListener != null) {
            mConfirmButton.setVisibility(View.VISIBLE);
            mConfirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    builder.positiveListener.onAction(PermissionFragment.this);
                }
            });
        }


        if (builder.negativeListener != null) {
            mCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    builder.negativeListener.onAction(PermissionFragment.this);
                }
            });
        }

        // The list is shown only for at least one item; an empty or missing list leaves it as the
        // layout set it.
        if (builder.items != null && builder.items.size() > 0) {

            mListView.setVisibility(View.VISIBLE);
            mAdapter = new BaseAdapter() {
                @Override
                public Object getItem(int position) {
                    return getItemAt(position);
                }

                @Override
                public int getCount() {
                    return builder.items.size();
                }

                public PermissionItem getItemAt(int position) {
                    return builder.items.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @TargetApi(Build.VERSION_CODES.M)
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Rows are reused through convertView; each row's root view must be a
                    // SwitchCompat for the cast below.
                    if (convertView == null) {
                        convertView = LayoutInflater.from(getContext())
                                .inflate(R.layout.fragment_permisson_item, parent, false);
                    }

                    PermissionItem item = getItemAt(position);

                    SwitchCompat v = (SwitchCompat) convertView;
                    v.setText(item.label);
                    // In right-to-left layouts the icon goes to the right of the label, otherwise
                    // to the left.
                    if (DeviceUtils.isRtl()) {
                        v.setCompoundDrawables(null, null, loadIcon(item.iconRes), null);
                    } else {
                        v.setCompoundDrawables(loadIcon(item.iconRes), null, null, null);
                    }
                    v.setChecked(item.granted);
                    return convertView;
                }

                private Drawable loadIcon(int resId) {
                    Drawable drawable = ContextCompat.getDrawable(getActivity(), resId);
                    // setCompoundDrawables uses the drawable's existing bounds, so they are set
                    // here to its minimum width and height.
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    return drawable;
                }
            };

            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    PermissionItem item = builder.items.get(position);
                    // Granted rows ignore taps, so nothing is requested twice from here.
                    if (item.granted) {
                        return;
                    }

                    // The overlay permission has no runtime request dialog; it goes to the system
                    // settings page for this package, and the return lands in onActivityResult.
                    if (TextUtils.equals(builder.items.get(position).permission, "android.permission.SYSTEM_ALERT_WINDOW")) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getContext().getPackageName()));
                        startActivityForResult(intent, 1);
                    } else {
                        // The row position doubles as the request code, which
                        // onRequestPermissionsResult uses to find the item again; e.g. tapping the
                        // third row sends code 2.
                        requestPermissions(new String[]{builder.items.get(position).permission}, position);
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result is taken as the return from overlay settings: the first overlay item is
        // rechecked, the list refreshed and the superclass skipped; with no overlay item the
        // superclass handles it.
        for (PermissionItem item : builder.items) {
            if ("android.permission.SYSTEM_ALERT_WINDOW".equals(item.permission)) {
                item.granted = hasOverlayPermission(getContext());
                enableConfirmIfGranted();
                mAdapter.notifyDataSetChanged();
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean allItemsGranted() {
        // No items at all counts as all granted, and so does an empty list, since the loop finds
        // nothing ungranted.
        if (builder.items == null) {
            return true;
        }

        for (PermissionItem item : builder.items) {
            if (!item.granted) {
                return false;
            }
        }
        return true;
    }

    private void enableConfirmIfGranted() {
        // The button is only ever enabled here, never disabled again.
        if (allItemsGranted()) {
            mConfirmButton.setEnabled(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An interrupted request returns an empty array and changes nothing; otherwise only the
        // first result is read, as each request carries one permission.
        if (grantResults.length > 0) {
            builder.items.get(requestCode).granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            enableConfirmIfGranted();
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Dismisses the dialog; listeners call it once their action is taken.
     */
    public void close() {
        // The isAdded check makes a call after the dialog is gone do nothing.
        if (isAdded()) {
            dismiss();
        }
    }

    /**
     * Receives the dialog so the listener can call close; when called from showIfNeeded it
     * receives null instead.
     */
    public interface ButtonListener {
        void onAction(PermissionFragment dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        // The layout carries its own title view, so the window's title bar is removed;
        // requestFeature has to run before the dialog's content is set.
        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return d;
    }


    /**
     * The granted state is captured when the item is built, with overlay checked through Settings,
     * and is later updated only by the result callbacks.
     */
    private static class PermissionItem {
        public final String label;
        public final String permission;
        public final int iconRes;
        public boolean granted;

        public PermissionItem(String label, String permission, int iconRes, Context context) {
            this.label = label;
            this.permission = permission;
            this.iconRes = iconRes;
            if (permission.equals("android.permission.SYSTEM_ALERT_WINDOW")) {
                this.granted = hasOverlayPermission(context);
            } else {
                this.granted = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
            }
        }
    }


    public static class Builder {
        private String title;
        private String message;
        private int iconRes;
        private List<PermissionItem> items;

        private ButtonListener positiveListener;
        private ButtonListener negativeListener;

        private DialogInterface.OnDismissListener dismissListener;

        private Context context;

        /**
         * Taken once in the constructor; when false, addPermission drops overlay items.
         */
        private boolean showOverlayPermission;

        public Builder(Context context) {
            this.context = context;
            showOverlayPermission = PackageHelper.canDrawOverlays(context);
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setPositiveListener(ButtonListener listener) {
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeListener(ButtonListener listener) {
            this.negativeListener = listener;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        public Builder addPermission(String label, String permission, int iconRes) {
            // The list is created on the first add, so a builder with no permissions keeps items
            // null.
            if (items == null) {
                items = new ArrayList<>();
            }

            if (showOverlayPermission || !"android.permission.SYSTEM_ALERT_WINDOW".equals(permission)) {
                items.add(new PermissionItem(label, permission, iconRes, context));
            }
            return this;
        }

        public PermissionFragment build() {
            return PermissionFragment.newInstance(this);
        }
    }

    /**
     * Where DeviceUtils reports no overlay permission support, overlay counts as granted.
     */
    private static boolean hasOverlayPermission(Context context) {
        if (DeviceUtils.supportsOverlayPermission()) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    public void showIfNeeded(FragmentManager manager) {
        // With nothing missing the dialog is never shown and the positive listener runs at once
        // with a null dialog, e.g. for a builder whose items are all granted.
        if (allItemsGranted()) {
            if (builder.positiveListener != null) {
                builder.positiveListener.onAction(null);
            }
        } else if (!isAdded()) {
            // The isAdded check keeps a second call from showing the dialog twice.
            super.show(manager, "PERMISSIONFRAGMENT");
        }
    }


}
