package com.comphenix.protocol.reflect;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Stand-in for ProtocolLib's StructureModifier: reads and writes the fields of one packet handle
 * that have a given type, by index, converting with an optional EquivalentConverter. What read
 * returns is a converted value: changing it does not change the packet until it is written back.
 */
public class StructureModifier<T> {

    private final Object target;
    private final List<Field> fields;
    private final EquivalentConverter<T> converter;

    /** Stand-in constructor: the matching fields of target, in order; converter may be null. */
    public StructureModifier(Object target, List<Field> fields, EquivalentConverter<T> converter) {
        this.target = target;
        this.fields = fields;
        this.converter = converter;
    }

    @SuppressWarnings("unchecked")
    public T read(int fieldIndex) throws FieldAccessException {
        Object value;
        try {
            value = field(fieldIndex).get(target);
        } catch (IllegalAccessException e) {
            throw new FieldAccessException("Cannot read field " + fieldIndex, e);
        }
        if (converter == null || value == null) {
            return (T) value;
        }
        return converter.getSpecific(value);
    }

    public T readSafely(int fieldIndex) throws FieldAccessException {
        return fieldIndex >= 0 && fieldIndex < fields.size() ? read(fieldIndex) : null;
    }

    public StructureModifier<T> write(int fieldIndex, T value) throws FieldAccessException {
        Field field = field(fieldIndex);
        Object generic = converter == null || value == null ? value : converter.getGeneric(value);
        try {
            field.set(target, generic);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new FieldAccessException("Cannot write field " + fieldIndex + " (" + field.getName() + ")", e);
        }
        return this;
    }

    public StructureModifier<T> writeSafely(int fieldIndex, T value) throws FieldAccessException {
        if (fieldIndex >= 0 && fieldIndex < fields.size()) {
            write(fieldIndex, value);
        }
        return this;
    }

    public int size() {
        return fields.size();
    }

    private Field field(int fieldIndex) {
        if (fieldIndex < 0 || fieldIndex >= fields.size()) {
            throw new FieldAccessException("Field index " + fieldIndex + " is out of bounds for length "
                    + fields.size() + " in " + target.getClass().getName());
        }
        return fields.get(fieldIndex);
    }
}
