/*
 * Holds one target file and serializes any object into it as JSON, replacing its previous
 * contents.
 */
package jalvazo.com.io;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Writes objects to a JSON file with Gson.
 */
public class JsonReaderWriter {

    private File file;

    public JsonReaderWriter(File file) {
        this.file = file;
    }

    /**
     * Overwrites the file with the object as UTF-8 JSON.
     */
    public void write(Object object) throws IOException {
        // newBufferedWriter creates or truncates the file, and try-with-resources closes it,
        // flushing the buffer, even when Gson throws.
        try (Writer writer = Files.newBufferedWriter(this.file.toPath(), StandardCharsets.UTF_8)) {
            new Gson().toJson(object, writer);
        }
    }
}
