// Stand-in for the maker's domain library: converts between the member's account (User) and the studio's client record.
package com.mindbodyonline.domain;

import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.ClientHelper;

public final class UserHelper {

    private UserHelper() {
    }

    private static String either(String preferred, String fallback) {
        return preferred == null || preferred.isEmpty() ? fallback : preferred;
    }

    /** The member's account with the client's details; what the client lacks is kept from the account. */
    public static User userFromClient(Client client, User user) {
        User current = user == null ? new User() : user;
        return new User(current.getId(),
                either(current.getUsername(), client.getEmail()),
                null,
                either(client.getFirstName(), current.getFirstname()),
                either(client.getLastName(), current.getLastname()),
                either(client.getAddressLine1(), current.getAddress()),
                either(client.getCity(), current.getCity()),
                either(client.getState(), current.getState()),
                either(client.getCountry(), current.getCountry()),
                either(client.getGender(), current.getGender()),
                either(client.getMobilePhone(), current.getMobilePhone()),
                either(client.getPhotoURL(), current.getProfileImageUrl()),
                either(client.getPostalCode(), current.getZip()),
                current.isVerified(),
                client.getEmailOptIn() != null ? Boolean.parseBoolean(client.getEmailOptIn()) : current.isMarketingOptIn(),
                either(ClientHelper.formatBirthDate(client.getBirthDate()), current.getBirthDate()));
    }

    /** A client record (the given one, or a new one) filled from the member's account. */
    public static Client clientFromUser(User user, Client client) {
        Client result = client == null ? new Client() : client;
        ClientHelper.updateClient(result, user);
        return result;
    }
}
