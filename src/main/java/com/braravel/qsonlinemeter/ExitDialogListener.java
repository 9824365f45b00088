package com.braravel.qsonlinemeter;

import android.content.DialogInterface;

/** Exits the app when the user clicks OK on the "No Internet" dialog. */
class ExitDialogListener implements DialogInterface.OnClickListener {

    final NetworkCheckTask networkTask;

    ExitDialogListener(NetworkCheckTask task) {
        networkTask = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Ends the whole process at once rather than only finishing the activity.
        System.exit(0);
    }
}
