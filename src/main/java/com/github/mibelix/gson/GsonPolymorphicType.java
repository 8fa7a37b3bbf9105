package com.github.mibelix.gson;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a base type whose subtypes are written with a type field and read back by that field's
 * value.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface GsonPolymorphicType {

    /**
     * @return Name of the field to store type information for polymorphic deserialization.
     */
    String typeFieldName() default "_type";

    /**
     * @return Type name converter.
     */
    Class<? extends TypeNameConverter> typeNameConverter() default DefaultTypeNameConverter.class;
}
