package com.weldaza.fma.api.service.soap.parser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One element of a SOAP answer with its text and child elements, as {@link XmlParser} reads it.
 */
public class XmlNode {

    private final String name;
    private final List<XmlNode> children = new ArrayList<>();
    private String text = "";

    XmlNode(String name) {
        this.name = name;
    }

    void append(String more) {
        text += more;
    }

    void add(XmlNode child) {
        children.add(child);
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text.trim();
    }

    /** The first child of that name, or null. */
    public XmlNode child(String childName) {
        for (XmlNode child : children) {
            if (child.name.equals(childName)) {
                return child;
            }
        }
        return null;
    }

    /** The children of that name, in order. */
    public List<XmlNode> children(String childName) {
        List<XmlNode> found = new ArrayList<>();
        for (XmlNode child : children) {
            if (child.name.equals(childName)) {
                found.add(child);
            }
        }
        return found;
    }

    /** The text of the first child of that name, or null when there is none or it is empty. */
    public String text(String childName) {
        XmlNode child = child(childName);
        return child == null || child.getText().isEmpty() ? null : child.getText();
    }

    public Integer integer(String childName) {
        String value = text(childName);
        return value == null ? null : Integer.valueOf(value);
    }

    public Double decimal(String childName) {
        String value = text(childName);
        return value == null ? null : Double.valueOf(value);
    }

    public boolean bool(String childName) {
        return Boolean.parseBoolean(text(childName));
    }

    /** A child holding a SOAP dateTime ("yyyy-MM-dd'T'HH:mm:ss"), or null. */
    public Date date(String childName) {
        String value = text(childName);
        if (value == null) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(value);
        } catch (ParseException e) {
            return null;
        }
    }
}
