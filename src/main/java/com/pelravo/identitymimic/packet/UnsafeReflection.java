package com.pelravo.identitymimic.packet;

import sun.misc.Unsafe;

import java.lang.reflect.Field;

/**
 * Writes final instance fields through {@link Unsafe}, for packet objects whose fields cannot be
 * set through ProtocolLib.
 */
public class UnsafeReflection {

    private UnsafeReflection() {
    }

    /**
     * Sets the named field (declared on the target's class or a superclass), even if final.
     *
     * @throws NoSuchFieldException if no class in the hierarchy declares the field
     */
    public static void setFinalField(Object target, String fieldName, Object value) throws Exception {
        Field field = null;
        for (Class<?> type = target.getClass(); type != null && field == null; type = type.getSuperclass()) {
            try {
                field = type.getDeclaredField(fieldName);
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        if (field == null) {
            throw new NoSuchFieldException(fieldName);
        }

        Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Unsafe unsafe = (Unsafe) theUnsafe.get(null);
        unsafe.putObject(target, unsafe.objectFieldOffset(field), value);
    }
}
