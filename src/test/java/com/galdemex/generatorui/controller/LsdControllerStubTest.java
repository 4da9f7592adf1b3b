/*
 * Tests LsdControllerStub against one WireMock server on a random port that all the tests share.
 * Each test registers stubs, sends real HTTP requests through the send helper, then asserts on the
 * responses or calls the stub's verify methods, which throw VerificationException on a mismatch.
 * The server starts once, and the static WireMock client is pointed at its port so that
 * registrations and verifications reach it. Stubs and recorded requests are cleared before every
 * test, so call counts start at zero. serialise is checked separately, for both an ISO name and a
 * pattern, and for its two failure cases.
 */
package com.galdemex.generatorui.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.tomakehurst.wiremock.WireMockServer;
import com.github.tomakehurst.wiremock.client.VerificationException;
import com.github.tomakehurst.wiremock.client.WireMock;

import io.galdemex.lsd.distributed.access.model.InterceptedInteraction;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDateTime;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.format.datetime.standard.Jsr310DateTimeFormatAnnotationFormatterFactory;

import static com.github.tomakehurst.wiremock.core.WireMockConfiguration.options;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class LsdControllerStubTest {

    /**
     * dynamicPort avoids a clash with anything already on 8080; the port number is only known
     * after start.
     */
    private static final WireMockServer SERVER = new WireMockServer(options().dynamicPort());
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private final ObjectMapper objectMapper = new ObjectMapper();
    private final LsdControllerStub stub =
            new LsdControllerStub(objectMapper, new Jsr310DateTimeFormatAnnotationFormatterFactory());
    private final InterceptedInteraction interaction = new InterceptedInteraction("trace-1", "hello");

    @BeforeAll
    static void start() {
        SERVER.start();
        // port() is read only after start, when the dynamic port has been assigned.
        WireMock.configureFor("localhost", SERVER.port());
    }

    @AfterAll
    static void stop() {
        SERVER.stop();
    }

    @BeforeEach
    void reset() {
        // Clears mappings and the request journal; without this, the two posts of one test would
        // add to another test's count, so verifyStore(2, …) would see four.
        WireMock.reset();
    }

    /**
     * Sends a GET when postBody is null, otherwise a POST with that body. The response is returned
     * whatever its status, so tests can assert on 404 or 500.
     */
    private HttpResponse<String> send(String path, String postBody) throws Exception {
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(SERVER.baseUrl() + path));
        if (postBody != null) {
            request.POST(HttpRequest.BodyPublishers.ofString(postBody));
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void storeAnswersAnyPostWithTheResponseAsJson() throws Exception {
        stub.store(interaction);

        // The body {} differs from the interaction, showing that store with one argument answers
        // any POST to /lsd.
        final HttpResponse<String> response = send("/lsd", "{}");

        assertEquals(200, response.statusCode());
        assertEquals("application/json; charset=utf-8", response.headers().firstValue("Content-Type").orElse(null));
        assertEquals(objectMapper.writeValueAsString(interaction), response.body());
    }

    @Test
    void verifyStoreCountsPostsWithTheInteractionAsBody() throws Exception {
        stub.store(interaction);
        send("/lsd", objectMapper.writeValueAsString(interaction));
        send("/lsd", objectMapper.writeValueAsString(interaction));

        // Two matching posts: the explicit count 2 passes, while the one-argument form, which
        // expects exactly one, throws.
        stub.verifyStore(2, interaction);
        assertThrows(VerificationException.class, () -> stub.verifyStore(interaction));
        // A different traceId was never posted, so this check passes; for the interaction that was
        // posted it throws.
        stub.verifyStoreNoInteraction(new InterceptedInteraction("trace-2", "hello"));
        assertThrows(VerificationException.class, () -> stub.verifyStoreNoInteraction(interaction));
    }

    @Test
    void findAnswersWithTheResponseAsJsonString() throws Exception {
        stub.find("abc", "trace-1");

        final HttpResponse<String> response = send("/lsd/trace-1", null);

        assertEquals(200, response.statusCode());
        // find serialises its response as a JSON string, hence the quotes around abc.
        assertEquals("\"abc\"", response.body());
    }

    @Test
    void verifyFindChecksTheTraceIdThatWasCalled() throws Exception {
        // A '%' in the traceId must reach the URL as it is.
        stub.find("abc", "trace%201");
        send("/lsd/trace%201", null);

        stub.verifyFind("trace%201");
        stub.verifyFindNoInteraction("trace-2");
        assertThrows(VerificationException.class, () -> stub.verifyFindNoInteraction("trace%201"));
        // The URL-only form fails too once that path has been called.
        assertThrows(VerificationException.class, () -> stub.verifyFindNoInteractionWithUrl("trace%201"));
    }

    @Test
    void serialisePrintsByIsoNameAndByPattern() {
        final LocalDateTime dateTime = LocalDateTime.of(2026, 12, 17, 9, 30, 5);

        // DATE_TIME with an empty pattern prints the ISO local date-time with seconds; NONE with a
        // pattern uses the pattern instead, so the seconds are dropped.
        assertEquals("2026-12-17T09:30:05",
                stub.serialise(dateTime, LocalDateTime.class.getName(), "DATE_TIME", "", "SS"));
        assertEquals("17/12/2026 09:30",
                stub.serialise(dateTime, LocalDateTime.class.getName(), "NONE", "dd/MM/yyyy HH:mm", "SS"));
    }

    @Test
    void storeWithRequestMatchesTheRequestAsJsonOnly() throws Exception {
        stub.store(interaction, new InterceptedInteraction("trace-1", "stored"));

        // Matching compares JSON values, so reordered keys and extra whitespace still match; a
        // different body value matches no stub and gets WireMock's 404.
        final HttpResponse<String> matching = send("/lsd", "{ \"body\" : \"hello\",\n \"traceId\" : \"trace-1\" }");
        final HttpResponse<String> other = send("/lsd", "{\"traceId\":\"trace-1\",\"body\":\"other\"}");

        assertEquals(200, matching.statusCode());
        assertEquals("{\"traceId\":\"trace-1\",\"body\":\"stored\"}", matching.body());
        assertEquals(404, other.statusCode());
    }

    @Test
    void errorStubsServeTheStatusAndBodyUnchanged() throws Exception {
        // The error forms return the status and body exactly as given, with no JSON encoding,
        // unlike the quoted string from find.
        stub.store(500, "store failed");
        stub.find(404, "not found", "trace-1");

        final HttpResponse<String> store = send("/lsd", "{}");
        final HttpResponse<String> find = send("/lsd/trace-1", null);

        assertEquals(500, store.statusCode());
        assertEquals("store failed", store.body());
        assertEquals(404, find.statusCode());
        assertEquals("not found", find.body());
    }

    @Test
    void verifyStoreNoInteractionWithUrlFailsOnAnyPost() throws Exception {
        // Passes while nothing has been posted, then throws once any POST reaches /lsd, even one
        // whose body is not JSON.
        stub.verifyStoreNoInteractionWithUrl();
        send("/lsd", "anything");

        assertThrows(VerificationException.class, stub::verifyStoreNoInteractionWithUrl);
    }

    @Test
    void serialiseFailsWithoutFactoryOrWithUnknownIsoName() {
        final LocalDateTime dateTime = LocalDateTime.now();
        // The one-argument constructor sets no formatter factory, so serialise throws
        // IllegalStateException with the message below; an ISO name it does not recognise gives
        // IllegalArgumentException.
        final IllegalStateException noFactory = assertThrows(IllegalStateException.class, () ->
                new LsdControllerStub(objectMapper).serialise(dateTime, LocalDateTime.class.getName(), "NONE", "", "SS"));

        assertEquals("annotationFormatterFactory not set", noFactory.getMessage());
        assertThrows(IllegalArgumentException.class,
                () -> stub.serialise(dateTime, LocalDateTime.class.getName(), "NOT_AN_ISO", "", "SS"));
    }
}
