/*
 * Stand-in for the Integrate client library (not the real one): see stubs/README.md.
 */
package io.toro.integrate.tracker;

import io.toro.integrate.core.TrackerFile;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The tracker of one server: searches its documents and keeps its document types, answering from
 * the tracker file.
 */
public class TrackerApi {
    /**
     * The facets of a search: the facet name and the document field it counts.
     */
    private static final Map<String, Function<Document, Object>> FACETS = new LinkedHashMap<>();

    static {
        FACETS.put("senderId", Document::senderId);
        FACETS.put("receiverId", Document::receiverId);
        FACETS.put("month", document -> dateTime(document).getMonth().name());
        FACETS.put("stateName", Document::stateName);
        FACETS.put("year", document -> dateTime(document).getYear());
        FACETS.put("documentTypeId", document -> document.type().id());
        FACETS.put("userName", Document::username);
        FACETS.put("day", document -> dateTime(document).getDayOfMonth());
    }

    private final TrackerFile trackerFile;

    public TrackerApi(TrackerFile trackerFile) {
        this.trackerFile = trackerFile;
    }

    public CompletableFuture<DocumentSearchResult> getDocumentsAsync(SearchParam searchParam) {
        return CompletableFuture.supplyAsync(() -> search(searchParam));
    }

    public CompletableFuture<Document> getDocumentAsync(String internalId) {
        return CompletableFuture.supplyAsync(() -> getDocument(internalId)
                .orElseThrow(() -> new NoSuchElementException("No tracker document " + internalId)));
    }

    public Optional<Document> getDocument(String internalId) {
        return trackerFile.read().documents().stream()
                .filter(document -> document.internalId().equals(internalId))
                .findFirst();
    }

    public List<Document.Type> getDocumentTypes() {
        return trackerFile.read().documentTypes();
    }

    public CompletableFuture<List<Document.Type>> getDocumentTypesAsync() {
        return CompletableFuture.supplyAsync(this::getDocumentTypes);
    }

    /**
     * Creates the type, or renames the one with its id.
     */
    public CompletableFuture<Document.Type> saveDocumentTypeAsync(Document.Type type) {
        return CompletableFuture.supplyAsync(() -> trackerFile.update(content -> {
            content.documentTypes().removeIf(saved -> saved.id().equals(type.id()));
            content.documentTypes().add(type);
            return type;
        }));
    }

    public CompletableFuture<Boolean> deleteDocumentTypeAsync(String id) {
        return CompletableFuture.supplyAsync(
                () -> trackerFile.update(content -> content.documentTypes().removeIf(type -> type.id().equals(id))));
    }

    /**
     * Sends the document again at the given state: a new state with that state's name and content
     * becomes the current one, and the log tells of it.
     */
    public CompletableFuture<Document> resubmitDocumentAsync(Document document, Document.State state) {
        return CompletableFuture.supplyAsync(() -> trackerFile.update(content -> {
            long now = System.currentTimeMillis();
            Document saved = content.documents().stream()
                    .filter(candidate -> candidate.internalId().equals(document.internalId()))
                    .findFirst()
                    .orElseThrow(() -> new NoSuchElementException("No tracker document " + document.internalId()));
            Set<Document.State> states = new LinkedHashSet<>(saved.states());
            states.add(new Document.State(state.name(), now, state.contentFileName(), state.content(),
                    state.canBeResubmitted()));
            Set<Document.Log> logs = new LinkedHashSet<>(saved.logs());
            logs.add(new Document.Log(now, "INFO", "Document resubmitted at state '" + state.name() + "'"));
            Document resubmitted = new Document(saved.internalId(), saved.externalId(), saved.senderId(),
                    saved.receiverId(), saved.type(), state.name(), saved.timestamp(), saved.username(), states, logs,
                    saved.properties());
            content.documents().set(content.documents().indexOf(saved), resubmitted);
            return resubmitted;
        }));
    }

    private DocumentSearchResult search(SearchParam param) {
        List<Document> found = trackerFile.read().documents().stream()
                .filter(matches(param))
                .sorted(Comparator.comparingLong(Document::timestamp).reversed()
                        .thenComparing(Document::internalId))
                .collect(Collectors.toList());
        int page = Math.max(param.page, 1);
        int pageSize = param.pageSize > 0 ? param.pageSize : Math.max(found.size(), 1);
        List<Document> items = found.stream().skip((long) (page - 1) * pageSize).limit(pageSize)
                .collect(Collectors.toList());
        List<DocumentSearchResult.Facet> facets = FACETS.entrySet().stream()
                .map(facet -> new DocumentSearchResult.Facet(facet.getKey(), count(found, facet.getValue())))
                .collect(Collectors.toList());
        return new DocumentSearchResult(new DocumentSearchResult.Documents(items, found.size()), facets);
    }

    private static List<DocumentSearchResult.Field> count(List<Document> documents, Function<Document, Object> field) {
        Map<String, Long> counts = documents.stream()
                .map(field)
                .filter(Objects::nonNull)
                .collect(Collectors.groupingBy(String::valueOf, LinkedHashMap::new, Collectors.counting()));
        return counts.entrySet().stream()
                .map(count -> new DocumentSearchResult.Field(count.getKey(), count.getValue()))
                .collect(Collectors.toList());
    }

    private static Predicate<Document> matches(SearchParam param) {
        Predicate<Document> matches = document -> matchesQuery(document, param.query);
        matches = matches.and(oneOf(param.internalIds, Document::internalId));
        matches = matches.and(oneOf(param.externalIds, Document::externalId));
        matches = matches.and(oneOf(param.senderIds, Document::senderId));
        matches = matches.and(oneOf(param.receiverIds, Document::receiverId));
        matches = matches.and(oneOf(param.stateNames, Document::stateName));
        matches = matches.and(oneOf(param.documentTypeIds, document -> document.type().id()));
        matches = matches.and(oneOf(param.usernames, Document::username));
        matches = matches.and(oneOf(param.months, document -> dateTime(document).getMonth()));
        matches = matches.and(oneOf(param.years, document -> dateTime(document).getYear()));
        matches = matches.and(oneOf(param.days, document -> dateTime(document).getDayOfMonth()));
        if (param.startDate != null) {
            matches = matches.and(document -> document.timestamp() >= param.startDate.getTime());
        }
        if (param.endDate != null) {
            matches = matches.and(document -> document.timestamp() <= param.endDate.getTime());
        }
        return matches;
    }

    private static boolean matchesQuery(Document document, String query) {
        if (query == null || query.isBlank()) {
            return true;
        }
        String lowerCaseQuery = query.toLowerCase(Locale.ROOT);
        return Stream.of(document.internalId(), document.externalId(), document.senderId(), document.receiverId(),
                document.type().id(), document.stateName(), document.username())
                .anyMatch(value -> value != null && value.toLowerCase(Locale.ROOT).contains(lowerCaseQuery));
    }

    /**
     * Keeps the documents whose field equals one of the values; blank values are left out, and no
     * value left keeps every document.
     */
    private static <T> Predicate<Document> oneOf(T[] values, Function<Document, T> field) {
        List<T> given = values == null ? List.of()
                : Arrays.stream(values).filter(value -> value != null && !value.toString().isBlank())
                        .collect(Collectors.toList());
        return document -> given.isEmpty() || given.contains(field.apply(document));
    }

    private static LocalDateTime dateTime(Document document) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(document.timestamp()), ZoneId.systemDefault());
    }
}
