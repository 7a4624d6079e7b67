package ui;

import android.Manifest;
import android.app.Activity;
import android.view.View;

/**
 * The ENABLE action of Home's Snackbar: asks for both location permissions again.
 */
public class SnackbarAction implements View.OnClickListener {
    public final Activity activity;

    public SnackbarAction(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // The answer reaches the activity's onRequestPermissionsResult with request code 111.
        activity.requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 111);
    }
}
