package com.nordalio.discovergrok;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The Grokker stand-in's field file for a test: write JSON into it; the stand-in reads it at every call.
 */
public class GrokkerField {

    public final File file;

    public GrokkerField() throws IOException {
        file = File.createTempFile("field", ".json");
        file.deleteOnExit();
        System.setProperty("grokker.field", file.getPath());
    }

    public GrokkerField write(String json) throws IOException {
        Files.write(file.toPath(), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        return this;
    }

    public String read() throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public void close() {
        System.clearProperty("grokker.field");
        file.delete();
    }
}
