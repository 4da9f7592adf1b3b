/*
 * Runs the store and find stubs end to end against a WireMock server on its default port. It
 * registers both stubs and sends one real POST to /lsd and one GET to /lsd/trace-1 with the JDK
 * HttpClient. It prints each status and body, checks that each request was received, and prints
 * one date formatted through serialise.
 */
package com.galdemex.generatorui.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.tomakehurst.wiremock.WireMockServer;

import io.galdemex.lsd.distributed.access.model.InterceptedInteraction;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDateTime;

import org.springframework.format.datetime.standard.Jsr310DateTimeFormatAnnotationFormatterFactory;

/**
 * Stubs and verifies the store and find endpoints on WireMock's default server, localhost:8080.
 */
public class LsdControllerStubExample {

    public static void main(String[] args) throws Exception {
        // The no-argument constructor listens on port 8080, so no port has to be passed to the
        // stub or read back here.
        final WireMockServer server = new WireMockServer();
        server.start();
        try {
            final ObjectMapper objectMapper = new ObjectMapper();
            final LsdControllerStub stub =
                    new LsdControllerStub(objectMapper, new Jsr310DateTimeFormatAnnotationFormatterFactory());
            final InterceptedInteraction interaction = new InterceptedInteraction("trace-1", "hello");

            // Both stubs must be registered before the requests below; a request that matches no
            // stub gets a 404 from WireMock instead of the stubbed body.
            stub.store(interaction);
            stub.find("found", "trace-1");

            final HttpClient client = HttpClient.newHttpClient();
            final HttpResponse<String> stored = client.send(HttpRequest.newBuilder(URI.create(server.baseUrl() + "/lsd"))
                    .POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(interaction))).build(),
                    HttpResponse.BodyHandlers.ofString());
            System.out.println("store: " + stored.statusCode() + " " + stored.body());
            final HttpResponse<String> found = client.send(HttpRequest.newBuilder(URI.create(server.baseUrl() + "/lsd/trace-1")).build(),
                    HttpResponse.BodyHandlers.ofString());
            System.out.println("find: " + found.statusCode() + " " + found.body());

            // The test shows that the one-argument verify methods expect exactly one matching
            // call, so the POST and the GET above must each be sent once.
            stub.verifyStore(interaction);
            stub.verifyFind("trace-1");
            System.out.println("date: " + stub.serialise(LocalDateTime.of(2026, 12, 17, 9, 30),
                    LocalDateTime.class.getName(), "DATE_TIME", "", "SS"));
        } finally {
            // Stopping the server in finally frees the port even when a send or a verify throws.
            server.stop();
        }
    }
}
