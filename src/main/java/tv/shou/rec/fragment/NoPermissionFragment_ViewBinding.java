package tv.shou.rec.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import tv.shou.rec.R;

public class NoPermissionFragment_ViewBinding implements Unbinder {
    private NoPermissionFragment target;

    private View linkView;

    /**
     * The three views are required, so a layout lacking R.id.title, R.id.subtitle or R.id.link fails at bind time. The
     * debouncing listener keeps quick repeated taps from calling linkClick more than once.
     */
    public NoPermissionFragment_ViewBinding(final NoPermissionFragment target, View source) {
        this.target = target;

        View view;
        target.mTitleView = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitleView'", TextView.class);
        target.subtitleView = Utils.findRequiredViewAsType(source, R.id.subtitle, "field 'subtitleView'", TextView.class);
        view = Utils.findRequiredView(source, R.id.link, "method 'linkClick'");
        linkView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.linkClick();
            }
        });
    }

    /**
     * May only be called once; a second call throws. Removing the click listener stops the view
     * from holding on to the fragment.
     */
    @Override
    public void unbind() {
        NoPermissionFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mTitleView = null;
        target.subtitleView = null;

        linkView.setOnClickListener(null);
        linkView = null;
    }
}
