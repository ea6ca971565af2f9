/*
 * Binds the six views PermissionFragment uses to the matching ids in its inflated layout, and
 * clears them again on unbind.
 */
package tv.shou.rec.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tv.shou.rec.R;

public class PermissionFragment_ViewBinding implements Unbinder {
    private PermissionFragment target;

    /**
     * Each lookup is required, so a layout without any of these ids, such as R.id.listView, fails
     * here with an exception naming the field.
     */
    public PermissionFragment_ViewBinding(PermissionFragment target, View source) {
        this.target = target;

        target.mCancelButton = Utils.findRequiredViewAsType(source, R.id.bn_cancel, "field 'mCancelButton'", TextView.class);
        target.mConfirmButton = Utils.findRequiredViewAsType(source, R.id.bn_confirm, "field 'mConfirmButton'", TextView.class);
        target.mListView = Utils.findRequiredViewAsType(source, R.id.listView, "field 'mListView'", ListView.class);
        // The title, icon and content views use the platform's android.R ids, so the layout must
        // give its views those ids.
        target.mTitle = Utils.findRequiredViewAsType(source, android.R.id.title, "field 'mTitle'", TextView.class);
        target.mIcon = Utils.findRequiredViewAsType(source, android.R.id.icon, "field 'mIcon'", ImageView.class);
        target.mContent = Utils.findRequiredViewAsType(source, android.R.id.content, "field 'mContent'", TextView.class);
    }

    @Override
    public void unbind() {
        // Unbinding twice throws, because target is nulled on the first call; afterwards the
        // fragment's view fields are null again.
        PermissionFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mCancelButton = null;
        target.mConfirmButton = null;
        target.mListView = null;
        target.mTitle = null;
        target.mIcon = null;
        target.mContent = null;
    }
}
