/*
 * Radio-group listener that switches MainFragActivity's tab: home selects tab 0 and me selects tab
 * 3. Any other checked id, including -1 when the group is cleared, is ignored.
 */
package app.meet.ui;

import android.widget.RadioGroup;

import com.calrolia.meet.MainFragActivity;
import com.calrolia.meet.R;

public class MainTabCheckListener implements RadioGroup.OnCheckedChangeListener {
    public final MainFragActivity activity;

    public MainTabCheckListener(MainFragActivity target) {
        activity = target;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.radio_button_home:
                // Only the home case writes this line to standard error.
                System.err.println("radio button home");
                MainFragActivity.switchTab(activity, 0x00);
                break;
            case R.id.radio_button_me:
                MainFragActivity.switchTab(activity, 0x03);
                break;
            default:
                break;
        }
    }
}
