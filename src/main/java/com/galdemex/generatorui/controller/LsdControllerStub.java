/*
 * Registers WireMock stubs and request checks for two endpoints: POST /lsd, which stores an
 * InterceptedInteraction, and GET /lsd/{traceId}, which finds one by trace id. Objects are turned
 * into JSON by buildBody with the injected ObjectMapper. Each stubbing method passes a status, a
 * body and a path matcher to stub, which adds a JSON content-type header. The verify methods
 * rebuild the same path matcher, sometimes with an equalToJson body matcher, and check how many
 * recorded requests match it. Stubs must be registered before the code under test calls the
 * endpoint, and checks run afterwards.
 */
package com.galdemex.generatorui.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.tomakehurst.wiremock.client.MappingBuilder;
import com.github.tomakehurst.wiremock.client.WireMock;
import com.github.tomakehurst.wiremock.matching.RequestPatternBuilder;

import io.galdemex.lsd.distributed.access.model.InterceptedInteraction;

import java.lang.annotation.Annotation;
import java.util.Locale;

import org.springframework.format.AnnotationFormatterFactory;
import org.springframework.format.Printer;
import org.springframework.format.annotation.DateTimeFormat;

import static com.github.tomakehurst.wiremock.client.WireMock.aResponse;
import static com.github.tomakehurst.wiremock.client.WireMock.equalToJson;
import static com.github.tomakehurst.wiremock.client.WireMock.get;
import static com.github.tomakehurst.wiremock.client.WireMock.getRequestedFor;
import static com.github.tomakehurst.wiremock.client.WireMock.post;
import static com.github.tomakehurst.wiremock.client.WireMock.postRequestedFor;
import static com.github.tomakehurst.wiremock.client.WireMock.stubFor;
import static com.github.tomakehurst.wiremock.client.WireMock.urlPathEqualTo;
import static java.lang.String.format;

public class LsdControllerStub {

    public static final String STORE_URL = "/lsd";
    /**
     * Format template for the find path, where the trace id fills the placeholder, so "abc" gives
     * "/lsd/abc"; the id is inserted as given, with no URL encoding.
     */
    public static final String FIND_URL = "/lsd/%s";

    private static final String CONTENT_TYPE_HEADER_NAME = "Content-Type";
    private static final String CONTENT_TYPE_HEADER_VALUE = "application/json; charset=utf-8";

    /**
     * OK is the status used by the success stubs, while ONCE and NEVER are the expected match
     * counts passed to WireMock.verify.
     */
    private static final int OK = 200;
    private static final int ONCE = 1;
    private static final int NEVER = 0;

    private ObjectMapper objectMapper;
    /**
     * Set only by the two-argument constructor; with the one-argument constructor it stays null
     * and serialise throws IllegalStateException.
     */
    private AnnotationFormatterFactory<DateTimeFormat> annotationFormatterFactory;

