/*
 * The constructor rejects a null name or value with NullPointerException, while the signature may
 * be null. Equality and hashing cover all three fields, so properties that differ only in
 * signature are unequal.
 */
package com.destroystokyo.paper.profile;

import java.util.Objects;

/** Stand-in for Paper's com.destroystokyo.paper.profile.ProfileProperty: a signed profile property (textures). */
public final class ProfileProperty {

    private final String name;
    private final String value;
    private final String signature;

    public ProfileProperty(String name, String value, String signature) {
        this.name = Objects.requireNonNull(name, "ProfileProperty name can not be null");
        this.value = Objects.requireNonNull(value, "ProfileProperty value can not be null");
        this.signature = signature;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProfileProperty p && p.name.equals(name) && p.value.equals(value)
                && Objects.equals(p.signature, signature);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value, signature);
    }

    @Override
    public String toString() {
        return "ProfileProperty{name=" + name + ", value=" + value + ", signature=" + signature + "}";
    }
}
