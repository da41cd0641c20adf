/*
 * Example host program that copies the Jupyter URL and token from the command line into the shared
 * JupyterViewFactory and shows the factory's view in a 1024x768 window. When a third argument
 * names a file, a background thread uploads it, reloads the view on the FX thread, and prints the
 * uploaded path and the text read back from the server.
 */
package jalvazo.com.example;

import jalvazo.com.jupyter.JupyterView;
import jalvazo.com.jupyter.JupyterViewFactory;

import java.io.File;
import java.util.List;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * The host program's part: shows the Jupyter view in a window. Arguments: the Jupyter URL, the
 * token, and optionally a file to upload and read back.
 */
public final class JupyterExample extends Application {

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(Stage stage) {
        List<String> args = this.getParameters().getRaw();
        // Both the URL and the token are required, so with fewer than two arguments the FX runtime
        // exits before any window is shown.
        if (args.size() < 2) {
            System.err.println("Arguments: URL TOKEN [FILE]");
            Platform.exit();
            return;
        }

        // These are set before getJupyterView so that the view's first load uses this server and
        // token.
        JupyterViewFactory.getInstance().setURL(args.get(0));
        JupyterViewFactory.getInstance().setToken(args.get(1));

        JupyterView jupyterView = JupyterViewFactory.getInstance().getJupyterView();
        stage.setScene(new Scene(jupyterView, 1024, 768));
        stage.setTitle("Jupyter");
        stage.show();

        if (args.size() > 2) {
            File file = new File(args.get(2));
            // Upload and download wait on the server, so they run off the FX thread and the window
            // stays responsive.
            new Thread(() -> {
                if (!jupyterView.uploadToJupyter(file, false)) {
                    System.err.println("Cannot upload " + file);
                    return;
                }

                // load must run on the FX thread, hence runLater, and the download below does not
                // wait for that reload.
                Platform.runLater(() -> jupyterView.load(true));
                String path = jupyterView.getUploadedFilePath();
                System.out.println("Uploaded: " + path);
                System.out.println(jupyterView.downloadFromJupyter(path));
            }).start();
        }
    }
}
