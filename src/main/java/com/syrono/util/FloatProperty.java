package com.syrono.util;

/**
 * A {@link Property} whose value type is float.
 *
 * @param <T> The class on which the Property is declared.
 */
public abstract class FloatProperty<T> extends Property<T, Float> {

    public FloatProperty(String name) {
        super(Float.class, name);
    }


    /**
     * A type-specific variant of {@link #setValue(Object, Float)} for
     * values of type <code>float</code>.
     */
    public abstract void setFloatValue(T object, float value);

    /**
     * Sets the value on the target object represented by this property.
     */
    @Override
    public final void setValue(T object, Float value) {
        // Unboxing a null value throws NullPointerException. The method is final, so subclasses
        // implement only setFloatValue.
        setFloatValue(object, value.floatValue());
    }

}
