package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The SOAP answer to GetClientServices: the client's pricing options.
 */
public class GetClientServicesResponse extends BaseMindBodyResponse {

    private List<ClientService> clientServices = new ArrayList<>();

    /** Orders pricing options by their payment date, newest first; undated ones come last. */
    public static Comparator<ClientService> getSaleItemComparatorByDate() {
        return (first, second) -> {
            Date a = first.getPaymentDate();
            Date b = second.getPaymentDate();
            if (a == null || b == null) {
                return a == null ? (b == null ? 0 : 1) : -1;
            }
            return b.compareTo(a);
        };
    }

    public List<ClientService> getClientServices() {
        return clientServices;
    }

    public void setClientServices(List<ClientService> clientServices) {
        this.clientServices = clientServices == null ? new ArrayList<>() : clientServices;
    }
}
