/* Stand-in for the Google Places SDK (see stubs/README.md): not served in a version that resolves here, so this plain replacement only lets the app's code run; it looks nothing up. */
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public final class Place {
    public enum Field { ADDRESS, ID, NAME, LAT_LNG, ADDRESS_COMPONENTS }

    private String id;
    private String name;
    private LatLng latLng;
    private AddressComponents addressComponents;

    public static Builder builder() {
        return new Builder();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public AddressComponents getAddressComponents() {
        return addressComponents;
    }

    public static final class Builder {
        private final Place place = new Place();

        public Builder setId(String id) {
            place.id = id;
            return this;
        }

        public Builder setName(String name) {
            place.name = name;
            return this;
        }

        public Builder setLatLng(LatLng latLng) {
            place.latLng = latLng;
            return this;
        }

        public Builder setAddressComponents(AddressComponents addressComponents) {
            place.addressComponents = addressComponents;
            return this;
        }

        public Place build() {
            return place;
        }
    }
}
