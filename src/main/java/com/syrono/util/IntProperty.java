package com.syrono.util;

/**
 * A {@link Property} whose value type is int.
 */
public abstract class IntProperty<T> extends Property<T, Integer> {

    /**
     * The value type is fixed to Integer.class, so subclasses pass only a name.
     */
    public IntProperty(String name) {
        super(Integer.class, name);
    }

    /**
     * A type-specific variant of {@link #setValue(Object, Integer)} for
     * values of type <code>int</code>.
     */
    public abstract void setIntValue(T object, int value);

    /**
     * Sets the value of the target object for this Property by passing
     * the unboxed value on to {@link #setIntValue(Object, int)}.
     *
     * @param object The target object on which the property is set.
     * @param value  The value that the target property is set to.
     */
    @Override
    public final void setValue(T object, Integer value) {
        // A null value throws NullPointerException on unboxing. The method is final, so subclasses
        // supply only setIntValue.
        setIntValue(object, value.intValue());
    }

}
