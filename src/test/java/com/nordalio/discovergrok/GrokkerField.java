package com.nordalio.discovergrok;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The Grokker stand-in's field file for a test, as a rule: it holds the JSON given (single quotes for
 * double) and the reader has connected when the test starts. Write it to change the field; the
 * stand-in reads it at every call.
 */
public class GrokkerField extends ExternalResource {

    private final String initial;
    private File file;

    public GrokkerField(String json) {
        initial = json;
    }

    @Override
    protected void before() throws IOException {
        file = File.createTempFile("field", ".json");
        System.setProperty("grokker.field", file.getPath());
        write(initial);
        Screens.idle(2);
    }

    @Override
    protected void after() {
        System.clearProperty("grokker.field");
        file.delete();
    }

    public GrokkerField write(String json) throws IOException {
        Files.write(file.toPath(), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        return this;
    }

    public String read() throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
