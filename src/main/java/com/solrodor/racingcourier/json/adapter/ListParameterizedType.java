/*
 * Describes List of a given element type as a reflective Type, so a JSON array can be read into a
 * list whose element class is known only at run time.
 */
package com.solrodor.racingcourier.json.adapter;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;

/**
 * The type List&lt;elementType&gt;, built at run time for Gson.
 */
public class ListParameterizedType implements ParameterizedType {

    private final Type mElementType;

    public ListParameterizedType(Type elementType) {
        mElementType = elementType;
    }

    @Override
    public Type[] getActualTypeArguments() {
        // A new array on each call, so callers can't change the element type through it.
        return new Type[]{mElementType};
    }

    @Override
    public Type getRawType() {
        return List.class;
    }

    @Override
    public Type getOwnerType() {
        return null;
    }

    /**
     * Equal to any List&lt;elementType&gt;, Gson's own included, so cached adapters are shared.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ParameterizedType)) {
            return false;
        }
        ParameterizedType other = (ParameterizedType) o;
        return List.class.equals(other.getRawType()) && other.getOwnerType() == null
                && Arrays.equals(getActualTypeArguments(), other.getActualTypeArguments());
    }

    @Override
    public int hashCode() {
        // Built from the same parts equals compares, so types that are equal also hash alike.
        return Arrays.hashCode(getActualTypeArguments()) ^ List.class.hashCode();
    }
}
