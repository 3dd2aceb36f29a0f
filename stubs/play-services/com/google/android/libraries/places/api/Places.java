/* Stand-in for the Google Places SDK (see stubs/README.md): not served in a version that resolves here, so this plain replacement only lets the app's code run; it looks nothing up. */
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

public final class Places {
    private static boolean initialized;

    public static boolean isInitialized() {
        return initialized;
    }

    public static void initialize(Context context, String apiKey) {
        initialized = true;
    }

    public static PlacesClient createClient(Context context) {
        return new PlacesClient();
    }
}
