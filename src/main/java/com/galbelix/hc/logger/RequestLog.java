/*
 * Plain data holder for one HTTP exchange: both hosts, the request and response text, the status
 * and the method. The method stays GET when the no-argument constructor is used.
 */
package com.galbelix.hc.logger;

public class RequestLog {
    public String requestHost;
    public String responseHost;
    public String request;
    public String response;
    public String status;
    public String method = "GET";

    public RequestLog() {

    }

    public RequestLog(String requestHost, String responseHost, String request, String response, String status, String method) {
        this.requestHost = requestHost;
        this.responseHost = responseHost;
        this.request = request;
        this.response = response;
        this.status = status;
        this.method = method;
    }

}
