/*
 * Hosts one fragment, supplied by a subclass through createFragment, in R.id.root_container under
 * the tag "single_pane". The tag lets back presses and activity results reach the same fragment
 * after recreation, when mFragment is looked up again rather than created.
 */
package tv.shou.rec;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import tv.shou.rec.fragment.observer.BackPressHandler;

public abstract class SingleFragmentActivity extends BaseToolbarActivity {

    private Fragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_single_fragment);

        // A title passed in the launching intent takes precedence over the activity's own label.
        String title = getIntent().getStringExtra(Intent.EXTRA_TITLE);
        getSupportActionBar().setTitle(title != null ? title : getTitle());

        if (savedInstanceState == null) {
            mFragment = createFragment();
            // The launching intent's extras become the fragment's arguments.
            if (getIntent() != null && getIntent().getExtras() != null) {
                mFragment.setArguments(getIntent().getExtras());
            }

            if (!mFragment.isAdded()) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.root_container, mFragment, "single_pane")
                        .commit();
            }
        } else {
            // After recreation the fragment manager restores the fragment itself, so it is only
            // found by tag; adding a new one would put a second copy in the container.
            mFragment = getSupportFragmentManager().findFragmentByTag("single_pane");
        }

    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("single_pane");
        // The default back behaviour runs unless the fragment is a BackPressHandler whose
        // onBackPressed returns true.
        if (fragment == null || !(fragment instanceof BackPressHandler) || !((BackPressHandler) fragment).onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are passed to the fragment before the superclass gets them.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("single_pane");
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected abstract Fragment createFragment();

}
