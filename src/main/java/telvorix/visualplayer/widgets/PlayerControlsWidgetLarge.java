/*
 * Large player widget: its widget_player_large layout makes updateWidget also fill artist and
 * album art; getInstance lazily creates one shared object.
 */
package telvorix.visualplayer.widgets;

import telvorix.visualplayer.R;

public class PlayerControlsWidgetLarge extends BasePlayerWidget {

    private static PlayerControlsWidgetLarge INSTANCE;

    public static PlayerControlsWidgetLarge getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PlayerControlsWidgetLarge();
        }
        return INSTANCE;
    }

    @Override
    int getLayoutId() {
        return R.layout.widget_player_large;
    }
}
