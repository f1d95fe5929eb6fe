package com.comphenix.protocol.wrappers;

import net.minecraft.network.syncher.SynchedEntityData;

/** Stand-in for ProtocolLib's WrappedDataValue: wraps one metadata DataValue (index, value). */
public class WrappedDataValue extends AbstractWrapper {

    public WrappedDataValue(int index, WrappedDataWatcher.Serializer serializer, Object value) {
        // The serializer argument is ignored here, while ProtocolLib passes its handle into the
        // DataValue.
        super(new SynchedEntityData.DataValue<>(index, value));
    }

    private WrappedDataValue(SynchedEntityData.DataValue<?> handle) {
        super(handle);
    }

    public static WrappedDataValue fromHandle(Object handle) {
        return new WrappedDataValue((SynchedEntityData.DataValue<?>) handle);
    }

    public int getIndex() {
        return ((SynchedEntityData.DataValue<?>) handle).id();
    }

    public Object getValue() {
        return ((SynchedEntityData.DataValue<?>) handle).value();
    }

    public void setValue(Object value) {
        handle = new SynchedEntityData.DataValue<>(getIndex(), value);
    }
}
