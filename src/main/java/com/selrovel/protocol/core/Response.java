/*
 * Represents a reply whose start line is an integer status code and which carries the MessageID of
 * the request it answers. The Builder starts from the request's headers, leaving some out, and
 * then takes extra headers and a payload.
 */
package com.selrovel.protocol.core;

import java.util.List;
import java.util.Map;

public class Response extends Message2<Integer, Void> {

  public Response(Integer startline) {
    super(startline);
  }

  public Response(Integer startline, MessageID messageID) {
    super(startline, messageID);
  }

  public static Response response(Request request, int status) {
    // The response takes the request's MessageID rather than a new one.
    return new Response(Integer.valueOf(status), request.getMessageID());
  }

  public static Builder response(Request request, Constants.Status status) {
    return new Builder(request, status);
  }

  public Constants.Status status() {
    return Constants.Status.valueOf(startline.intValue());
  }

  public static final class Builder {
    static final String NO_REPLY = "zip len via";

    Response response;

    private Builder(Request request, Constants.Status status) {
      this.response = new Response(status.code, request.getMessageID());

      Map<String, List<String>> headers = request.getHeaders();
      for (Map.Entry<String, List<String>> h : headers.entrySet()) {
        // Names starting with x- are not copied, and neither is any name that occurs as a
        // substring of NO_REPLY, such as via; contains checks the whole string, not separate
        // words.
        if (!h.getKey().startsWith("x-") && !NO_REPLY.contains(h.getKey())) {
          this.response.getHeaders().put(h.getKey(), h.getValue());
        }
      }
    }

    public Builder header(String name, String value) {
      response.header(name, value);
      return this;
    }

    public Builder payload(byte[] data) {
      response.payload(data);
      return this;
    }

    public Response build() {
      return response;
    }
  }

}
