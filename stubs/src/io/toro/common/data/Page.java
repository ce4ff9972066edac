/*
 * Stand-in for the Integrate client library (not the real one): see stubs/README.md.
 */
package io.toro.common.data;

import java.util.List;

/**
 * One page of items, as asked for by a {@link Pageable}.
 */
public record Page<T>(List<T> content) {

    public static <T> Page<T> of(List<T> items, Pageable pageable) {
        return new Page<>(items.stream()
                .skip((long) pageable.page() * pageable.size())
                .limit(pageable.size())
                .toList());
    }

    public List<T> getContent() {
        return content;
    }
}
