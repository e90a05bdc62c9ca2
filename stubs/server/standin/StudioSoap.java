// Stand-in back end (not the real product): the SOAP site calls start-up makes for the chosen studio.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

final class StudioSoap {

    private StudioSoap() {
    }

    static void register(State state, Map<String, Soap.Action> actions) {
        actions.put("GetLocationSettings", request -> {
            JsonObject site = site(state, request);
            JsonObject settings = site.getAsJsonObject("locationSettings");
            return "<LocationSettings>"
                    + Soap.element("LocationCountryCode", text(settings, "locationCountryCode"))
                    + Soap.element("StudioCountryCode", text(settings, "studioCountryCode"))
                    + Soap.element("StudioLocale", text(settings, "studioLocale"))
                    + Soap.element("UseRegionCurrency", text(settings, "useRegionCurrency"))
                    + Soap.element("SubsInRed", text(settings, "subsInRed"))
                    + "</LocationSettings>";
        });
        actions.put("GetLocations", request -> {
            JsonObject site = site(state, request);
            StringBuilder locations = new StringBuilder("<Locations>");
            for (JsonElement element : site.getAsJsonArray("locations")) {
                JsonObject location = element.getAsJsonObject();
                locations.append("<Location>")
                        .append(Soap.element("ID", text(location, "id")))
                        .append(Soap.element("SiteID", text(site, "siteId")))
                        .append(Soap.element("Name", text(location, "name")))
                        .append(Soap.element("Address", text(location, "address")))
                        .append(Soap.element("City", text(location, "city")))
                        .append(Soap.element("StateProvCode", text(location, "stateProvCode")))
                        .append(Soap.element("PostalCode", text(location, "postalCode")))
                        .append(Soap.element("Latitude", text(location, "latitude")))
                        .append(Soap.element("Longitude", text(location, "longitude")))
                        .append("</Location>");
            }
            return locations.append("</Locations>").toString();
        });
        actions.put("GetClientAlerts", request -> {
            StringBuilder alerts = new StringBuilder("<ClientAlerts>");
            for (JsonElement alert : site(state, request).getAsJsonArray("clientAlerts")) {
                alerts.append("<ClientAlert>").append(Soap.element("Message", alert.getAsString())).append("</ClientAlert>");
            }
            return alerts.append("</ClientAlerts>").toString();
        });
        actions.put("GetClientModeTabs", request -> {
            StringBuilder tabs = new StringBuilder("<MboTabs>");
            for (JsonElement tab : site(state, request).getAsJsonArray("tabs")) {
                tabs.append(Soap.element("Tab", tab.getAsString()));
            }
            return tabs.append("</MboTabs>").toString();
        });
    }

    /** The MINDBODY site the request is made for. */
    static JsonObject site(State state, Soap.Request request) {
        JsonObject site = state.find("sites", "siteId", request.siteId());
        if (site == null) {
            throw new Soap.Failure("InvalidParameters", 9999, "Unknown site " + request.siteId());
        }
        return site;
    }

    static String text(JsonObject object, String name) {
        return object == null || !object.has(name) || object.get(name).isJsonNull() ? null : object.get(name).getAsString();
    }
}
