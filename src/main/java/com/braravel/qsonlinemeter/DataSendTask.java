package com.braravel.qsonlinemeter;

/**
 * Repeatable task that triggers data synchronization.
 *
 * Implements Runnable so it can be posted to a Handler. After each
 * execution, it reschedules itself using the service's current delay.
 *
 */
class DataSendTask implements Runnable {

    final DataSendService service;

    DataSendTask(DataSendService dataSendService) {
        service = dataSendService;
    }

    @Override
    public void run() {
        service.syncData();
        // The delay is read after syncData, so a change made during the sync already applies to
        // the next run.
        service.handler.postDelayed(this, service.currentDelay);
    }
}
