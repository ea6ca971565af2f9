/*
 * A fragment base whose back-press hook returns false by default and whose observer update ignores
 * every notification.
 */
package tv.shou.rec.fragment.observer;

import android.support.v4.app.Fragment;

import java.util.Observable;
import java.util.Observer;

public class BackPressHandler extends Fragment implements Observer {

    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void update(Observable observable, Object data) {
    }
}
