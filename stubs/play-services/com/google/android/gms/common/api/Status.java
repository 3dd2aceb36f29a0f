/* Stand-in for Google Play services (see stubs/README.md): no host here has Play services, so this plain replacement only lets the app's code run. */
package com.google.android.gms.common.api;

public class Status {
    private final String message;

    public Status(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "Status{" + message + "}";
    }
}
