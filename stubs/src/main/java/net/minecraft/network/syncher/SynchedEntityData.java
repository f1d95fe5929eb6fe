package net.minecraft.network.syncher;

/**
 * Stand-in for Minecraft's net.minecraft.network.syncher.SynchedEntityData: only its DataValue,
 * one entry of an ENTITY_METADATA packet (index and value; Minecraft's also names a serializer).
 */
public final class SynchedEntityData {

    private SynchedEntityData() {
    }

    /** Stand-in for SynchedEntityData.DataValue. */
    public record DataValue<T>(int id, T value) {
    }
}
