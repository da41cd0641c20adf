/*
 * Reads and writes the Jupyter settings kept in the shared Environments properties, trimming
 * values and supplying defaults, and builds JupyterView instances from them. Each setter stores a
 * trimmed value, or removes the key when the value is blank, so the getters fall back to their
 * defaults. getJupyterView reads the current settings on each call and remembers the newest view
 * for lastJupyterView. JupyterView calls back here to reread settings in load(true) and to record
 * the uploaded name and molecule flag.
 */
package jalvazo.com.jupyter;

import jalvazo.com.env.Environments;

public final class JupyterViewFactory {

    private static final String PROP_JUPYTER_URL = "jupyter_url";

    private static final String PROP_JUPYTER_TOKEN = "jupyter_token";

    private static final String PROP_JUPYTER_UPLOADING_PATH = "jupyter_uploading_path";

    private static final String PROP_JUPYTER_UPLOADING_FILE_TYPE = "jupyter_uploading_file_type";

    private static final String PROP_JUPYTER_UPLOADED_FILE_NAME = "jupyter_uploaded_file_name";

    private static final String PROP_JUPYTER_USING_NGLVIEW = "jupyter_using_nglview";

    private static final String PROP_JUPYTER_NGLVIEW_FOR_MOLECULE = "jupyter_nglview_for_molecule";

    /**
     * Fallback when no url is set; JupyterView strips the "/lab" ending to reach the API root.
     */
    private static final String DEFAULT_URL = "http://localhost:8888/lab";

    /**
     * Fallback upload folder, which already ends in "/" as getUploadingPath's other branch does.
     */
    private static final String DEFAULT_UPLOAD_PATH = "nanolabo/";

    private static final String DEFAULT_UPLOAD_FILE_TYPE = ".POSCAR";

    private static JupyterViewFactory instance = null;

    /**
     * Creates the shared instance on the first call and returns the same one afterwards.
     */
    public static JupyterViewFactory getInstance() {
        if (instance == null) {
            instance = new JupyterViewFactory();
        }

        return instance;
    }

    /**
     * Most recent view built by getJupyterView; null until it is first called.
     */
    private JupyterView jupyterView;

    private JupyterViewFactory() {
        this.jupyterView = null;
    }

    /**
     * Never returns null or empty, so JupyterView.load(true) always takes these values.
     */
    public String getURL() {
        String url = Environments.getProp().getProperty(PROP_JUPYTER_URL, null);
        url = url == null ? null : url.trim();
        if (url == null || url.isEmpty()) {
            url = DEFAULT_URL;
        }

        return url;
    }

    public String getToken() {
        String token = Environments.getProp().getProperty(PROP_JUPYTER_TOKEN, null);
        token = token == null ? null : token.trim();
        return token;
    }

    /**
     * Returns no leading slash and exactly one trailing slash, e.g. " /data/mol// " gives
     * "data/mol/". A blank value or one made only of slashes gives "nanolabo/", so the result is
     * never empty.
     */
    public String getUploadingPath() {
        String uploadingPath = Environments.getProp().getProperty(PROP_JUPYTER_UPLOADING_PATH, null);

        uploadingPath = uploadingPath == null ? null : uploadingPath.trim();
        if (uploadingPath != null && !uploadingPath.isEmpty()) {
            while (uploadingPath.startsWith("/")) {
                uploadingPath = uploadingPath.substring(1);
            }

            while (uploadingPath.endsWith("/")) {
                uploadingPath = uploadingPath.substring(0, uploadingPath.length() - 1);
            }
        }

        if (uploadingPath == null || uploadingPath.isEmpty()) {
            uploadingPath = DEFAULT_UPLOAD_PATH;

        } else {
            uploadingPath += "/";
        }

        return uploadingPath;
    }

    public String getUploadingFileType() {
        String uploadingFileType = Environments.getProp().getProperty(PROP_JUPYTER_UPLOADING_FILE_TYPE, null);

        uploadingFileType = uploadingFileType == null ? null : uploadingFileType.trim();
        if (uploadingFileType == null || uploadingFileType.isEmpty()) {
            uploadingFileType = DEFAULT_UPLOAD_FILE_TYPE;
        }

        return uploadingFileType;
    }

