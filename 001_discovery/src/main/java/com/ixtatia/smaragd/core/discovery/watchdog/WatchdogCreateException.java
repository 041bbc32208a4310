/*
 * Unchecked wrapper for reflective failures while instantiating a configured watchdog class.
 */
package com.ixtatia.smaragd.core.discovery.watchdog;

public class WatchdogCreateException extends RuntimeException {

    public WatchdogCreateException(Exception e) {
        super(e);
    }
}
