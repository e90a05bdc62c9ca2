// Stand-in back end (not the real product): reads the app's SOAP envelopes and writes the answers.
package standin;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

public final class Soap {

    /** One SOAP action of the API. */
    public interface Action {
        String handle(Request request);
    }

    /** A refusal: the answer carries this status, error code and message. */
    public static final class Failure extends RuntimeException {
        final String status;
        final int code;

        public Failure(String status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** The {@code <Request>} element of a call, with the credentials and parameters the app sent. */
    public static final class Request {
        private final Element element;
        public final Call call;

        Request(Element element, Call call) {
            this.element = element;
            this.call = call;
        }

        /** The text of the first descendant element of that name, or null. */
        public String text(String name) {
            Element found = first(element, name);
            return found == null ? null : found.getTextContent().trim();
        }

        public Integer integer(String name) {
            String text = text(name);
            return text == null || text.isEmpty() ? null : Integer.valueOf(text);
        }

        /** The texts of every descendant element of that name. */
        public List<String> texts(String name) {
            List<String> texts = new ArrayList<>();
            NodeList nodes = element.getElementsByTagNameNS("*", name);
            for (int i = 0; i < nodes.getLength(); i++) {
                texts.add(nodes.item(i).getTextContent().trim());
            }
            return texts;
        }

        /** The first descendant element of that name, read as a request of its own, or null. */
        public Request child(String name) {
            Element found = first(element, name);
            return found == null ? null : new Request(found, call);
        }

        /** The studio the request is made for. */
        public String siteId() {
            Element credentials = first(element, "SourceCredentials");
            Element id = credentials == null ? null : first(credentials, "int");
            return id == null ? null : id.getTextContent().trim();
        }
    }

    private Soap() {
    }

    private static Element first(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagNameNS("*", name);
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }

    /** Reads the action's name and its Request element from the envelope. */
    static Reply answer(Call call, java.util.Map<String, Action> actions) {
        Element action;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element body = first(factory.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(call.body.getBytes(StandardCharsets.UTF_8)))
                    .getDocumentElement(), "Body");
            action = firstChild(body);
        } catch (Exception e) {
            return Reply.empty(400);
        }
        String name = action.getLocalName();
        Action handler = actions.get(name);
        if (handler == null) {
            return Reply.empty(404);
        }
        Element request = first(action, "Request");
        String status = "Success";
        int code = 200;
        String message = "";
        String content;
        try {
            content = handler.handle(new Request(request == null ? action : request, call));
        } catch (Failure failure) {
            status = failure.status;
            code = failure.code;
            message = failure.getMessage();
            content = "";
        }
        return Reply.xml("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<" + name + "Response xmlns=\"http://clients.mindbodyonline.com/api/0_5\">"
                + "<" + name + "Result>"
                + element("Status", status) + element("ErrorCode", code) + element("Message", message)
                + content
                + "</" + name + "Result></" + name + "Response></soap:Body></soap:Envelope>");
    }

    private static Element firstChild(Element parent) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                return (Element) child;
            }
        }
        return null;
    }

    /** {@code <name>value</name>}, escaped; nothing for null. */
    public static String element(String name, Object value) {
        if (value == null) {
            return "";
        }
        String text = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + text + "</" + name + ">";
    }
}
