/*
 * Stand-in for Splunk's Logback TCP appender (com.splunk.logging.TcpAppender), which no registry
 * reachable here serves. Own code, written from what LoggingInitBootstrapConfiguration calls: it
 * connects to a Splunk TCP input at start and writes each event through its layout to the socket.
 */
package com.splunk.logging;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.Layout;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class TcpAppender extends AppenderBase<ILoggingEvent> {

    private String remoteHost;
    private int port;
    private Layout<ILoggingEvent> layout;
    private Socket socket;
    private Writer writer;

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setLayout(Layout<ILoggingEvent> layout) {
        this.layout = layout;
    }

    /**
     * A failed connection is reported as an error status, as Logback does, and leaves the appender
     * stopped.
     */
    @Override
    public void start() {
        if (layout == null) {
            addError("No layout set for the appender named [" + name + "].");
            return;
        }
        try {
            socket = new Socket(remoteHost, port);
            writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            super.start();
        } catch (IOException | IllegalArgumentException e) {
            addError("Cannot connect to Splunk at " + remoteHost + ":" + port, e);
        }
    }

    @Override
    protected void append(ILoggingEvent event) {
        try {
            writer.write(layout.doLayout(event));
            writer.flush();
        } catch (IOException e) {
            addError("Cannot send the event to Splunk at " + remoteHost + ":" + port, e);
        }
    }

    @Override
    public void stop() {
        super.stop();
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            addWarn("Cannot close the connection to Splunk", e);
        }
    }
}
