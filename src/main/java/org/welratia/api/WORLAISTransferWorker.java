/*
 * Starts a background thread that loads WELRATIA parcels for one kebele at the certificate-issued
 * stage, builds a LADM holding for each and posts it to the "/api/land_record" endpoint through
 * client2, marking each accepted parcel as transferred. The static client2 is both the HTTP client
 * and the lock that guards the status changes of every worker instance. The inherited fields
 * status, status_message, progress, errorList and stopRequested are shared between the caller's
 * thread and the worker thread. stopRequested is checked before login, before the search, during
 * loading and before each record, so a stop ends the run early.
 */
package org.welratia.api;

import com.intaps.nrlais.model.LADM;

import java.util.ArrayList;

import org.welratia.dao.Repository2;
import org.welratia.dto.ParcelRegistrationData;

/**
 * Runs a background transfer of WELRATIA parcel records to WORLAIS and reports it through the
 * inherited status, status_message, progress and errorList fields.
 */
public class WORLAISTransferWorker extends WelratiaWorker {

    static final WORLAISClient client = new WORLAISClient("http://localhost");
    /**
     * Because it is static, every worker instance shares this one client, its URL and its login
     * session, and all of them lock on it.
     */
    static final WORLAIS2Client client2 = new WORLAIS2Client("http://localhost:8540");

    /**
     * server becomes client2's URL, nrlais_user and nrlais_password are used for the login, kebele
     * limits the search, nrlaisKebele is passed when each holding is built, and userName is
     * recorded when a parcel is marked as transferred.
     */
    public static class TransferPars {
        public String userName;
        public String kebele;
        public String nrlaisKebele;
        public String server;
        public String nrlais_user;
        public String nrlais_password;
    }

    // status: 1 initializing, 2 running, 3 finished, 4 failed
    public void run(TransferPars pars){
        synchronized (client2){
            // A new run starts only when no run is initializing (1) or running (2). A finished (3)
            // or failed (4) worker can be started again; only then is the shared client pointed at
            // its server.
            if (status != 1 && status != 2) {
                client2.setUrl(pars.server);
                status = 1;
                status_message = "Initializaing";
                progress = 0;
                errorList = new ArrayList<String>();
                // Reset here so that a stop requested during an earlier run does not end this run
                // at once.
                stopRequested = false;

                thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            synchronized (client2){
                                status = 2;
                                status_message = "Loading WELRATIA records";
                                progress = 0;
                            }

                            if (stopRequested) {
                                return;
                            }
                            
                            // The login happens on the worker thread, so a failure does not reach
                            // the caller of run; it ends in the catch below with status 4.
                            client2.login(pars.nrlais_user, pars.nrlais_password);
                            
                            if (stopRequested) {
                                return;
                            } 
                            
                            SearchPars sp = new SearchPars(pars.kebele, null, null, null, -1, null, new int[]{ParcelRegistrationData.Parcel.STAGE_DATA_CERTIFICATE_ISSUED}, true);
                            sp.transfer_status = 0;
                            // The loader polls isStopRequested, so a stop request can also cut the
                            // record loading short.
                            ParcelRegistrationData.ParcelSearchResult[] res = Repository2.searchParcel(sp, false, 0, -1, new Repository2.LoadProgressListener() {
                                    @Override
                                    public void setNRecords(int n) {
                                       
                                    }

                                    @Override
                                    public void setRecordLoaded(int nrec) {
                                        synchronized (client2){
                                            status = 2;
                                            status_message = nrec + " WELRATIA records loaded";
                                            progress = 0;
                                        }
                                    }

                                    @Override
                                    public boolean isStopRequested() {
                                        return stopRequested;
                                    }
                                }).result;
                            
                            synchronized (client2){
                                status = 2;
                                status_message = "Transfering to WORLAIS";
                                progress = 0;
                            }
                            
                            int i = 0;
                            int success = 0;
                            // Each record updates progress as i over res.length, for example 3 of
                            // 4 gives 0.75. An empty result skips the loop and ends with "0
                            // records processed", and the division is never reached with a length
                            // of 0.
                            for(ParcelRegistrationData.ParcelSearchResult r : res){
                                i++;
                                if(stopRequested)
                                    return;

                                LADM.Holding landRecord = Repository2.getWORLAISData2(r.upi, pars.nrlaisKebele);

                                GSONUtil.StringRet resp =
                                        client2.invokeJSON(
                                                "/api/land_record", landRecord,
                                                GSONUtil.StringRet.class);

                                // A response counts as a success only when its error field is
                                // null, and only then is the parcel marked as transferred. A
                                // failed parcel is added to errorList as "upi: error" and stays
                                // unmarked.
                                if (resp.error == null) {
                                    success++;
                                    Repository2.setTransfered(pars.userName, r.upi, true);
                                } else {
                                    errorList.add(r.upi + ": " + resp.error);
                                }

                                progress = (double) i / res.length;
                                status_message = i + " of " + res.length + " done. " + errorList.size() + " errors "+success+" ok";
                            }
                            
                            synchronized (client2){
                                // The message goes first: a status read without the lock that
                                // sees 3 then sees the final message too.
                                status_message = res.length + " records processed. " + errorList.size() + " errors "+success+" ok";
                                status = 3;
                            }
                            
                        }catch(Exception ex){
                            // Any exception from the login, the search, building a holding or the
                            // request ends the whole run with status 4. Parcels already marked as
                            // transferred stay marked.
                            status = 4;
                            status_message = "Error\n" + ex.getMessage();
                        } finally {
                            // The finally block runs after the catch, so when a stop was requested
                            // the status ends at 3 even if an exception had set 4. The early
                            // returns above would otherwise leave the status at 2.
                            if(stopRequested)
                                synchronized (client2){
                                    status = 3;
                                }
                        }
                    }
                });
                thread.start();
            } else
                throw new IllegalStateException("Data transfer to WORLAIS is already running.");
        }
    }
    
    /**
     * It holds a reply with a success flag, the nrlaisuhid, pairs of adjudicationid and
     * nrlaisupid, a list of errors and a message.
     */
    static class LandRecordResponse{
        public boolean success;
        public String nrlaisuhid;
        public UPID upids[];
        public Object errors[];
        public String message;
        
        public static class UPID{
            public String adjudicationid;
            public String nrlaisupid;
        }
    }
}
