package com.comphenix.protocol.wrappers;

/** Stand-in for ProtocolLib's AbstractWrapper: a wrapper around a Minecraft (handle) object. */
public abstract class AbstractWrapper {

    protected Object handle;

    protected AbstractWrapper(Object handle) {
        this.handle = handle;
    }

    public Object getHandle() {
        return handle;
    }
}
