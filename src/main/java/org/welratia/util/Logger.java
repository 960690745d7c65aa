/*
 * Hands out the process's standard error and output streams for printing.
 */
package org.welratia.util;

import java.io.PrintStream;

public class Logger {
    public PrintStream getErrorStream() {
        return System.err;
    }
    
    public PrintStream getMessageStream() {
        return System.out;
    }
}
