package com.comphenix.protocol.reflect;

/**
 * Stand-in for ProtocolLib's EquivalentConverter: converts between a wrapper type (specific) and
 * the Minecraft value it stands for (generic).
 */
public interface EquivalentConverter<T> {

    Object getGeneric(T specific);

    T getSpecific(Object generic);

    Class<T> getSpecificType();
}
