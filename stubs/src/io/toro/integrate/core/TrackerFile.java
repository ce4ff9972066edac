/*
 * Stand-in for the Integrate client library (not the real one): see stubs/README.md.
 */
package io.toro.integrate.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import io.toro.integrate.core.access.User;
import io.toro.integrate.tracker.Document;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * The JSON file that holds one server's tracker: its document types, users and documents. Every
 * answer is read from it anew; what is saved is written back.
 */
public class TrackerFile {
    private static final ObjectMapper MAPPER = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    /**
     * The file's content.
     */
    public record Content(List<Document.Type> documentTypes, List<User> users, List<Document> documents) {
        public Content {
            documentTypes = documentTypes == null ? new ArrayList<>() : new ArrayList<>(documentTypes);
            users = users == null ? new ArrayList<>() : new ArrayList<>(users);
            documents = documents == null ? new ArrayList<>() : new ArrayList<>(documents);
        }
    }

    private final Path path;

    public TrackerFile(String url) {
        URI uri = URI.create(url);
        if (!"file".equals(uri.getScheme())) {
            throw new IllegalArgumentException("Not a tracker file url: " + url);
        }
        this.path = Paths.get(uri.getSchemeSpecificPart());
    }

    public Content read() {
        synchronized (TrackerFile.class) {
            try {
                return MAPPER.readValue(path.toFile(), Content.class);
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read the tracker file " + path, e);
            }
        }
    }

    /**
     * Reads the file, lets the change alter its content, writes it back and returns what the change
     * answered; one change at a time.
     */
    public <T> T update(Function<Content, T> change) {
        synchronized (TrackerFile.class) {
            Content content = read();
            T answer = change.apply(content);
            try {
                MAPPER.writeValue(path.toFile(), content);
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot write the tracker file " + path, e);
            }
            return answer;
        }
    }
}
