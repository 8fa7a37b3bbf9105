/*
 * Two-way mapping between classes and the names stored in JSON.
 */
package com.github.mibelix.gson;

public interface TypeNameConverter {

    String toJsonTypeName(Class<?> type);

    Class<?> fromJsonTypeName(String typeName) throws ClassNotFoundException;
}
