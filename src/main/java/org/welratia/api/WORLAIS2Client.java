/*
 * Inherits all behaviour from WORLAISClient; only its type and constructor are its own.
 */
package org.welratia.api;

/**
 * The client of the national system's new API (/api/...); it logs in and talks JSON as
 * WORLAISClient does.
 */
public class WORLAIS2Client extends WORLAISClient {

    public WORLAIS2Client(String url) {
        super(url);
    }
}
