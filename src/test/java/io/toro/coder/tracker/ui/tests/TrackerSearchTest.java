/*
 * Checks the search that the Tracker view sends, run straight against a tracker file that
 * TestSupport.writeTracker writes and that IntegrateApiFactory opens by its URI. Each check builds
 * a SearchParam, waits on getDocumentsAsync, and compares the internal ids returned or the facet
 * counts. The assertions expect results newest received first.
 */
package io.toro.coder.tracker.ui.tests;

import static io.toro.coder.tracker.ui.tests.TestSupport.document;
import static io.toro.coder.tracker.ui.tests.TestSupport.writeTracker;
import static io.toro.coder.tracker.ui.tests.TrackerViewTest.at;
import static org.junit.Assert.assertEquals;

import io.toro.integrate.core.IntegrateApiFactory;
import io.toro.integrate.tracker.Document;
import io.toro.integrate.tracker.DocumentSearchResult;
import io.toro.integrate.tracker.SearchParam;
import io.toro.integrate.tracker.TrackerApi;

import java.time.Month;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Test;

/**
 * The search that the Tracker view asks of the server, with its criteria set as the view sets them.
 */
public class TrackerSearchTest {
    /**
     * Four documents, one in 2024 and three in 2025, from three senders, with a-2 and a-3 on
     * consecutive July days.
     */
    private final TrackerApi trackerApi = new IntegrateApiFactory(writeTracker(
            document("a-1", "acme", "globex", "order", "Received", at(2024, 3, 5), "admin"),
            document("a-2", "initech", "acme", "invoice", "Error", at(2025, 7, 20), "jdoe"),
            document("a-3", "initech", "globex", "order", "Error", at(2025, 7, 21), "admin"),
            document("a-4", "hooli", "globex", "order", "Completed", at(2025, 9, 1), "admin")).toUri().toString())
                    .getTrackerApi();

    @Test
    public void criteriaKeepTheDocumentsThatMatchOneOfTheirValues() throws Exception {
        // Blank and whitespace-only values are expected to filter nothing, so all four documents
        // come back.
        assertEquals(List.of("a-4", "a-3", "a-2", "a-1"), ids(SearchParam.builder().senderIds("").stateNames(" ")));
        // Values of one criterion are alternatives: acme matches a-1 and hooli matches a-4.
        assertEquals(List.of("a-4", "a-1"), ids(SearchParam.builder().senderIds("acme", "hooli")));
        // Both bounds hold exact times, and a-3 at noon on 21 July is still returned, so the end
        // bound includes its own instant.
        assertEquals(List.of("a-3", "a-2"),
                ids(SearchParam.builder().startDate(new Date(at(2025, 7, 20))).endDate(new Date(at(2025, 7, 21)))));
        // Criteria combine: GLOBEX, in any case, matches a-1, a-3 and a-4; July leaves a-3, and
        // day 21 keeps it.
        assertEquals(List.of("a-3"), ids(SearchParam.builder().query("GLOBEX").months(Month.JULY).days(21)));
        // a setter replaces its criterion; toBuilder keeps the others
        SearchParam.Builder builder = SearchParam.builder().senderIds("acme").years(2025);
        // Senders go from acme to initech and hooli while year 2025 stays, so a-1 drops out and
        // a-2, a-3 and a-4 remain.
        assertEquals(List.of("a-4", "a-3", "a-2"), ids(builder.build().toBuilder().senderIds("initech", "hooli")));
    }

    @Test
    public void aPageHoldsPageSizeDocumentsAndFacetsCountThemAll() throws Exception {
        // d-00 falls on 1 January 2025 and each later id is one day older, so only d-00 is in
        // January and the other 24 are in December; the first ten are from acme.
        TrackerApi many = new IntegrateApiFactory(writeTracker(IntStream.range(0, 25)
                .mapToObj(i -> document(String.format("d-%02d", i), i < 10 ? "acme" : "initech", "globex", "order",
                        "Received", at(2025, 1, 1) - i * 86_400_000L, "admin"))
                .toArray(Document[]::new)).toUri().toString()).getTrackerApi();

        // Pages count from 1: page 3 of size 10 starts at the 21st document and holds the last
        // five.
        DocumentSearchResult third = many.getDocumentsAsync(SearchParam.builder().pageSize(10).page(3).build()).get();
        assertEquals(25, third.documents().totalResults());
        assertEquals(List.of("d-20", "d-21", "d-22", "d-23", "d-24"),
                third.documents().items().stream().map(Document::internalId).toList());
        // Facets count every match, not only the five on this page.
        assertEquals(Map.of("acme", 10L, "initech", 15L), counts(third, "senderId"));
        assertEquals(Map.of("JANUARY", 1L, "DECEMBER", 24L), counts(third, "month"));

        DocumentSearchResult first = many.getDocumentsAsync(SearchParam.builder().pageSize(10).build()).get();
        // With no page set, the first page is returned, starting with the newest document.
        assertEquals("d-00", first.documents().data().get(0).internalId());
    }

    /**
     * Runs the search, blocks on the future and keeps the internal ids in the order returned.
     */
    private List<String> ids(SearchParam.Builder builder) throws Exception {
        return trackerApi.getDocumentsAsync(builder.build()).get().documents().items().stream()
                .map(Document::internalId).collect(Collectors.toList());
    }

    /**
     * Takes the first facet with that name, failing if there is none, and maps each field name to
     * its count; a repeated field name would make toMap throw.
     */
    private static Map<String, Long> counts(DocumentSearchResult result, String facet) {
        return result.facets().stream().filter(f -> f.name().equals(facet)).findFirst().orElseThrow().fields()
                .stream().collect(Collectors.toMap(DocumentSearchResult.Field::name, DocumentSearchResult.Field::count));
    }
}
