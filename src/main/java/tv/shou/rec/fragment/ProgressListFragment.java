/*
 * Hosts a ListView together with a progress container and an empty view, and switches between
 * showing progress and showing the list. ensureList() looks the views up lazily from getView(); it
 * is called from onViewCreated() and the public accessors. onDestroyView() drops those references,
 * so the next view is looked up again. The adapter and empty text are kept in fields across view
 * recreation and reapplied by ensureList(), and the list replaces the progress container once an
 * adapter is first supplied.
 */
package tv.shou.rec.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import tv.shou.rec.R;
import tv.shou.rec.fragment.observer.BackPressHandler;

/**
 * Fragment that wraps a {@link android.widget.ListView ListView} with progress and empty views.
 */
public class ProgressListFragment extends BackPressHandler {

    /**
     * focusRunnable is posted from ensureList and removed in onDestroyView(), so it cannot run after listView
     * is cleared.
     */
    final private Handler handler = new Handler();

    /**
     * Posted from ensureList() rather than run inline, so focus is offered to the list on a later
     * pass of the main looper.
     */
    final private Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            listView.focusableViewAvailable(listView);
        }
    };

    /**
     * Forwards item clicks to onListItemClick(), which subclasses override.
     */
    final private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            onListItemClick((ListView) parent, view, position, id);
        }
    };

    private ListAdapter adapter;
    private ListView listView;
    private View emptyView;
    private TextView emptyTextView;
    private CharSequence emptyText;
    private View progressContainer;
    private View listContainer;
    /**
     * True while the list container is visible instead of the progress container;
     * setListShownInternal() returns early when asked for the state this already records.
     */
    private boolean listShown;

    public ProgressListFragment() {

    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_progress_list, container, false);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ensureList();
    }

    @Override
    public void onDestroyView() {
        handler.removeCallbacks(focusRunnable);
        // adapter and emptyText are kept, so ensureList() reattaches them to the next view.
        listView = null;
        listShown = false;
        listContainer = null;
        progressContainer = null;
        emptyView = null;
        emptyTextView = null;
        super.onDestroyView();
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    /**
     * Sets the adapter for the list view.
     */
    public void setListAdapter(ListAdapter adapter) {
        // Only the first adapter, arriving while the list is still hidden, swaps progress for the
        // list. The swap fades only when the view has a window token; otherwise it switches at
        // once. Later calls just replace the adapter, and before the view exists the adapter is
        // only stored.
        boolean hadAdapter = this.adapter != null;
        this.adapter = adapter;
        if (listView != null) {
            listView.setAdapter(adapter);
            if (!listShown && !hadAdapter) {
                setListShownInternal(
                        true,
                        getView().getWindowToken() != null);
            }
        }
    }

    /**
     * Get the ListView associated with this fragment.
     */
    public ListView getListView() {
        // Builds the view references on first use; throws IllegalStateException if called before
        // the content view exists.
        ensureList();
        return listView;
    }

    /**
     * The default content for a ListFragment has a TextView that can
     * be shown when the list is empty.  If you would like to have it
     * shown, call this method to supply the text it should use.
     */
    public void setEmptyTextRes(int stringResId) {
        setEmptyText(getString(stringResId));
    }


    public void setEmptyIcon(int drawableResId) {
        // Unlike setEmptyText(), this does not call ensureList(). It needs the view references
        // found already and the layout's empty view to be a TextView; the drawable is drawn above
        // the text.
        if (emptyTextView == null) {
            throw new IllegalStateException("Can't be used with a custom content view");
        }
        emptyTextView.setCompoundDrawablesWithIntrinsicBounds(0, drawableResId, 0, 0);
    }

    public void setEmptyText(CharSequence text) {
        ensureList();
        if (emptyTextView == null) {
            throw new IllegalStateException("Can't be used with a custom content view");
        }
        emptyTextView.setText(text);
        // The text view is registered as the list's empty view only on the first call; later calls
        // only change the text.
        if (emptyText == null) {
            listView.setEmptyView(emptyTextView);
        }
        // Stored so ensureList() can reapply it to a recreated view.
        emptyText = text;

    }

    private void setListShownInternal(boolean shown, boolean animate) {
        ensureList();
        if (progressContainer == null) {
            throw new IllegalStateException("Can't be used with a custom content view");
        }
        if (listShown == shown) {
            return;
        }
        listShown = shown;
        // With animate, the outgoing container fades out and the incoming one fades in. Without
        // it, clearAnimation() stops any fade still running, so the visibility change takes effect
        // at once.
        if (shown) {
            if (animate) {
                progressContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_out));
                listContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_in));
            } else {
                progressContainer.clearAnimation();
                listContainer.clearAnimation();
            }
            progressContainer.setVisibility(View.GONE);
            listContainer.setVisibility(View.VISIBLE);
        } else {
            if (animate) {
                progressContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_in));
                listContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_out));
            } else {
                progressContainer.clearAnimation();
                listContainer.clearAnimation();
            }
            progressContainer.setVisibility(View.VISIBLE);
            listContainer.setVisibility(View.GONE);
        }
    }

    private void ensureList() {
        // Once listView is set, nothing is looked up again until onDestroyView() clears it.
        if (listView != null) {
            return;
        }
        View root = getView();
        if (root == null) {
            throw new IllegalStateException("Content view not yet created");
        }
        // If the root is itself a ListView, no progress container or empty view is looked up, so
        // setEmptyText(), setEmptyIcon() and showing or hiding the list throw
        // IllegalStateException.
        if (root instanceof ListView) {
            listView = (ListView) root;
        } else {
            // An empty view that is a TextView can take text and an icon; any other view is only
            // attached as the list's empty view.
            View rawEmptyView = root.findViewById(android.R.id.empty);
            if (rawEmptyView != null) {
                if (rawEmptyView instanceof TextView) {
                    emptyTextView = (TextView) rawEmptyView;
                } else {
                    emptyView = rawEmptyView;
                }
            } else if (emptyTextView != null) {
                emptyTextView.setVisibility(View.GONE);
            }
            progressContainer = root.findViewById(R.id.progress_container);
            listContainer = root.findViewById(R.id.content_container);
            View rawListView = root
                    .findViewById(android.R.id.list);
            // A missing android.R.id.list also lands here, because instanceof is false for null.
            if (!(rawListView instanceof ListView)) {
                throw new RuntimeException(
                        "Content has view with id attribute 'android.R.id.list' that is not a ListView class");
            }
            listView = (ListView) rawListView;
            if (listView == null) {
                throw new RuntimeException(
                        "Your content must have a ListView whose id attribute is 'android.R.id.list'");
            }
            if (emptyView != null) {
                listView.setEmptyView(emptyView);
            } else if (emptyText != null) {
                emptyTextView.setText(emptyText);
                listView.setEmptyView(emptyTextView);
            }
        }
        // Set before the steps below so they start from the shown state.
        // setListShownInternal(false, false) then really hides the list and shows progress, and
        // setListAdapter() sees the list as shown and leaves visibility as it is.
        listShown = true;
        listView.setOnItemClickListener(onItemClickListener);
        if (adapter != null) {
            // The stored adapter is cleared first so setListAdapter() attaches it to this new
            // ListView.
            ListAdapter adapter = this.adapter;
            this.adapter = null;
            setListAdapter(adapter);
        } else {
            if (progressContainer != null) {
                setListShownInternal(false, false);
            }
        }
        handler.post(focusRunnable);
    }

}
