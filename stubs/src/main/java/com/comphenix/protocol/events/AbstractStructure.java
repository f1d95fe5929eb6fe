package com.comphenix.protocol.events;

import com.comphenix.protocol.reflect.EquivalentConverter;
import com.comphenix.protocol.reflect.StructureModifier;
import com.comphenix.protocol.wrappers.EnumWrappers;
import com.comphenix.protocol.wrappers.PlayerInfoData;
import com.comphenix.protocol.wrappers.WrappedChatComponent;
import com.comphenix.protocol.wrappers.WrappedDataValue;
import com.comphenix.protocol.wrappers.WrappedWatchableObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.syncher.SynchedEntityData;
import org.bukkit.entity.EntityType;

/**
 * Stand-in for ProtocolLib's AbstractStructure: typed modifiers over the fields of a packet
 * handle (its class's and superclasses' instance fields, in declaration order), converting to
 * and from ProtocolLib's wrappers.
 */
public abstract class AbstractStructure {

    protected Object handle;

    protected AbstractStructure(Object handle) {
        this.handle = handle;
    }

    public Object getHandle() {
        return handle;
    }

    @SuppressWarnings("unchecked")
    public <T> StructureModifier<T> getSpecificModifier(Class<T> type) {
        return (StructureModifier<T>) modifier(f -> type.isAssignableFrom(f.getType()), null);
    }

    public StructureModifier<Byte> getBytes() {
        return modifier(f -> f.getType() == byte.class || f.getType() == Byte.class, null);
    }

    public StructureModifier<Boolean> getBooleans() {
        return modifier(f -> f.getType() == boolean.class || f.getType() == Boolean.class, null);
    }

    public StructureModifier<Integer> getIntegers() {
        return modifier(f -> f.getType() == int.class || f.getType() == Integer.class, null);
    }

    public StructureModifier<Double> getDoubles() {
        return modifier(f -> f.getType() == double.class || f.getType() == Double.class, null);
    }

    public StructureModifier<String> getStrings() {
        return modifier(f -> f.getType() == String.class, null);
    }

    public StructureModifier<UUID> getUUIDs() {
        return modifier(f -> f.getType() == UUID.class, null);
    }

    public StructureModifier<int[]> getIntegerArrays() {
        return modifier(f -> f.getType() == int[].class, null);
    }

    public StructureModifier<EntityType> getEntityTypeModifier() {
        return modifier(f -> f.getType() == EntityType.class, null);
    }

    public StructureModifier<List<Integer>> getIntLists() {
        return modifier(f -> isOf(f, List.class, Integer.class), listConverter(o -> (Integer) o, i -> i));
    }

    public StructureModifier<List<UUID>> getUUIDLists() {
        return modifier(f -> isOf(f, List.class, UUID.class), listConverter(o -> (UUID) o, u -> u));
    }

    public StructureModifier<List<PlayerInfoData>> getPlayerInfoDataLists() {
        EquivalentConverter<PlayerInfoData> data = PlayerInfoData.getConverter();
        return modifier(f -> isOf(f, List.class, ClientboundPlayerInfoUpdatePacket.Entry.class),
                listConverter(data::getSpecific, data::getGeneric));
    }

    public StructureModifier<Set<EnumWrappers.PlayerInfoAction>> getPlayerInfoActions() {
        EquivalentConverter<EnumWrappers.PlayerInfoAction> action = EnumWrappers.getPlayerInfoActionConverter();
        return modifier(f -> isOf(f, Set.class, ClientboundPlayerInfoUpdatePacket.Action.class),
                converter(generic -> {
                    Set<EnumWrappers.PlayerInfoAction> set = EnumSet.noneOf(EnumWrappers.PlayerInfoAction.class);
                    for (Object a : (Set<?>) generic) {
                        set.add(action.getSpecific(a));
                    }
                    return set;
                }, specific -> {
                    EnumSet<ClientboundPlayerInfoUpdatePacket.Action> set =
                            EnumSet.noneOf(ClientboundPlayerInfoUpdatePacket.Action.class);
                    for (EnumWrappers.PlayerInfoAction a : specific) {
                        set.add((ClientboundPlayerInfoUpdatePacket.Action) action.getGeneric(a));
                    }
                    return set;
                }));
    }

    public StructureModifier<WrappedChatComponent> getChatComponents() {
        return modifier(f -> f.getType() == Component.class,
                converter(WrappedChatComponent::fromHandle, WrappedChatComponent::getHandle));
    }

    public StructureModifier<List<WrappedDataValue>> getDataValueCollectionModifier() {
        return modifier(f -> isOf(f, List.class, SynchedEntityData.DataValue.class),
                listConverter(WrappedDataValue::fromHandle, WrappedDataValue::getHandle));
    }

    /** As on 1.21.1, metadata packets hold data values only: this modifier finds no field. */
    public StructureModifier<List<WrappedWatchableObject>> getWatchableCollectionModifier() {
        return modifier(f -> false, null);
    }

    private <T> StructureModifier<T> modifier(Predicate<Field> matches, EquivalentConverter<T> converter) {
        List<Field> matching = new ArrayList<>();
        List<Class<?>> hierarchy = new ArrayList<>();
        for (Class<?> c = handle.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            hierarchy.add(0, c);
        }
        for (Class<?> c : hierarchy) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && matches.test(f)) {
                    f.setAccessible(true);
                    matching.add(f);
                }
            }
        }
        return new StructureModifier<>(handle, matching, converter);
    }

    /** Whether the field is a container (List, Set) of exactly the given element type. */
    private static boolean isOf(Field f, Class<?> container, Class<?> element) {
        if (!container.isAssignableFrom(f.getType())) {
            return false;
        }
        Type type = f.getGenericType();
        if (!(type instanceof ParameterizedType)) {
            return false;
        }
        Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
        if (arg instanceof ParameterizedType) {
            arg = ((ParameterizedType) arg).getRawType();
        }
        return arg == element;
    }

    /** A list converter that makes a new list each way, so a read list is a copy. */
    private static <T> EquivalentConverter<List<T>> listConverter(Function<Object, T> toSpecific,
                                                                   Function<T, Object> toGeneric) {
        return converter(generic -> {
            List<T> list = new ArrayList<>();
            for (Object o : (List<?>) generic) {
                list.add(o == null ? null : toSpecific.apply(o));
            }
            return list;
        }, specific -> {
            List<Object> list = new ArrayList<>();
            for (T t : specific) {
                list.add(t == null ? null : toGeneric.apply(t));
            }
            return list;
        });
    }

    private static <T> EquivalentConverter<T> converter(Function<Object, T> toSpecific, Function<T, Object> toGeneric) {
        return new EquivalentConverter<>() {
            @Override
            public Object getGeneric(T specific) {
                return toGeneric.apply(specific);
            }

            @Override
            public T getSpecific(Object generic) {
                return toSpecific.apply(generic);
            }

            @Override
            @SuppressWarnings("unchecked")
            public Class<T> getSpecificType() {
                // This stub returns Object.class for every converter, whereas ProtocolLib's
                // converters report the wrapper class they produce.
                return (Class<T>) Object.class;
            }
        };
    }
}
