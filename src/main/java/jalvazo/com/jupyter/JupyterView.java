/*
 * Hosts an embedded web browser showing a Jupyter page in a JavaFX pane, and sends curl commands
 * to the server's "/api/contents/" endpoint to create a folder, upload a file and download file
 * content. The constructor takes a browser from WebBrowserFactory, switches drag and drop off
 * where it judges user events won't work, then loads the page after a short delay on the FX
 * thread. An upload creates the upload folder, writes the local file as a JSON text document
 * beside it, deletes any remote copy, then PUTs the JSON. The name the server returns is written
 * back through JupyterViewFactory, and load(true) rereads settings from there.
 */
package jalvazo.com.jupyter;

import jalvazo.com.curl.Curl;
import jalvazo.com.env.Environments;
import jalvazo.com.io.JsonReaderWriter;
import jalvazo.com.webbrowser.WebBrowser;
import jalvazo.com.webbrowser.WebBrowserFX;
import jalvazo.com.webbrowser.WebBrowserFactory;
import jalvazo.com.webbrowser.WebBrowserJxB;

import com.google.gson.Gson;
import com.teamdev.jxbrowser.engine.RenderingMode;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.layout.BorderPane;

public final class JupyterView extends BorderPane {

    /**
     * How long the background thread in createWebBrowser sleeps before it posts the first page
     * load.
     */
    private static final long BEFORE_LOAD_TIME = 500; // msec.

    private static final String UPLOAD_JSON_NAME = "jupyter_upload.json";

    private String url;

    private String token;

    private String uploadingPath;

    private String uploadedFileName;

    private WebBrowser webBrowser;

    /**
     * False for a JxBrowser on Mac or in off-screen rendering, and for the JavaFX browser; it
     * stays true when the factory returns no browser at all.
     */
    private boolean usingDragAndDrop;

    /**
     * Rejects a null or empty url or uploadingPath because later string handling calls methods on
     * both; token and uploadedFileName may be null. The class is final, so only code in this
     * package, such as JupyterViewFactory.getJupyterView, can call this.
     */
    protected JupyterView(String url, String token, String uploadingPath, String uploadedFileName) {
        super();

        if (url == null || url.isEmpty()) {
            throw new IllegalArgumentException("url is empty.");
        }

        if (uploadingPath == null || uploadingPath.isEmpty()) {
            throw new IllegalArgumentException("uploadingPath is empty.");
        }

        this.url = url;
        this.token = token;
        this.uploadingPath = uploadingPath;
        this.uploadedFileName = uploadedFileName;
        this.webBrowser = null;
        this.usingDragAndDrop = false;

        this.createWebBrowser();
    }

