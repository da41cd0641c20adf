/*
 * Integration tests that start a real jupyter-server on a free port with a temporary root folder
 * and wait until its status API answers. They then drive JupyterViewFactory and JupyterView
 * through settings, page loading, upload and download. One test instead uses a local HttpServer to
 * record which contents-API paths and Authorization headers the view sends. The factory is a
 * shared singleton whose settings persist in the user's properties file, so each test sets what it
 * needs first.
 */
package jalvazo.com.jupyter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.com.FxSupport;
import jalvazo.com.webbrowser.WebBrowserJxB;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Jupyter jobs against Debian's jupyter-server, started on a free loopback port.
 */
class JupyterViewTest {

    private static final String TOKEN = "test-token";

    private static Process server;

    /**
     * The server's root folder, shared by all tests, where uploaded files are checked.
     */
    @TempDir
    static Path root;

    private static String url;

    /**
     * Shared singleton: settings that one test writes remain for the next, which is why useServer
     * sets them again.
     */
    private final JupyterViewFactory factory = JupyterViewFactory.getInstance();

    @BeforeAll
    static void startServer() throws Exception {
        int port;
        // Binding port 0 picks a free port, which is released again before the server takes it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }

        // port_retries=0 makes the server fail rather than move to another port, which would break
        // the url built below.
        server = new ProcessBuilder("jupyter-server", "--allow-root", "--ServerApp.token=" + TOKEN,
                "--ServerApp.ip=127.0.0.1", "--port=" + port, "--ServerApp.port_retries=0",
                "--ServerApp.root_dir=" + root, "--no-browser")
                .redirectErrorStream(true).redirectOutput(new File("target/jupyter-server.log"))
                .start();

        url = "http://127.0.0.1:" + port + "/lab";
        // Polls the status endpoint every 200 ms for up to 60 s. A connection error is rethrown
        // only after that deadline or once the server process has died.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(
                        "http://127.0.0.1:" + port + "/api/status?token=" + TOKEN).openConnection();
                if (connection.getResponseCode() == 200) {
                    break;
                }
            } catch (IOException e) {
                if (System.currentTimeMillis() > end || !server.isAlive()) {
                    throw e;
                }
            }
            Thread.sleep(200);
        }
    }

    @AfterAll
    static void stopServer() {
        if (server != null) {
            server.destroy();
        }
    }

    private void useServer() {
        this.factory.setURL(url);
        this.factory.setToken(TOKEN);
        // Uploads go to up/ under the server root, where the upload test looks for them.
        this.factory.setUploadingPath("up");
    }

    @Test
    void settingsAreKeptInThePropertiesFileAndFallBackWhenBlank() throws Exception {
        // Surrounding spaces are expected to be trimmed before saving.
        this.factory.setURL(" http://example.test:8888/lab ");
        this.factory.setToken(" abc ");
        this.factory.setUploadingPath(" /data/out// ");
        this.factory.setUploadingFileType(".xyz");
        this.factory.setUsingNGLView(true);

        // Reads the real properties file, which shows that each setter saves at once.
        Properties saved = new Properties();
        try (InputStream input = Files.newInputStream(
                Path.of(System.getProperty("user.home"), ".jalvazo", "jalvazo.properties"))) {
            saved.load(input);
        }
        assertEquals("http://example.test:8888/lab", saved.getProperty("jupyter_url"));
        assertEquals("abc", saved.getProperty("jupyter_token"));
        assertEquals("true", saved.getProperty("jupyter_using_nglview"));
        // The uploading path loses its leading slash and its doubled slash but keeps one trailing
        // slash: " /data/out// " becomes "data/out/".
        assertEquals("data/out/", this.factory.getUploadingPath());
        assertEquals(".xyz", this.factory.getUploadingFileType());
        assertTrue(this.factory.isUsingNGLView());

        // Blank, empty or slash-only values are expected to fall back to defaults, while a null
        // token stays null.
        this.factory.setURL("  ");
        this.factory.setToken(null);
        this.factory.setUploadingPath(" // ");
        this.factory.setUploadingFileType("");
        assertEquals("http://localhost:8888/lab", this.factory.getURL());
        assertNull(this.factory.getToken());
        assertEquals("nanolabo/", this.factory.getUploadingPath());
        assertEquals(".POSCAR", this.factory.getUploadingFileType());
    }

    @Test
    void viewLoadsTheUrlWithTheTokenAndRereadsTheSettings() throws Exception {
        this.useServer();
        List<String> locations = new ArrayList<>();
        JupyterView view = FxSupport.call(() -> {
            JupyterView jupyterView = this.factory.getJupyterView();
            jupyterView.getWebBrowser().addOnLocationChanged(locations::add);
            return jupyterView;
        });

        assertTrue(view == this.factory.lastJupyterView());
        assertTrue(view.getWebBrowser() instanceof WebBrowserJxB);
        assertTrue(view.isUsingDragAndDrop());
        // The page itself then drops the token from its address.
        FxSupport.waitFor("the Jupyter page", () -> "Jupyter Server".equals(view.getWebBrowser().getTitle()));
        // The first location carries the token as a query parameter. The list is read on the FX
        // thread, where the listener adds to it.
        assertEquals(url + "?token=" + TOKEN, FxSupport.call(() -> locations.get(0)));

        // After the token changes, load(true) is expected to rebuild the URL from the factory's
        // current settings.
        this.factory.setToken("other");
        FxSupport.call(() -> {
            view.load(true);
            return null;
        });
        assertEquals(url + "?token=other", view.getURL());
    }

    @Test
    void uploadedFileArrivesAndDownloadsAgain(@TempDir Path folder) throws Exception {
        this.useServer();
        JupyterView view = FxSupport.call(() -> this.factory.getJupyterView());
        Path file = folder.resolve("sample.txt");
        Files.writeString(file, "first line\nsecond line\n");

        // The true argument is expected to make isNGLViewForMolecule return true, which is checked
        // below.
        assertTrue(view.uploadToJupyter(file.toFile(), true));

        // The file must arrive unchanged under the server root at up/sample.txt.
        assertEquals("first line\nsecond line\n", Files.readString(root.resolve("up/sample.txt")));
        assertEquals("sample.txt", this.factory.getUploadedFileName());
        assertTrue(this.factory.isNGLViewForMolecule());
        assertEquals("up/sample.txt", view.getUploadedFilePath());
        // A leading slash on the path is accepted when reading the file back.
        assertEquals("first line\nsecond line\n", view.downloadFromJupyter("/" + view.getUploadedFilePath()));

        // A folder given without its slash, and a file named like the temporary JSON.
        JupyterView bare = FxSupport.call(() -> new JupyterView(url, TOKEN, "up", null));
        Path json = Files.writeString(folder.resolve("jupyter_upload.json"), "{}\n");
        assertTrue(bare.uploadToJupyter(json.toFile(), false));
        // The local file must be unchanged even though its name matches the temporary JSON, and
        // the uploaded copy must hold the same text.
        assertEquals("{}\n", Files.readString(json));
        assertEquals("{}\n", Files.readString(root.resolve("up/jupyter_upload.json")));
    }

    @Test
    void blankPathsAndMissingFilesFail() throws Exception {
        this.useServer();
        JupyterView view = FxSupport.call(() -> this.factory.getJupyterView());

        // A blank path and an absent file both give null rather than an exception, and uploading a
        // missing local file returns false.
        assertNull(view.downloadFromJupyter(" "));
        assertNull(view.downloadFromJupyter("up/missing.txt"));
        assertFalse(view.uploadToJupyter(new File(root.toFile(), "missing.txt"), false));
    }

    @Test
    void requestsGoToTheContentsApiWithTheTokenOnlyWhenThereIsOne() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose. The handler records only /api/ requests with their
        // Authorization header and answers every request with the same JSON body.
        HttpServer contents = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        contents.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/api/")) {
                requests.add(path + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            }
            byte[] body = "{\"content\":\"served\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
        contents.start();
        try {
            // From a /lab/ base URL the view is expected to call /api/contents/ followed by the
            // path, at the server root.
            String base = "http://127.0.0.1:" + contents.getAddress().getPort() + "/lab/";
            // Made with a null token, so the first request must carry no Authorization header,
            // which is recorded as null.
            JupyterView view = FxSupport.call(() -> new JupyterView(base, null, "up/", null));

            assertEquals("served", view.downloadFromJupyter("a.txt"));
            // Setting a token and reloading makes later requests send "token secret" as the
            // Authorization header.
            this.factory.setURL(base);
            this.factory.setToken("secret");
            FxSupport.call(() -> {
                view.load(true);
                return null;
            });
            assertEquals("served", view.downloadFromJupyter("b.txt"));

            // The order is checked as well: the first download happens before the token is set,
            // the second after.
            assertEquals(List.of("/api/contents/a.txt null", "/api/contents/b.txt token secret"), requests);
        } finally {
            // Stopped in finally so a failed assertion does not leave the port bound.
            contents.stop(0);
        }
    }
}
