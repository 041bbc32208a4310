/*
 * Stand-in for a Splunk TCP input, which cannot be had here: it listens on the given port and
 * prints each line that a client sends.
 * Run: java -cp stub-servers.jar com.ixtatia.smaragd.stubs.SplunkReceiverStub PORT
 */
package com.ixtatia.smaragd.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class SplunkReceiverStub {

    private SplunkReceiverStub() {
    }

    public static void main(String[] args) throws IOException {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]))) {
            System.err.println("Splunk receiver stand-in listening on port " + args[0]);
            while (true) {
                Socket client = server.accept();
                new Thread(() -> print(client)).start();
            }
        }
    }

    private static void print(Socket client) {
        try (BufferedReader lines = new BufferedReader(
                new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line = lines.readLine(); line != null; line = lines.readLine()) {
                System.out.println(line);
            }
        } catch (IOException e) {
            System.err.println("Connection closed: " + e.getMessage());
        }
    }
}
