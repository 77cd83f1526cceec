package com.telrolin.android.ota3435;

/**
 * Posted on EventBus. The four-argument form comes from a notify (type 2) or indicate (type 3)
 * box of the UUID list; the one-argument form, type 0, from the Test screen's loop when its send
 * count is spent.
 */
public class CheckboxEvent {
    public static final int TYPE_LOOP_DONE = 0;

    public final int group;
    public final int child;
    public final int type;
    public final boolean isChecked;

    public CheckboxEvent(int group, int child, int type, boolean isChecked) {
        this.group = group;
        this.child = child;
        this.type = type;
        this.isChecked = isChecked;
    }

    public CheckboxEvent(boolean isChecked) {
        this(-1, -1, TYPE_LOOP_DONE, isChecked);
    }
}