    /**
     * Only this package reads and writes it, through JupyterView after an upload; null when
     * nothing is stored.
     */
    protected String getUploadedFileName() {
        String uploadedFileName = Environments.getProp().getProperty(PROP_JUPYTER_UPLOADED_FILE_NAME, null);
        uploadedFileName = uploadedFileName == null ? null : uploadedFileName.trim();
        return uploadedFileName;
    }

    /**
     * Both flags are false when the key is unset.
     */
    public boolean isUsingNGLView() {
        return Environments.getProp().getBoolProperty(PROP_JUPYTER_USING_NGLVIEW, false);
    }

    public boolean isNGLViewForMolecule() {
        return Environments.getProp().getBoolProperty(PROP_JUPYTER_NGLVIEW_FOR_MOLECULE, false);
    }

    /**
     * A blank url removes the key so getURL falls back to DEFAULT_URL; the other string setters
     * follow the same rule.
     */
    public void setURL(String url) {
        url = url == null ? null : url.trim();
        if (url != null && !url.isEmpty()) {
            Environments.getProp().setProperty(PROP_JUPYTER_URL, url);

        } else {
            Environments.getProp().removeProperty(PROP_JUPYTER_URL);
        }
    }

    public void setToken(String token) {
        token = token == null ? null : token.trim();
        if (token != null && !token.isEmpty()) {
            Environments.getProp().setProperty(PROP_JUPYTER_TOKEN, token);

        } else {
            Environments.getProp().removeProperty(PROP_JUPYTER_TOKEN);
        }
    }

    /**
     * Slashes are kept as typed here and normalized only when getUploadingPath reads the value.
     */
    public void setUploadingPath(String uploadingPath) {
        uploadingPath = uploadingPath == null ? null : uploadingPath.trim();
        if (uploadingPath != null && !uploadingPath.isEmpty()) {
            Environments.getProp().setProperty(PROP_JUPYTER_UPLOADING_PATH, uploadingPath);

        } else {
            Environments.getProp().removeProperty(PROP_JUPYTER_UPLOADING_PATH);
        }
    }

    public void setUploadingFileType(String uploadingFileType) {
        uploadingFileType = uploadingFileType == null ? null : uploadingFileType.trim();
        if (uploadingFileType != null && !uploadingFileType.isEmpty()) {
            Environments.getProp().setProperty(PROP_JUPYTER_UPLOADING_FILE_TYPE, uploadingFileType);

        } else {
            Environments.getProp().removeProperty(PROP_JUPYTER_UPLOADING_FILE_TYPE);
        }
    }

    protected void setUploadedFileName(String uploadedFileName) {
        uploadedFileName = uploadedFileName == null ? null : uploadedFileName.trim();
        if (uploadedFileName != null && !uploadedFileName.isEmpty()) {
            Environments.getProp().setProperty(PROP_JUPYTER_UPLOADED_FILE_NAME, uploadedFileName);

        } else {
            Environments.getProp().removeProperty(PROP_JUPYTER_UPLOADED_FILE_NAME);
        }
    }

    public void setUsingNGLView(boolean usingNGLView) {
        Environments.getProp().setProperty(PROP_JUPYTER_USING_NGLVIEW, usingNGLView);
    }

    public void setNGLViewForMolecule(boolean nglviewForMolecule) {
        Environments.getProp().setProperty(PROP_JUPYTER_NGLVIEW_FOR_MOLECULE, nglviewForMolecule);
    }

    /**
     * Builds a new view on each call from the current settings and replaces the remembered one;
     * the view schedules its own page load.
     */
    public JupyterView getJupyterView() {
        String url = this.getURL();
        String token = this.getToken();
        String uploadingPath = this.getUploadingPath();
        String uploadedFileName = this.getUploadedFileName();

        this.jupyterView = new JupyterView(url, token, uploadingPath, uploadedFileName);

        return this.jupyterView;
    }

    /**
     * Returns the last view built without creating one, or null before getJupyterView has been
     * called.
     */
    public JupyterView lastJupyterView() {
        return this.jupyterView;
    }
}
