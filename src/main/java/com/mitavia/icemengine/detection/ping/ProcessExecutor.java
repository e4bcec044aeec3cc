package com.mitavia.icemengine.detection.ping;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs a shell command and returns what it prints. PingUtil takes it through setProcessExecutor,
 * so another executor can stand in for the ping binary.
 */
public class ProcessExecutor {

    public ProcessExecutor() {
    }

    /**
     * Waits for the command to end and returns its standard output.
     */
    public StringBuffer execCommand(String command) throws IOException, InterruptedException {
        Process process = Runtime.getRuntime().exec(command);
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

        char[] buffer = new char[4096];
        StringBuffer output = new StringBuffer();
        int read;
        try {
            while ((read = reader.read(buffer)) > 0) {
                output.append(buffer, 0, read);
            }
        } finally {
            reader.close();
        }

        process.waitFor();
        return output;
    }
}
