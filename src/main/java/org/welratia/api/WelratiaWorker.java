/*
 * Holds the state a background job publishes and request threads read. Status, message, progress
 * and the stop flag are volatile, and errors accumulate in a list. Request handlers call getStatus
 * and stop, under the worker's lock in the servlets. The job writes through updateStatus and
 * checks stopRequested at its own pace.
 */
package org.welratia.api;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Base of the background jobs: their status (0 idle, 1 initializing, 2 running, 3 done or
 * stopped, 4 failed), message, progress (0 to 1) and error list.
 */
public class WelratiaWorker {

    public static class StatusInfo {
        public int status;
        public double progress;
        public String status_message;
        public String[] errorList;
        public int errorCount;
    }

    public static class StatusInfoRet extends GSONUtil.JSONRet<StatusInfo> {
    }

    /**
     * Volatile so values the job thread writes are seen by request threads without a lock.
     */
    protected volatile int status = 0;
    protected volatile String status_message;
    protected volatile double progress;
    protected ArrayList<String> errorList = new ArrayList<>();
    protected volatile boolean stopRequested;
    protected Thread thread;

    /**
     * A snapshot with errorCount errors from errorIndex on (errorCount < 0: to the end; errorIndex
     * < 0: none); errorCount of the snapshot is the number of all errors.
     */
    public StatusInfo getStatus(int errorIndex, int errorCount) {
        StatusInfo ret = new StatusInfo();
        ret.status = status;
        ret.progress = progress;
        ret.status_message = status_message;
        // Copies the list first so the count and the slice come from one array. With 12 errors,
        // errorIndex 10 and errorCount 5 give from 10 to min(12,15)=12, which is errors 10 and 11.
        // errorIndex 20 clamps to 12 and returns an empty array.
        String[] errors = errorList.toArray(new String[0]);
        ret.errorCount = errors.length;
        if (errorIndex >= 0) {
            int from = Math.min(errorIndex, errors.length);
            ret.errorList = Arrays.copyOfRange(errors, from, errorCount < 0 ? errors.length : Math.min(errors.length, from + errorCount));
        }
        return ret;
    }

    /**
     * Asks a job that is initializing or running (status 1 or 2) to stop; the job checks
     * stopRequested. An idle or ended job ignores it.
     */
    public void stop() {
        if (status == 1 || status == 2) {
            stopRequested = true;
        }
    }

    /**
     * The start of the import workers that read from one source and send to the national system;
     * each of them overrides it.
     */
    public void run(DataImportWorker.ImportPar in, WORLAISTransferWorker.TransferPars out) {
        throw new UnsupportedOperationException();
    }

    protected void updateStatus(int status, String msg) {
        this.status = status;
        this.status_message = msg;
    }

    protected void updateStatus(int status, String msg, double progress) {
        updateStatus(status, msg);
        this.progress = progress;
    }
}
