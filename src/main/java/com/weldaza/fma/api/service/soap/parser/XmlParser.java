/*
 * Builds an XmlNode tree from a SOAP answer and hands it to a ResponseParser. The tree is rooted
 * at the first element whose local name matches the caller's tag. parse calls read, which walks
 * the pull-parser events once and ignores everything before that root. It returns as soon as the
 * root closes. localName strips any namespace prefix, so prefixed and bare names match alike.
 */
package com.weldaza.fma.api.service.soap.parser;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Reads a SOAP answer: finds the result element and hands it, as a tree, to a {@link ResponseParser}.
 */
public final class XmlParser {

    private XmlParser() {
    }

    /** @return the parser's response, or null when the answer has no element named rootTag */
    public static <R> R parse(Reader reader, String rootTag, ResponseParser<R> parser)
            throws XmlPullParserException, IOException {
        XmlNode root = read(reader, rootTag);
        return root == null ? null : parser.parse(root);
    }

    private static XmlNode read(Reader reader, String rootTag) throws XmlPullParserException, IOException {
        XmlPullParser xml = Xml.newPullParser();
        xml.setInput(reader);
        Deque<XmlNode> open = new ArrayDeque<>();
        for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
            // Elements are skipped until a start tag's local name equals rootTag; once the stack
            // is non-empty, every nested element is kept whatever its name.
            if (event == XmlPullParser.START_TAG && (!open.isEmpty() || localName(xml).equals(rootTag))) {
                XmlNode node = new XmlNode(localName(xml));
                if (!open.isEmpty()) {
                    open.peek().add(node);
                }
                open.push(node);
            } else if (event == XmlPullParser.TEXT && !open.isEmpty()) {
                open.peek().append(xml.getText());
            } else if (event == XmlPullParser.END_TAG && !open.isEmpty()) {
                // Popping the last open node means the root itself has closed, so the rest of the
                // document is never read.
                XmlNode closed = open.pop();
                if (open.isEmpty()) {
                    return closed;
                }
            }
        }
        // Reached only when no element named rootTag opened and closed before the end of the
        // document.
        return null;
    }

    private static String localName(XmlPullParser xml) {
        String name = xml.getName();
        // For "soap:Body" the colon is at 4 and the result is "Body"; a name without a colon is
        // returned unchanged.
        int colon = name.indexOf(':');
        return colon < 0 ? name : name.substring(colon + 1);
    }
}
