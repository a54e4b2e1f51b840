package dev.frs.vpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads a process stream line by line and hands each line to its listener, until the stream ends
 * or the reader is interrupted.
 */
public class ProcessOutputReader extends Thread {

    public interface LineListener {
        void onLine(String line);
    }

    private final InputStream inputStream;
    private final LineListener listener;

    public ProcessOutputReader(InputStream inputStream, LineListener listener) {
        this.inputStream = inputStream;
        this.listener = listener;
    }

    @Override
    public void run() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            while (!isInterrupted() && (line = reader.readLine()) != null) {
                listener.onLine(line);
            }
        } catch (IOException ignored) {
            // the stream closed with its process
        }
    }
}
