/*
 * Keeps program settings in a java.util.Properties that is loaded from one file at construction.
 * Each set, and each remove that finds its key, writes the whole set back to that file, creating
 * parent folders when needed. Reads and writes share this instance's lock, so concurrent callers
 * see consistent values and saves cannot interleave. A missing file starts the settings empty, and
 * a load failure only prints its stack trace.
 */
package jalvazo.com.env;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The settings store: a properties file that is read once and saved on each change.
 */
public final class EnvProperties {

    private final File file;

    private final Properties properties;

    /**
     * Package-private: Environments makes the one instance, for the file in the per-user folder.
     */
    EnvProperties(File file) {
        this.file = file;
        this.properties = new Properties();

        // A file that does not exist yet is not an error; the settings simply start empty.
        if (this.file.isFile()) {
            try (InputStream input = new FileInputStream(this.file)) {
                this.properties.load(input);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized String getProperty(String key, String defaultValue) {
        return this.properties.getProperty(key, defaultValue);
    }

    /**
     * A value other than "true" or "false" in any case gives the default.
     */
    public synchronized boolean getBoolProperty(String key, boolean defaultValue) {
        String value = this.properties.getProperty(key);
        // Trimming lets " TRUE " count as true. A missing key stays null and falls through to the
        // default.
        value = value == null ? null : value.trim();
        if ("true".equalsIgnoreCase(value)) {
            return true;
        } else if ("false".equalsIgnoreCase(value)) {
            return false;
        }

        return defaultValue;
    }

    public synchronized void setProperty(String key, String value) {
        this.properties.setProperty(key, value);
        this.save();
    }

    /**
     * This overload is not synchronized itself; it delegates to the synchronized setter, which
     * locks and saves.
     */
    public void setProperty(String key, boolean value) {
        this.setProperty(key, Boolean.toString(value));
    }

    public synchronized void removeProperty(String key) {
        // The file is written only when the key was present, so removing an absent key leaves it
        // untouched.
        if (this.properties.remove(key) != null) {
            this.save();
        }
    }

    /**
     * A failed save is only printed, and the value stays set for this run.
     */
    private void save() {
        File folder = this.file.getParentFile();
        if (folder != null && !folder.isDirectory()) {
            // The result of mkdirs is not checked; if it fails, the stream below reports it as an
            // IOException.
            folder.mkdirs();
        }

        try (OutputStream output = new FileOutputStream(this.file)) {
            this.properties.store(output, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