    public LsdControllerStub(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public LsdControllerStub(ObjectMapper objectMapper, AnnotationFormatterFactory<DateTimeFormat> annotationFormatterFactory) {
        this.objectMapper = objectMapper;
        this.annotationFormatterFactory = annotationFormatterFactory;
    }

    // Store
    public void store(InterceptedInteraction response) {
        // STORE_URL has no format specifiers, so format returns it unchanged as "/lsd".
        final String url = format(STORE_URL);
        final MappingBuilder mappingBuilder = post(urlPathEqualTo(url));

        stub(OK, buildBody(response), mappingBuilder);
    }

    // Store with request - the request body is matched as JSON
    public void store(InterceptedInteraction interceptedInteraction, InterceptedInteraction response) {
        final String url = format(STORE_URL);
        // equalToJson compares JSON structure, so the stub still matches when field order or
        // whitespace differ from the serialised interaction.
        final MappingBuilder mappingBuilder = post(urlPathEqualTo(url))
                .withRequestBody(equalToJson(buildBody(interceptedInteraction)));

        stub(OK, buildBody(response), mappingBuilder);
    }

    // Store with http status and error response
    public void store(int httpStatus, String errorResponse) {
        final String url = format(STORE_URL);
        final MappingBuilder mappingBuilder = post(urlPathEqualTo(url));

        stub(httpStatus, errorResponse, mappingBuilder);
    }

    // Verify store called once
    public void verifyStore(final InterceptedInteraction interceptedInteraction) {
        verifyStore(ONCE, interceptedInteraction);
    }

    // Verify store called a number of times
    public void verifyStore(final int times, final InterceptedInteraction interceptedInteraction) {
        final String url = format(STORE_URL);
        final RequestPatternBuilder requestPatternBuilder = postRequestedFor(urlPathEqualTo(url));
        // Only POSTs whose JSON body equals the serialised interaction are counted; POSTs to /lsd
        // with other bodies do not affect the result.
        requestPatternBuilder.withRequestBody(equalToJson(buildBody(interceptedInteraction)));

        WireMock.verify(times, requestPatternBuilder);
    }

    // Verify store was never called with matching request
    public void verifyStoreNoInteraction(final InterceptedInteraction interceptedInteraction) {
        final String url = format(STORE_URL);

        final RequestPatternBuilder requestPatternBuilder = postRequestedFor(urlPathEqualTo(url));
        requestPatternBuilder.withRequestBody(equalToJson(buildBody(interceptedInteraction)));
        WireMock.verify(NEVER, requestPatternBuilder);
    }

    // Verify store was never called with url
    public void verifyStoreNoInteractionWithUrl() {
        final String url = format(STORE_URL);

        // No body matcher is added here, so any POST to /lsd at all makes this check fail.
        WireMock.verify(NEVER, postRequestedFor(urlPathEqualTo(url)));
    }


    // Find
    public void find(String response, String traceId) {
        final String url = format(FIND_URL, traceId);
        final MappingBuilder mappingBuilder = get(urlPathEqualTo(url));
        // The response string is passed through the ObjectMapper, so it is sent as a quoted JSON
        // string literal: abc becomes "abc" with quotes. The error variant below sends its body
        // raw.
        stub(OK, buildBody(response), mappingBuilder);
    }

    // Find interaction with http status and error response
    public void find(int httpStatus, String errorResponse, String traceId) {
        final String url = format(FIND_URL, traceId);
        final MappingBuilder mappingBuilder = get(urlPathEqualTo(url));

        // errorResponse is used exactly as given, without JSON serialisation.
        stub(httpStatus, errorResponse, mappingBuilder);
    }

    // Verify find called once
    public void verifyFind(final String traceId) {
        verifyFind(ONCE, traceId);
    }

    // Verify find called a number of times
    public void verifyFind(final int times, final String traceId) {
        final String url = format(FIND_URL, traceId);
        // Only the path is matched, so query parameters do not affect the count.
        final RequestPatternBuilder requestPatternBuilder = getRequestedFor(urlPathEqualTo(url));

        WireMock.verify(times, requestPatternBuilder);
    }

    // Verify find was never called
    public void verifyFindNoInteraction(final String traceId) {
        final String url = format(FIND_URL, traceId);

        final RequestPatternBuilder requestPatternBuilder = getRequestedFor(urlPathEqualTo(url));
        WireMock.verify(NEVER, requestPatternBuilder);
    }

    // Verify find was never called with url
    public void verifyFindNoInteractionWithUrl(final String traceId) {
        final String url = format(FIND_URL, traceId);

        WireMock.verify(NEVER, getRequestedFor(urlPathEqualTo(url)));
    }

    /**
     * Shared by every stub method: the JSON content-type header is added whatever the status,
     * error responses included.
     */
    void stub(final int status, final String response, final MappingBuilder mappingBuilder) {
        stubFor(mappingBuilder.willReturn(aResponse()
                .withStatus(status)
                .withBody(response)
                .withHeader(CONTENT_TYPE_HEADER_NAME, CONTENT_TYPE_HEADER_VALUE)));
    }

    /**
     * Checked Jackson exceptions are wrapped in RuntimeException so that stub and verify methods
     * need no throws clause; a null object is written as the JSON text null.
     */
    String buildBody(final Object object)   {
        try {
            return objectMapper.writeValueAsString(object);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds an in-memory DateTimeFormat from plain strings and formats object with the factory's
     * printer for the class named by clazz, which must be a fully qualified name. iso must be the
     * name of an ISO constant such as DATE, since ISO.valueOf throws IllegalArgumentException for
     * any other name.
     */
    String serialise(final Object object, final String clazz, final String iso, final String pattern, final String style, final String... fallbackPatterns) {
        if(annotationFormatterFactory == null) {
            throw new IllegalStateException("annotationFormatterFactory not set");
        }
        final DateTimeFormat dateTimeFormat = new DateTimeFormat() {
            @Override
            public String style() {
                return style;
            }

            @Override
            public ISO iso() {
                return ISO.valueOf(iso);
            }

            @Override
            public String pattern() {
                return pattern;
            }

            @Override
            public String[] fallbackPatterns() {
                return fallbackPatterns;
            }

            @Override
            public Class<? extends Annotation> annotationType() {
                return null;
            }
        };

        try {
            // Class.forName loads the field type the printer is chosen for; an unknown class name
            // ends up as a RuntimeException wrapping ClassNotFoundException.
            final Printer printer = annotationFormatterFactory.getPrinter(dateTimeFormat, Class.forName(clazz));
            // The JVM's default locale is used, so the printed text can vary between machines.
            return printer.print(object, Locale.getDefault());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
