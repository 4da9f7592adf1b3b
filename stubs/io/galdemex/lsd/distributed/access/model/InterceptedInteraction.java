package io.galdemex.lsd.distributed.access.model;

/**
 * Stand-in for the InterceptedInteraction of another library of the same maker, which no registry
 * serves. LsdControllerStub only hands it to Jackson, so it is an immutable value that serialises to
 * a JSON object holding the traceId that find looks up and the body.
 */
public class InterceptedInteraction {

    private final String traceId;
    private final String body;

    public InterceptedInteraction(String traceId, String body) {
        this.traceId = traceId;
        this.body = body;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getBody() {
        return body;
    }
}
