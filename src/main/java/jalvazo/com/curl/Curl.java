/*
 * Builds a curl command line from the given options, headers and URL and starts it as a child
 * process, handing back the process's standard output for the caller to read. Options and headers
 * accumulate across calls in the order they were added. The command is always curl -s, then the
 * options, then one -H pair per header, with the URL last.
 */
package jalvazo.com.curl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One request through the curl program, which runs silently with the options, headers and URL
 * given here.
 */
public final class Curl {

    private static final String CURL_COMMAND = "curl";

    private String url;

    private List<String> options;

    private List<String> headers;

    private File workDirectory;

    public Curl(String url) {
        this.url = url;
        this.options = new ArrayList<>();
        this.headers = new ArrayList<>();
        this.workDirectory = null;
    }

    public void addOptions(String... options) {
        if (options != null) {
            // A null array adds nothing.
            Collections.addAll(this.options, options);
        }
    }

    public void addHeader(String header) {
        // Null or empty headers are skipped, so no bare -H ever reaches curl.
        if (header != null && !header.isEmpty()) {
            this.headers.add(header);
        }
    }

    /**
     * Null runs curl in the current folder.
     */
    public void setWorkDirectory(File workDirectory) {
        this.workDirectory = workDirectory;
    }

    /**
     * Starts curl and returns its standard output. Its error output is dropped.
     */
    public InputStream getInputStream() throws IOException {
        List<String> command = new ArrayList<>();
        command.add(CURL_COMMAND);
        command.add("-s");
        command.addAll(this.options);
        for (String header : this.headers) {
            command.add("-H");
            command.add(header);
        }
        command.add(this.url);

        ProcessBuilder builder = new ProcessBuilder(command);
        builder.directory(this.workDirectory);
        // Discarding error output means an unread stderr pipe cannot fill up and stall curl.
        builder.redirectError(ProcessBuilder.Redirect.DISCARD);

        // The caller owns this stream and should read it to the end and close it. The process
        // itself is not waited for here.
        return builder.start().getInputStream();
    }
}
