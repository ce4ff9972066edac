/*
 * Stand-in for the Integrate client library (not the real one): see stubs/README.md.
 */
package io.toro.integrate.tracker;

import java.util.List;

/**
 * One page of the documents a search found, their total, and the facets of all of them.
 */
public record DocumentSearchResult(Documents documents, List<Facet> facets) {

    /**
     * The page's documents and the number of all documents found.
     */
    public record Documents(List<Document> items, long totalResults) {

        public List<Document> data() {
            return items;
        }
    }

    /**
     * How often each value of one document field occurs among the documents found.
     */
    public record Facet(String name, List<Field> fields) {
    }

    public record Field(String name, long count) {
    }
}
