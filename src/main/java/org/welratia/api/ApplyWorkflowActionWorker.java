/*
 * Applies one workflow stage change to every parcel matched by a search, on a background thread,
 * while callers poll the inherited status, progress and error list. run sets status 1 under the
 * worker lock and refuses to start while a run is at 1 or 2. The thread then sets status 2, loads
 * the matching parcels and calls changeStage for each one. It finishes at 3, or at 4 if loading
 * throws. A failure on one parcel is recorded in errorList and does not stop the others.
 */
package org.welratia.api;

import java.util.ArrayList;

import org.welratia.dao.Repository2;
import org.welratia.dto.ParcelRegistrationData;

public class ApplyWorkflowActionWorker extends WelratiaWorker {

    public static class StartPars {

        public String userName;
        public String[] upi = null;
        public SearchPars searchPars;
        public int action;
    }

    public void run(StartPars par) {
        synchronized (this) {
            if (status == 1 || status == 2) {
                throw new IllegalStateException("Batch stage changing is already running.");
            }
            status = 1;
            status_message = "Initializaing";
            progress = 0;
            errorList = new ArrayList<>();

            thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        synchronized (ApplyWorkflowActionWorker.this) {
                            status = 2;
                            status_message = "Loading parcels to process";
                        }
                        int i = 0;
                        int success = 0;

                        // stopRequested is checked before and after loading and before each
                        // parcel, so a stop ends the run between parcels; the finally block then
                        // turns a status still at 2 into 3 and clears the flag.
                        if (stopRequested) {
                            return;
                        }
                        ParcelRegistrationData.ParcelSearchResultPage page = Repository2.getWorkFlowParcels(par.userName, par.searchPars, 0, -1);

                        if (stopRequested) {
                            return;
                        }

                        for (ParcelRegistrationData.ParcelSearchResult res : page.result) {
                            if (stopRequested) {
                                return;
                            }

                            try {
                                Repository2.changeStage(par.userName, res.upi, par.action);
                                success++;
                            } catch (Exception ex) {
                                // Each entry pairs the parcel's upi with the exception message, so
                                // the error list shows which parcels were left unchanged.
                                errorList.add(res.upi + ": " + ex.getMessage());
                            }

                            i++;

                            // progress is the fraction of parcels handled so far, counting
                            // failures; for example, after 3 of 12 parcels it is 0.25.
                            progress = ((double) i) / page.result.length;
                            status_message = i + " of " + page.result.length + " done. " + errorList.size() + " errors " + success + " ok";
                        }

                        synchronized (ApplyWorkflowActionWorker.this) {
                            status = 3;
                            status_message = i + " of " + page.result.length + " done. " + errorList.size() + " errors " + success + " ok";
                        }

                    } catch (Exception ex) {
                        status = 4;
                        status_message = "Error\n" + ex.getMessage();
                    } finally {
                        if (status == 2)
                        {
                            status = 3;
                        }
                        stopRequested = false;
                    }
                }
            });
            thread.start();
        }
    }
}
