/*
 * Converts client data among the member's User account, the Client record and the SOAP Client
 * element. updateClient fills gaps in a Client from a User. readClient and readLocation build
 * records from an XmlNode tree. writeClient produces the request XML, and formatBirthDate produces
 * the form's date text, which writeClient later extends into a dateTime.
 */
package com.weldaza.fma.model;

import com.weldaza.fma.api.service.soap.parser.SoapEnvelope;
import com.weldaza.fma.api.service.soap.parser.XmlNode;
import com.mindbodyonline.domain.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Moves client data between the client record, the member's account (User) and the SOAP Client element.
 */
public final class ClientHelper {

    private ClientHelper() {
    }

    private static boolean isEmpty(String value) {
        // Null and "" are treated alike, so a field holding an empty string also counts as
        // missing.
        return value == null || value.isEmpty();
    }

    /** Fills the client's empty fields from the member's account. */
    public static void updateClient(Client client, User user) {
        // A null on either side leaves the client untouched.
        if (client == null || user == null) {
            return;
        }
        // Each field is copied only when the client's own value is null or empty, so nothing
        // already on the record is overwritten.
        if (isEmpty(client.getEmail())) {
            client.setEmail(user.getUsername());
        }
        if (isEmpty(client.getFirstName())) {
            client.setFirstName(user.getFirstname());
        }
        if (isEmpty(client.getLastName())) {
            client.setLastName(user.getLastname());
        }
        if (isEmpty(client.getAddressLine1())) {
            client.setAddressLine1(user.getAddress());
        }
        if (isEmpty(client.getCity())) {
            client.setCity(user.getCity());
        }
        if (isEmpty(client.getState())) {
            client.setState(user.getState());
        }
        if (isEmpty(client.getCountry())) {
            client.setCountry(user.getCountry());
        }
        if (isEmpty(client.getGender())) {
            client.setGender(user.getGender());
        }
        if (isEmpty(client.getMobilePhone())) {
            client.setMobilePhone(user.getMobilePhone());
        }
        if (isEmpty(client.getPostalCode())) {
            client.setPostalCode(user.getZip());
        }
        if (isEmpty(client.getEmailOptIn())) {
            // The account's marketing flag is stored as the text "true" or "false".
            client.setEmailOptIn(String.valueOf(user.isMarketingOptIn()));
        }
        if (client.getBirthDate() == null && !isEmpty(user.getBirthDate())) {
            try {
                // The account's birth date must be "yyyy-MM-dd" text; anything that fails to parse
                // leaves the birth date null.
                client.setBirthDate(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(user.getBirthDate()));
            } catch (ParseException e) {
                client.setBirthDate(null);
            }
        }
    }

    /** Reads a SOAP Client element. */
    public static Client readClient(XmlNode node) {
        Client client = new Client();
        // XmlNode.text gives null for a missing or empty child, so absent fields stay null on the
        // record.
        client.setId(node.text("ID"));
        client.setEmail(node.text("Email"));
        client.setPhotoURL(node.text("PhotoURL"));
        client.setEmailOptIn(node.text("EmailOptIn"));
        client.setFirstName(node.text("FirstName"));
        client.setMiddleName(node.text("MiddleName"));
        client.setLastName(node.text("LastName"));
        client.setGender(node.text("Gender"));
        client.setAddressLine1(node.text("AddressLine1"));
        client.setCity(node.text("City"));
        client.setState(node.text("State"));
        client.setCountry(node.text("Country"));
        client.setPostalCode(node.text("PostalCode"));
        client.setMobilePhone(node.text("MobilePhone"));
        client.setHomePhone(node.text("HomePhone"));
        client.setWorkPhone(node.text("WorkPhone"));
        // BirthDate is parsed as a SOAP dateTime; text in any other form becomes null.
        client.setBirthDate(node.date("BirthDate"));
        client.setReferredBy(node.text("ReferredBy"));
        client.setEmergencyContactInfoName(node.text("EmergencyContactInfoName"));
        client.setEmergencyContactInfoRelationship(node.text("EmergencyContactInfoRelationship"));
        client.setEmergencyContactInfoPhone(node.text("EmergencyContactInfoPhone"));
        XmlNode home = node.child("HomeLocation");
        // A HomeLocation element without an ID is ignored, and the client keeps no home location.
        if (home != null && home.integer("ID") != null) {
            client.setHomeLocation(readLocation(home));
        }
        // LiabilityRelease is set only when the element has text, so an absent value stays unset
        // instead of becoming false.
        if (node.text("LiabilityRelease") != null) {
            client.setLiabilityRelease(node.bool("LiabilityRelease"));
        }
        return client;
    }

    /** Reads a SOAP Location element. */
    public static Location readLocation(XmlNode node) {
        Location location = new Location();
        location.setId(node.integer("ID"));
        location.setSiteId(node.integer("SiteID"));
        location.setName(node.text("Name"));
        location.setAddress(node.text("Address"));
        location.setCity(node.text("City"));
        location.setStateProvCode(node.text("StateProvCode"));
        location.setPostalCode(node.text("PostalCode"));
        // Absent coordinates stay null; present text goes through Double.valueOf.
        location.setLatitude(node.decimal("Latitude"));
        location.setLongitude(node.decimal("Longitude"));
        return location;
    }

    /**
     * Writes a SOAP Client element: its ID (none for a new client), then one element per form field,
     * named by the field's parameter name.
     */
    public static String writeClient(Client client, Map<String, String> fields) {
        StringBuilder xml = new StringBuilder("<Client>");
        // A null client or id adds nothing, because element returns "" for a null value.
        xml.append(SoapEnvelope.element("ID", client == null ? null : client.getId()));
        // Copying into a TreeMap writes the fields in alphabetical key order, for example
        // BirthDate before City, whatever order the caller's map has.
        for (Map.Entry<String, String> field : new TreeMap<>(fields).entrySet()) {
            String value = field.getValue();
            // Empty fields are left out rather than sent as empty elements.
            if (value == null || value.isEmpty()) {
                continue;
            }
            if ("HomeLocation".equals(field.getKey())) {
                // The home location is sent nested: the value "3" becomes
                // <HomeLocation><ID>3</ID></HomeLocation>.
                xml.append("<HomeLocation>").append(SoapEnvelope.element("ID", value)).append("</HomeLocation>");
            } else if ("BirthDate".equals(field.getKey())) {
                // The form's date gains midnight to become a dateTime, so "1990-05-01" is sent as
                // "1990-05-01T00:00:00".
                xml.append(SoapEnvelope.element("BirthDate", value + "T00:00:00"));
            } else {
                // The key is used as the element name as it stands; only the value is escaped.
                xml.append(SoapEnvelope.element(field.getKey(), value));
            }
        }
        return xml.append("</Client>").toString();
    }

    /** The birth date as the form stores it ("yyyy-MM-dd"), or null. */
    public static String formatBirthDate(Date date) {
        // Produces the "yyyy-MM-dd" text that writeClient extends with "T00:00:00".
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }
}
