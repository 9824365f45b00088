package com.braravel.qsonlinemeter;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/** Opens the app's store page when the user clicks OK on the "Please Update" dialog. */
class UpdateDialogListener implements DialogInterface.OnClickListener {

    final MainActivity mainActivity;

    UpdateDialogListener(MainActivity activity) {
        mainActivity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The market scheme opens the store listing for this package; the activity then finishes
        // so the outdated version is not left running.
        mainActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + mainActivity.getPackageName())));
        mainActivity.finish();
    }
}
