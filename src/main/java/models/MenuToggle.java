package models;

import android.content.res.ColorStateList;
import android.view.MenuItem;

import androidx.core.view.MenuItemCompat;

/**
 * A menu item that steps through a fixed list of states, each an icon with its tint. A state is
 * picked by its position in the list.
 */
public class MenuToggle {

    public static class State {
        final int icon;
        final int color;

        public State(int icon, int color) {
            this.icon = icon;
            this.color = color;
        }
    }

    private final State[] states;

    public MenuToggle(State[] states) {
        this.states = states;
    }

    /**
     * Shows the state at index on the item.
     */
    public void apply(MenuItem item, int index) {
        item.setIcon(states[index].icon);
        MenuItemCompat.setIconTintList(item, ColorStateList.valueOf(states[index].color));
    }

    /**
     * The state after index, wrapping to the first after the last.
     */
    public int next(int index) {
        return (index + 1) % states.length;
    }
}
