/*
 * Supplies Gson adapters for types whose class or a superclass carries GsonPolymorphicType,
 * storing a type name in the JSON so reads can rebuild the concrete subclass. On write, the
 * runtime class is serialized by the next adapter in Gson's chain and its fields are copied after
 * an injected type field. On read, the subtree is parsed, the type field is removed and resolved
 * through the annotation's converter, checked against the declared type, and the rest is handed to
 * that subclass's delegate adapter.
 */
package com.github.mibelix.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.Streams;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Map;

public class GsonPolymorphicTypeAdapterFactory implements TypeAdapterFactory {

    /**
     * Convenience method for creating new GsonBuilder instance and registering GsonPolymorphicTypeAdapterFactory instance on it.
     *
     * @return GsonBuilder with registered GsonPolymorphicTypeAdapterFactory instance.
     */
    public static GsonBuilder newGsonBuilderWithPolymorphicTypeSupport() {
        // Each call builds a new builder holding a new factory instance.
        return new GsonBuilder().registerTypeAdapterFactory(new GsonPolymorphicTypeAdapterFactory());
    }


    /**
     * Convenience method for creating new Gson instance with registered GsonPolymorphicTypeAdapterFactory instance.
     *
     * @return Gson with registered GsonPolymorphicTypeAdapterFactory instance.
     */
    public static Gson newGsonWithPolymorphicTypeSupport() {
        return newGsonBuilderWithPolymorphicTypeSupport().create();
    }


    @SuppressWarnings({"unchecked", "ConstantConditions"})
    @Override
    public <R> TypeAdapter<R> create(final Gson gson, final TypeToken<R> type) {
        // Lookup walks superclasses, so subclasses of an annotated base are handled here too.
        final GsonPolymorphicType annotation = getGsonPolymorphicTypeAnnotation(type.getRawType());
        if (annotation == null) {
            // Returning null tells Gson this factory does not handle the type, so it tries other
            // factories.
            return null;
        }

        // instantiate type name converter
        final TypeNameConverter typeNameConverter;
        try {
            // A new converter is made for each adapter and needs an accessible no-argument
            // constructor.
            typeNameConverter = annotation.typeNameConverter().newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException("Failed instantiating type name converter", e);
        }

        // Kept so the anonymous adapter can ask Gson for the adapter after this factory instead of
        // looping back into it.
        final GsonPolymorphicTypeAdapterFactory self = this;

        // nullSafe, applied at the end, writes JSON null for null values and reads JSON null as
        // null, so read and write never see null.
        return new TypeAdapter<R>() {

            @Override
            public R read(JsonReader in) throws IOException {
                // load the entire subtree as a JsonElement
                JsonElement tree = Streams.parse(in);

                // Removing the field both fetches the type and strips it before the subtype's
                // adapter sees the tree; a non-object value fails in getAsJsonObject.
                JsonElement typeTree = tree.getAsJsonObject().remove(annotation.typeFieldName());
                if (typeTree == null) {
                    throw new JsonParseException(String.format("Cannot deserialize %s because it does not define a field named %s",
                            type, annotation.typeFieldName()));
                }

                // find the correct subtype
                final Class<?> delegateType;
                String typeName = typeTree.getAsString();
                try {
                    delegateType = typeNameConverter.fromJsonTypeName(typeName);
                } catch (ClassNotFoundException e) {
                    throw new JsonParseException("Class \"" + typeName + "\" was not found", e);
                }
                // Rejects a null from the converter and any class outside the declared hierarchy,
                // e.g. a name resolving to String while reading an Animal field.
                if (delegateType == null || !type.getRawType().isAssignableFrom(delegateType)) {
                    throw new JsonParseException(String.format("Cannot deserialize %s because \"%s\" is not a subtype of it",
                            type, typeName));
                }
                // Skipping this factory means the concrete class is read by the next matching
                // adapter; without that, the subclass would match this factory again and recurse.
                TypeAdapter<?> delegate = gson.getDelegateAdapter(self, TypeToken.get(delegateType));

                return (R) delegate.fromJsonTree(tree);
            }

            @SuppressWarnings("unchecked")
            @Override
            public void write(JsonWriter out, R value) throws IOException {
                final Class<?> valueClass = value.getClass();
                // Uses the runtime class rather than the declared type, so subclass fields are
                // written.
                TypeAdapter<R> delegate = (TypeAdapter<R>) gson.getDelegateAdapter(self, TypeToken.get(valueClass));

                final JsonObject valueObject = delegate.toJsonTree(value).getAsJsonObject();
                // Without this check, the copy loop would overwrite the injected type name with
                // the value's own field of that name.
                if (valueObject.has(annotation.typeFieldName())) {
                    throw new JsonParseException(String.format("Cannot serialize %s because it already defines a field named %s",
                            valueClass.getName(), annotation.typeFieldName()));
                }

                // inject type name
                final JsonObject resultObject = new JsonObject();
                resultObject.add(annotation.typeFieldName(), new JsonPrimitive(typeNameConverter.toJsonTypeName(valueClass)));

                // add all fields from value to resulting object
                for (Map.Entry<String, JsonElement> field : valueObject.entrySet()) {
                    resultObject.add(field.getKey(), field.getValue());
                }

                Streams.write(resultObject, out);
            }
        }.nullSafe();
    }


    /**
     * Fetches from given class and all its superclasses annotation.
     *
     * @param type Type
     * @return Annotation instance
     */
    protected GsonPolymorphicType getGsonPolymorphicTypeAnnotation(Class<?> type) {
        // Only a direct annotation is found here because the annotation is not marked Inherited;
        // the recursion supplies inheritance.
        final GsonPolymorphicType annotation = type.getAnnotation(GsonPolymorphicType.class);
        if (annotation != null) {
            return annotation;
        }

        // Recursion ends at Object, interfaces or primitives, whose superclass is null.
        if (type.getSuperclass() != null) {
            return getGsonPolymorphicTypeAnnotation(type.getSuperclass());
        }

        return null;
    }
}
