/* Stand-in for the Google Places SDK (see stubs/README.md): not served in a version that resolves here, so this plain replacement only lets the app's code run; it looks nothing up. */
package com.google.android.libraries.places.api.net;

public class PlacesClient {
}
