/*
 * Each instance holds a Property record as its handle, and the getters read its value and
 * signature components; unlike ProtocolLib's class, it has no getName.
 */
package com.comphenix.protocol.wrappers;

import com.mojang.authlib.properties.Property;

/** Stand-in for ProtocolLib's WrappedSignedProperty: wraps an authlib Property. */
public class WrappedSignedProperty extends AbstractWrapper {

    public WrappedSignedProperty(String name, String value, String signature) {
        super(new Property(name, value, signature));
    }

    private WrappedSignedProperty(Property handle) {
        super(handle);
    }

    public static WrappedSignedProperty fromHandle(Object handle) {
        return new WrappedSignedProperty((Property) handle);
    }

    public String getValue() {
        return ((Property) handle).value();
    }

    public String getSignature() {
        return ((Property) handle).signature();
    }
}
