package com.syrono.util;

/**
 * Abstraction for getting and setting a value on target objects.
 *
 * @param <T> The class on which the property is declared.
 * @param <V> The type of the property.
 */
public abstract class Property<T, V> {

    /**
     * A name for the property for debugging purposes.
     */
    private final String name;

    /**
     * The type of the property.
     */
    private final Class<V> valueType;

    /**
     * A constructor that takes the value type and a name for the property.
     */
    public Property(Class<V> valueType, String name) {
        this.name = name;
        this.valueType = valueType;
    }

    /**
     * Sets the value on the target object represented by this property. If the property
     * is read-only, then this method does not need to be implemented (which is why the
     * implementation here throws {@link UnsupportedOperationException}). The type of the
     * value is the same as the type of the value fetched by {@link #getValue(Object)}.
     */
    public void setValue(T object, V value) {
        // Read-only properties override only getValue. Calling this default setter throws, naming
        // the property.
        throw new UnsupportedOperationException("Property " + getName() + " is read-only");
    }

    /**
     * Returns the value of this property on the given object.
     */
    public abstract V getValue(T object);

    /**
     * Returns the name of this property.
     */
    public String getName() {
        // This is the name used in the read-only exception message.
        return name;
    }

}
