/*
 * Stand-in for the Integrate client library (not the real one): see stubs/README.md.
 */
package io.toro.common.data;

/**
 * A page request: the zero-based page number and the number of items a page.
 */
public record Pageable(int page, int size) {

    public static Pageable create(int page, int size) {
        return new Pageable(page, size);
    }
}
