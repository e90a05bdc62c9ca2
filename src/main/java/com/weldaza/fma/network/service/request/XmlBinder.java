/*
 * Converts a parsed XML element into a model object in two steps. First, toJson walks the element,
 * guided by the target type's declared fields and their generic types, and builds a Gson tree.
 * Then Gson fills the object, parsing dates with DATE_FORMAT. bindList finds a wrapper child and
 * binds each matching item in document order. format writes dates in the same pattern, so requests
 * and answers share one date layout.
 */
package com.weldaza.fma.network.service.request;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.weldaza.fma.api.service.soap.parser.XmlNode;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Fills a model from an element of a SOAP answer: each field takes the child element named like it
 * (PascalCase; "Id" and "ID" both do), a list takes the elements inside its plural wrapper
 * (for example {@code <Visits><Visit>...</Visit></Visits>}).
 */
public final class XmlBinder {

    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Shared converter; its date pattern has to stay equal to the one format uses, so dates read
     * back as they are written.
     */
    private static final Gson GSON = new GsonBuilder().setDateFormat(DATE_FORMAT).create();

    private XmlBinder() {
    }

    public static <T> T bind(XmlNode node, Class<T> type) {
        return node == null ? null : GSON.fromJson(toJson(node, type), type);
    }

    /** The elements named itemName inside the wrapper child, each bound to the type; empty when there is none. */
    public static <T> List<T> bindList(XmlNode parent, String wrapperName, String itemName, Class<T> type) {
        List<T> items = new ArrayList<>();
        XmlNode wrapper = parent == null ? null : parent.child(wrapperName);
        if (wrapper != null) {
            for (XmlNode child : wrapper.children(itemName)) {
                items.add(bind(child, type));
            }
        }
        return items;
    }

    private static JsonElement toJson(XmlNode node, Type type) {
        Class<?> raw = rawType(type);
        // Arrays and collections become JSON arrays. The element type comes from the array's
        // component type or the first type argument, and falls back to String for a raw
        // collection.
        if (Collection.class.isAssignableFrom(raw) || raw.isArray()) {
            Type elementType = raw.isArray() ? raw.getComponentType()
                    : type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0]
                    : String.class;
            JsonArray array = new JsonArray();
            // items chooses the child elements by trying singular forms of the wrapper's name
            // before the element type's simple name.
            for (XmlNode child : items(node, rawType(elementType))) {
                array.add(toJson(child, elementType));
            }
            return array;
        }
        if (isValue(raw)) {
            // Leaf text is left for Gson to convert to the field's type. Empty text becomes JSON
            // null, so an empty element leaves an object field null and a primitive at its default
            // rather than failing to parse.
            return node.getText().isEmpty() ? JsonNull.INSTANCE : new JsonPrimitive(node.getText());
        }
        JsonObject object = new JsonObject();
        // Walks up the superclass chain so inherited fields are bound too. Fields are visited
        // subclass first, so object.has makes a subclass field win over a same-named field of a
        // superclass.
        for (Class<?> c = raw; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())
                        || object.has(field.getName())) {
                    continue;
                }
                XmlNode child = child(node, field.getName());
                // A missing child is left out of the JSON, so Gson keeps the field's initial
                // value, such as a list created empty.
                if (child != null) {
                    object.add(field.getName(), toJson(child, field.getGenericType()));
                }
            }
        }
        return object;
    }

    /** The child for a field: "startDateTime" is StartDateTime, "id" is Id or ID, "programID" ProgramID. */
    private static XmlNode child(XmlNode node, String fieldName) {
        String pascal = Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
        // Three names are tried in order: PascalCase, the field name itself, then an Id/ID swap
        // or, failing that, all capitals. For programID they are ProgramID, programID and
        // ProgramId; for id they are Id, id and ID; for name they are Name, name and NAME.
        String[] names = {pascal, fieldName, pascal.endsWith("Id") ? pascal.substring(0, pascal.length() - 2) + "ID"
                : pascal.endsWith("ID") ? pascal.substring(0, pascal.length() - 2) + "Id" : pascal.toUpperCase(Locale.US)};
        for (String name : names) {
            XmlNode child = node.child(name);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** The items of a plural wrapper: Visits holds Visit, Classes holds Class, else the element type's name. */
    private static List<XmlNode> items(XmlNode wrapper, Class<?> elementType) {
        String name = wrapper.getName();
        // Candidates in order: drop a trailing s (Visits gives Visit, Classes gives Classe), drop
        // a trailing es (Classes gives Class), the element type's simple name, then string and
        // int. The first candidate with any match wins.
        String[] names = {name.endsWith("s") ? name.substring(0, name.length() - 1) : name,
                name.endsWith("es") ? name.substring(0, name.length() - 2) : name,
                elementType.getSimpleName(), "string", "int"};
        for (String item : names) {
            List<XmlNode> found = wrapper.children(item);
            if (!found.isEmpty()) {
                return found;
            }
        }
        // No match yields an empty list, so the field becomes an empty JSON array.
        return new ArrayList<>();
    }

    private static boolean isValue(Class<?> raw) {
        // Types bound from an element's text rather than its children; Gson parses enums, numbers
        // and dates from that text.
        return raw.isPrimitive() || raw.isEnum() || raw == String.class || raw == Boolean.class
                || Number.class.isAssignableFrom(raw) || Date.class.isAssignableFrom(raw)
                || raw == Character.class || CharSequence.class.isAssignableFrom(raw);
    }

    private static Class<?> rawType(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        // Wildcards and type variables fall back to Object. toJson turns Object into an empty JSON
        // object, because its field walk stops at Object.
        return Object.class;
    }

    /** A date as the SOAP API writes it. */
    public static String format(Date date) {
        // Creates a new formatter on each call, so no SimpleDateFormat is shared between threads.
        // It uses the default time zone and writes no offset; null stays null.
        return date == null ? null : new java.text.SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }
}
