/*
 * Plain fields with no constructor, so Gson reads and writes them by field name. name is only
 * read, format only set, and content both.
 */
package jalvazo.com.jupyter;

/**
 * A model of the Jupyter contents API, as the server answers and as an upload sends it.
 */
public class JupyterResponse {

    private String name;

    private String format;

    private String content;

    public String getName() {
        return this.name;
    }

    public String getContent() {
        return this.content;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
