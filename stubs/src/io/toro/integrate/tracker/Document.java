/*
 * Stand-in for the Integrate client library (not the real one): see stubs/README.md.
 */
package io.toro.integrate.tracker;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;

/**
 * A tracked document: its ids, type, current state, and the states, logs and properties it has.
 */
public record Document(String internalId, String externalId, String senderId, String receiverId, Type type,
        String stateName, long timestamp, String username, Set<State> states, Set<Log> logs,
        Set<Property> properties) {

    public Builder toBuilder() {
        return new Builder(this);
    }

    public static class Builder {
        private final Document document;

        private Builder(Document document) {
            this.document = document;
        }

        public Document build() {
            return new Document(document.internalId, document.externalId, document.senderId, document.receiverId,
                    document.type, document.stateName, document.timestamp, document.username, document.states,
                    document.logs, document.properties);
        }
    }

    /**
     * A document type.
     */
    public record Type(String id, String name) {

        public static Type create(String id, String name) {
            return new Type(id, name);
        }
    }

    /**
     * A state the document went through, with the content it had then.
     */
    public record State(String name, long timeReceived, String contentFileName, String content,
            boolean canBeResubmitted) {

        public long contentSize() {
            return content == null ? 0 : content.getBytes(StandardCharsets.UTF_8).length;
        }

        /**
         * Writes the whole content with one {@code write(byte[])}.
         */
        public void writeContent(OutputStream outputStream) throws IOException {
            try (outputStream) {
                outputStream.write(content == null ? new byte[0] : content.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * A line of the document's log.
     */
    public record Log(long timeReceived, String type, String message) {
    }

    /**
     * A key/value property of the document.
     */
    public record Property(String key, String value) {
    }
}
