/*
 * Converts classes to their binary names and resolves such names back to classes.
 */
package com.github.mibelix.gson;

public class DefaultTypeNameConverter implements TypeNameConverter {

    @Override
    public String toJsonTypeName(Class<?> type) {
        return type.getName();
    }

    @Override
    public Class<?> fromJsonTypeName(String typeName) throws ClassNotFoundException {
        // Loads without initializing, via this class's loader.
        return Class.forName(typeName, false, DefaultTypeNameConverter.class.getClassLoader());
    }
}
