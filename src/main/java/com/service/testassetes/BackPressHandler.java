package com.service.testassetes;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Back on a screen closes the app: every open screen finishes.
 */
public final class BackPressHandler {
    /** The open screens, kept by BaseActivity. */
    public static final List<Activity> screens = new ArrayList<>();

    public static void handle() {
        // Iterates a copy, so screens removed from the list while finishing do not break the loop.
        for (Activity screen : new ArrayList<>(screens)) {
            screen.finish();
        }
    }
}
