// Stand-in for firebase-functions' HttpsCallableResult (Java, so Kotlin callers can use both data and getData()).
package com.google.firebase.functions;

public class HttpsCallableResult {
    private final Object data;

    HttpsCallableResult(Object data) { this.data = data; }

    public Object getData() { return data; }
}
