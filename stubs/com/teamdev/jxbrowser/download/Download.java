/*
 * Stands in for JxBrowser, which no registry here serves: only what this project calls.
 */
package com.teamdev.jxbrowser.download;

import com.teamdev.jxbrowser.download.event.DownloadCanceled;
import com.teamdev.jxbrowser.download.event.DownloadFinished;
import com.teamdev.jxbrowser.download.event.DownloadInterrupted;
import com.teamdev.jxbrowser.event.Observable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.application.Platform;

/**
 * A response body written to a file on its own thread. Its end events come on the FX thread.
 */
public final class Download extends Observable {

    private final HttpURLConnection connection;

    private final DownloadTarget target;

    private volatile DownloadState state;

    public Download(HttpURLConnection connection, String suggestedFileName) {
        this.connection = connection;
        this.target = new DownloadTarget(suggestedFileName);
        this.state = DownloadState.IN_PROGRESS;
    }

    public DownloadTarget target() {
        return this.target;
    }

    public DownloadState state() {
        return this.state;
    }

    /**
     * A download here is never paused.
     */
    public boolean isPaused() {
        // The stub also has no pause() or resume(), both of which JxBrowser's Download offers.
        return false;
    }

    /**
     * Only a download in progress is canceled, and it stops writing at its next bytes; an ended
     * one stays as it is.
     */
    public void cancel() {
        if (this.end(DownloadState.CANCELLED)) {
            Platform.runLater(() -> this.fire(new DownloadCanceled()));
        }
    }

    /**
     * Writes the response body to the path.
     */
    public void start(Path path) {
        Thread thread = new Thread(() -> {
            DownloadState endState = DownloadState.COMPLETE;
            try (InputStream input = this.connection.getInputStream(); OutputStream output = Files.newOutputStream(path)) {
                byte[] buffer = new byte[8192];
                int length;
                while (this.state == DownloadState.IN_PROGRESS && (length = input.read(buffer)) >= 0) {
                    output.write(buffer, 0, length);
                }
            } catch (IOException e) {
                endState = DownloadState.INTERRUPTED;
            }

            // The file is closed before the end is told.
            if (this.end(endState)) {
                Object event = endState == DownloadState.COMPLETE ? new DownloadFinished() : new DownloadInterrupted();
                Platform.runLater(() -> this.fire(event));
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private synchronized boolean end(DownloadState state) {
        if (this.state != DownloadState.IN_PROGRESS) {
            return false;
        }

        this.state = state;
        return true;
    }
}
