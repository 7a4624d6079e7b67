/*
 * Checks location permissions at start-up and moves on to the device screen only once they are
 * granted. onCreate shows a snackbar with a SnackbarAction, requests both permissions under code
 * 111, or calls launchMain when they are already granted. onRequestPermissionsResult handles the
 * reply to code 111: it calls launchMain when both were granted, or shows a snackbar that asks
 * again.
 */
package com.service.testassetes;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.material.snackbar.Snackbar;

import app.util.CharUtils;
import base.BaseActivity;
import ui.SnackbarAction;

public class Home extends BaseActivity {
    @Override
    public void onBackPressed() {
        BackPressHandler.handle();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Both check results are added and the sum is compared with PERMISSION_GRANTED, so one
        // value decides whether to prompt.
        int  fine = CharUtils.checkAppPermission(this, Manifest.permission.ACCESS_FINE_LOCATION), coarse = CharUtils.checkAppPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (fine + coarse != PackageManager.PERMISSION_GRANTED)
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) || shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION))
                 Snackbar.make(findViewById(android.R.id.content), "Please Grant Permissions to Access Device", Snackbar.LENGTH_INDEFINITE).setAction("ENABLE", new SnackbarAction(this)).show();
            else requestPermissions(new String[]  {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 111);
        else launchMain();
    }
    /**
     * With no "KEY" extra in the launching intent it opens MainActivity; with one, it closes every
     * activity in this task instead.
     */
    public final void launchMain(){
        if (getIntent().getStringExtra("KEY") == null) startActivity(new android.content.Intent(this, MainActivity.class));
        else finishAffinity();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 111 && grantResults.length > 0 ) {
            // Results come back in request order, so index 0 is the fine location result and index
            // 1 the coarse one.
            boolean coarseGranted = grantResults[1] == PackageManager.PERMISSION_GRANTED, fineGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (coarseGranted && fineGranted) launchMain();
            else {
                // The snackbar action sends the same request under code 111, so its answer comes
                // back to this method.
                Snackbar.make(findViewById(android.R.id.content), "Please Grant Permissions to Access Device", Snackbar.LENGTH_INDEFINITE).setAction("ENABLE", v -> requestPermissions(new String[]  {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 111)).show();
            }
        }
    }
}
