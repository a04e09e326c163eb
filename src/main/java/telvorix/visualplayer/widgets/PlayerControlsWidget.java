/*
 * Small player widget: its widget_player_controls layout gets just the title and buttons;
 * getInstance lazily creates one shared object.
 */
package telvorix.visualplayer.widgets;

import telvorix.visualplayer.R;

public class PlayerControlsWidget extends BasePlayerWidget {

    private static PlayerControlsWidget INSTANCE;

    public static PlayerControlsWidget getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PlayerControlsWidget();
        }
        return INSTANCE;
    }

    @Override
    int getLayoutId() {
        return R.layout.widget_player_controls;
    }
}
