/* Stand-in for the Google Places SDK (see stubs/README.md): not served in a version that resolves here, so this plain replacement only lets the app's code run; it looks nothing up. */
package com.google.android.libraries.places.api.model;

import java.util.List;

public final class AddressComponent {
    private final String name;
    private final List<String> types;

    public AddressComponent(String name, List<String> types) {
        this.name = name;
        this.types = types;
    }

    public String getName() {
        return name;
    }

    public List<String> getTypes() {
        return types;
    }
}
