/* Stand-in for Google Play services (see stubs/README.md): no host here has Play services, so this plain replacement only lets the app's code run. */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
