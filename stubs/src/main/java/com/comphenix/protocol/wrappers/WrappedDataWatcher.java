package com.comphenix.protocol.wrappers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Stand-in for ProtocolLib's WrappedDataWatcher: entity metadata by index. */
public class WrappedDataWatcher {

    private final Map<Integer, Object> values = new TreeMap<>();

    public WrappedDataWatcher() {
    }

    public void setObject(WrappedDataWatcherObject object, Object value) {
        values.put(object.getIndex(), value);
    }

    public List<WrappedWatchableObject> getWatchableObjects() {
        List<WrappedWatchableObject> list = new ArrayList<>();
        values.forEach((index, value) -> list.add(new WrappedWatchableObject(index, value)));
        return list;
    }

    /** Stand-in for WrappedDataWatcher.Registry: the serializer of a value class. */
    public static class Registry {

        public static Serializer get(Class<?> clazz) {
            return new Serializer(clazz, null, false);
        }
    }

    /** Stand-in for WrappedDataWatcher.Serializer: the value class it serializes. */
    public static class Serializer {

        private final Class<?> type;

        public Serializer(Class<?> type, Object handle, boolean optional) {
            this.type = type;
        }
    }

    /** Stand-in for WrappedDataWatcher.WrappedDataWatcherObject: an index and its serializer. */
    public static class WrappedDataWatcherObject {

        private final int index;
        private final Serializer serializer;

        public WrappedDataWatcherObject(int index, Serializer serializer) {
            this.index = index;
            this.serializer = serializer;
        }

        public int getIndex() {
            return index;
        }
    }
}
