package ui;

import android.app.Dialog;
import android.content.Context;

/**
 * The loading dialog; the open one is kept in dialog.
 */
public class ProgressDialogs extends Dialog {
    /**
     * A single static slot: storing a new dialog replaces the earlier reference.
     */
    public static ProgressDialogs dialog;

    public ProgressDialogs(Context context, int theme) {
        super(context, theme);
    }
}
