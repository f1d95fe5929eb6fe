package com.comphenix.protocol.wrappers;

/**
 * Stand-in for ProtocolLib's WrappedWatchableObject: one data-watcher entry (index, value). On
 * 1.21.1 no packet carries these; only WrappedDataWatcher hands them out.
 */
public final class WrappedWatchableObject {

    private final int index;
    private Object value;

    public WrappedWatchableObject(int index, Object value) {
        this.index = index;
        this.value = value;
    }

    public int getIndex() {
        return index;
    }

    public Object getRawValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