    private void createWebBrowser() {
        this.webBrowser = WebBrowserFactory.getInstance().getWebBrowser(true);
        this.usingDragAndDrop = true;
        if (this.webBrowser != null) {
            // A JxBrowser keeps drag and drop only when not on Mac and not rendering off-screen;
            // otherwise it is inhibited and the flag is cleared.
            if (this.webBrowser instanceof WebBrowserJxB) {
                boolean userEventsWorking = true;
                if (Environments.isMac()) {
                    userEventsWorking = false;
                } else {
                    RenderingMode renderingMode = ((WebBrowserJxB) this.webBrowser).getRenderingMode();
                    if (RenderingMode.OFF_SCREEN.equals(renderingMode)) {
                        userEventsWorking = false;
                    }
                }
                if (!userEventsWorking) {
                    ((WebBrowserJxB) this.webBrowser).inhibitDragAndDrop();
                    this.usingDragAndDrop = false;
                }
            } else if (this.webBrowser instanceof WebBrowserFX) {
                // Clearing all six drag handlers on the JavaFX view removes its drag behaviour
                // before the flag is cleared.
                Node webView = this.webBrowser.getView();
                if (webView != null) {
                    webView.setOnDragEntered(null);
                    webView.setOnDragExited(null);
                    webView.setOnDragOver(null);
                    webView.setOnDragDropped(null);
                    webView.setOnDragDetected(null);
                    webView.setOnDragDone(null);
                }
                this.usingDragAndDrop = false;
            }
        }

        // The view is only attached when a browser exists, so with no browser the pane's center
        // stays empty.
        Node webView = this.webBrowser == null ? null : this.webBrowser.getView();
        if (webView != null) {
            super.setCenter(webView);
        }

        // The sleep runs on its own thread so the constructor returns at once, and the load is
        // posted with Platform.runLater to run on the FX thread. An interruption only prints a
        // trace and the load still happens, using the constructor's values (false).
        Thread thread = new Thread(() -> {
            try {
                Thread.sleep(BEFORE_LOAD_TIME);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            Platform.runLater(() -> this.load(false));
        });
        thread.start();
    }

    public WebBrowser getWebBrowser() {
        return this.webBrowser;
    }

    public String getURL() {
        String url = this.url;

        if (this.token != null && !this.token.isEmpty()) {
            if (!url.contains(this.token)) {
                while (url.endsWith("/")) {
                    url = url.substring(0, url.length() - 1);
                }

                url += "?token=";
                url += this.token;
            }
        }

        return url;
    }

    /**
     * Guarantees one trailing slash so a file name can be appended directly, e.g. "nanolabo"
     * becomes "nanolabo/"; null or empty is returned unchanged.
     */
    public String getUploadingPath() {
        String uploadingPath = this.uploadingPath;

        if (uploadingPath != null && !uploadingPath.isEmpty()) {
            if (!uploadingPath.endsWith("/")) {
                uploadingPath += "/";
            }
        }

        return uploadingPath;
    }

    public String getUploadedFileName() {
        return this.uploadedFileName == null ? null : this.uploadedFileName.trim();
    }

    /**
     * Joins the upload path and the trimmed name, e.g. "nanolabo/" and "a.POSCAR" give
     * "nanolabo/a.POSCAR"; returns null when no name is known.
     */
    public String getUploadedFilePath() {
        String uploadedFilePath = this.getUploadedFileName();

        if (uploadedFilePath != null && !uploadedFilePath.isEmpty()) {
            String uploadingPath = this.getUploadingPath();
            if (uploadingPath != null && !uploadingPath.isEmpty()) {
                uploadedFilePath = uploadingPath + uploadedFilePath;
            }

            return uploadedFilePath;
        }

        return null;
    }

    /**
     * With withLatestURL, url, token and file name are replaced only when the factory's url is
     * non-empty, and the upload path only when the configured one is non-empty, so the
     * constructor's checks still hold. Nothing loads when there is no browser.
     */
    public void load(boolean withLatestURL) {
        if (withLatestURL) {
            String url = JupyterViewFactory.getInstance().getURL();
            String token = JupyterViewFactory.getInstance().getToken();
            String uploadPath = JupyterViewFactory.getInstance().getUploadingPath();
            String uploadedFileName = JupyterViewFactory.getInstance().getUploadedFileName();

            if (url != null && !url.isEmpty()) {
                this.url = url;
                this.token = token;
                this.uploadedFileName = uploadedFileName;

                if (uploadPath != null && !uploadPath.isEmpty()) {
                    this.uploadingPath = uploadPath;
                }
            }
        }

        String url = this.getURL();
        if (url != null && !url.isBlank()) {
            if (this.webBrowser != null) {
                this.webBrowser.load(url);
            }
        }
    }

    public boolean isUsingDragAndDrop() {
        return this.usingDragAndDrop;
    }

    /**
     * Leading slashes are removed because the path is appended after "/api/contents/", e.g.
     * "/nanolabo/a.txt" gives ".../api/contents/nanolabo/a.txt". Returns the reply's content, or
     * null for a blank path, a curl or parse failure, or an empty reply.
     */
    public String downloadFromJupyter(String pathOnJupyter) {
        pathOnJupyter = pathOnJupyter == null ? null : pathOnJupyter.trim();
        while (pathOnJupyter != null && pathOnJupyter.startsWith("/")) {
            pathOnJupyter = pathOnJupyter.substring(1);
        }
        if (pathOnJupyter == null || pathOnJupyter.isEmpty()) {
            return null;
        }

        Curl curl = this.createCurl(pathOnJupyter);
        if (curl == null) {
            return null;
        }

        curl.addOptions("-X", "GET");

        JupyterResponse response = null;

        try {
            response = this.executeCurl(curl);
        } catch (IOException e) {
            e.printStackTrace();
            response = null;
        }

        return response == null ? null : response.getContent();
    }

    /**
     * Returns true only when the PUT reply carries a non-blank name; any earlier failure returns
     * false before the remote file is touched.
     */
    public boolean uploadToJupyter(File file, boolean molecule) {
        try {
            if (file == null || !file.isFile()) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // The folder must exist before the PUT, so a failed creation aborts before any temporary
        // file is written.
        if (!this.mkdirUploadPath()) {
            return false;
        }

        File jsonFile = null;
        try {
            jsonFile = this.writeJsonFile(file);
        } catch (IOException e) {
            e.printStackTrace();
            jsonFile = null;
        }

        if (jsonFile == null) {
            return false;
        }

        JupyterResponse response = null;

        // getUploadingPath ends in "/", so the local file's bare name joins directly to it.
        String path = this.getUploadingPath() + file.getName();

        // The existing remote copy is deleted first; its reply and errors are ignored, so a
        // missing remote file doesn't stop the upload.
        Curl curlDelete = this.createCurl(path);
        if (curlDelete != null) {
            curlDelete.addOptions("-X", "DELETE");

            try {
                this.executeCurl(curlDelete);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Curl curlPut = this.createCurl(path);
        if (curlPut != null) {
            // Curl runs in the temporary file's folder, so curl's "-d @name" form reads the
            // request body from that JSON file by its bare name.
            curlPut.setWorkDirectory(jsonFile.getParentFile());
            curlPut.addOptions("-X", "PUT");
            curlPut.addOptions("-d", "@" + jsonFile.getName());

            try {
                response = this.executeCurl(curlPut);
            } catch (IOException e) {
                e.printStackTrace();
                response = null;
            }
        }

        // The temporary file is removed whether or not the PUT worked; a failed delete is only
        // printed.
        try {
            jsonFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String name = response == null ? null : response.getName();
        name = name == null ? null : name.trim();
        if (name == null || name.isEmpty()) {
            return false;

        } else {
            // The server's name is kept here and stored in the settings, so getUploadedFilePath
            // and views built later use it.
            this.uploadedFileName = name;
            JupyterViewFactory.getInstance().setUploadedFileName(this.uploadedFileName);
            JupyterViewFactory.getInstance().setNGLViewForMolecule(molecule);

            return true;
        }
    }

    /**
     * Sends a PUT with body type "directory" to the upload path without its trailing slash, which
     * asks the contents API to create that folder. Success means the reply has a non-blank name.
     */
    private boolean mkdirUploadPath() {
        String path = this.uploadingPath;
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        Curl curl = this.createCurl(path);
        if (curl == null) {
            return false;
        }

        curl.addOptions("-X", "PUT");
        if (Environments.isWindows()) {
            curl.addOptions("-d", "{\\\"type\\\":\\\"directory\\\"}");
        } else {
            curl.addOptions("-d", "{\"type\":\"directory\"}");
        }

        JupyterResponse response = null;

        try {
            response = this.executeCurl(curl);
        } catch (IOException e) {
            e.printStackTrace();
            response = null;
        }

        String name = response == null ? null : response.getName();
        name = name == null ? null : name.trim();
        if (name == null || name.isEmpty()) {
            return false;

        } else {
            return true;
        }
    }

    private String getContentsURL(String path) {
        String url = this.url;

        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        while (url.endsWith("lab")) {
            url = url.substring(0, url.length() - 3);
        }
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }

        url += "/api/contents/";
        if (path != null && !path.isEmpty()) {
            url += path;
        }

        return url;
    }

    /**
     * A non-empty token goes in an "Authorization: token ..." header rather than in the url,
     * because getContentsURL uses the raw url.
     */
    private Curl createCurl(String path) {
        String url = this.getContentsURL(path);
        if (url == null || url.isEmpty()) {
            return null;
        }

        Curl curl = new Curl(url);

        if (this.token != null && !this.token.isEmpty()) {
            curl.addHeader("Authorization: token " + this.token);
        }

        return curl;
    }

    /**
     * Parses curl's output as UTF-8 JSON into JupyterResponse. A missing stream is an error, and
     * any other failure, such as malformed JSON, is wrapped in IOException so callers handle one
     * exception type.
     */
    private JupyterResponse executeCurl(Curl curl) throws IOException {
        if (curl == null) {
            return null;
        }

        Reader reader = null;
        JupyterResponse response = null;
        try {
            InputStream input = curl.getInputStream();
            input = input == null ? null : new BufferedInputStream(input);
            if (input == null) {
                throw new IOException("input is null.");
            }

            reader = new InputStreamReader(input, StandardCharsets.UTF_8);

            Gson gson = new Gson();
            response = gson.fromJson(reader, JupyterResponse.class);

        } catch (IOException e1) {
            throw e1;
        } catch (Exception e2) {
            throw new IOException(e2);

        } finally {
            // Closing the reader also closes the buffered curl stream it wraps.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                    throw e1;
                }
            }
        }

        return response;
    }

    /**
     * Reads the file line by line, so every line, including the last, ends in "\n". Stores it as
     * "text" content. The JSON goes beside the source file under a new temporary name, so no file
     * there is overwritten.
     */
    private File writeJsonFile(File file) throws IOException {
        if (file == null) {
            return null;
        }

        StringBuilder strBuilder = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file, StandardCharsets.UTF_8));

            String line = null;
            while ((line = reader.readLine()) != null) {
                strBuilder.append(line).append("\n");
            }

        } catch (IOException e1) {
            throw e1;

        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e2) {
                throw e2;
            }
        }

        // JupyterResponse also serves as the request body: format "text" with the file's text as
        // content.
        JupyterResponse response = new JupyterResponse();
        response.setFormat("text");
        response.setContent(strBuilder.toString());

        // A null suffix makes createTempFile use ".tmp", and the name gets a unique middle part.
        File jsonFile = File.createTempFile(UPLOAD_JSON_NAME, null, file.getParentFile());

        JsonReaderWriter jsonRW = new JsonReaderWriter(jsonFile);
        jsonRW.write(response);

        return jsonFile;
    }
}
