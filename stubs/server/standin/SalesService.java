// Stand-in back end (not the real product): payments.service.example, the sales API under
// /sales/locations/{siteId}/: the catalog, the member's payment methods, their cart and its checkout.
// Checkout records the sale (the client's services gain the pricing options, gift card and account
// balances drop); no payment processor is called.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class SalesService implements StandInServer.Service {

    private static final Gson GSON = new Gson();

    private final State state;

    SalesService(State state) {
        this.state = state;
    }

    @Override
    public Reply handle(Call call) {
        String[] path = call.segments();
        if (path.length < 4 || !path[0].equals("sales") || !path[1].equals("locations")) {
            return null;
        }
        JsonObject user = state.user(call);
        String siteId = path[2];
        String what = String.join("/", Arrays.copyOfRange(path, 3, path.length));
        // the catalog is the studio's own; everything else is the member's
        if (state.grant(call) == null || (user == null && !what.equals("catalog"))) {
            return Reply.oauthError(401, "invalid_token");
        }
        if (what.equals("paymentconfiguration")) {
            return Reply.json(state.object("paymentConfiguration"));
        }
        if (what.equals("paymentmethods")) {
            return call.method.equals("GET") ? Reply.json(paymentMethods(user)) : addCard(user, call.json().getAsJsonObject());
        }
        if (what.startsWith("giftcards/")) {
            JsonObject card = giftCard(siteId, path[4]);
            return card == null ? refusal(404, "NotFound") : Reply.json(giftCardMethod(card));
        }
        if (what.equals("catalog")) {
            return Reply.json(catalog(siteId, query(call, "$filter", null), query(call, "$orderby", "")));
        }
        JsonObject cart = cart(user, siteId, call.method.equals("DELETE") && what.equals("cart"));
        JsonObject body = call.body.isEmpty() ? new JsonObject() : call.json().getAsJsonObject();
        String id = path[path.length - 1];
        switch (call.method + " " + what.replaceAll("/\\d+$", "/{id}")) {
            case "GET cart":
            case "DELETE cart":
                break;
            case "POST cart/items":
            case "POST cart/packages":
                long catalogId = (body.has("CatalogItemId") ? body.get("CatalogItemId") : body.get("CatalogPackageId")).getAsLong();
                if (catalogEntry(siteId, catalogId) == null) {
                    return refusal(404, "NotFound");
                }
                cart.getAsJsonArray(what.endsWith("items") ? "Items" : "Packages").add(obj("Id", state.nextId(), "catalogId", catalogId));
                break;
            case "POST cart/discounts":
                JsonObject promo = state.find("promoCodes", "code", body.get("PromoCode").getAsString());
                if (promo == null || !promo.get("siteId").getAsString().equals(siteId)) {
                    return refusal(404, "NotFound");
                }
                JsonArray before = cart.getAsJsonArray("Discounts");
                cart.add("Discounts", new JsonArray());
                cart.getAsJsonArray("Discounts").add(obj("Id", state.nextId(), "code", promo.get("code")));
                if (number(render(cart).getAsJsonObject("Totals"), "Discount").signum() == 0) {
                    cart.add("Discounts", before);
                    return refusal(400, "CartInvalidDiscounts");
                }
                break;
            case "DELETE cart/discounts/{id}":
                remove(cart.getAsJsonArray("Discounts"), id);
                break;
            case "POST cart/payments":
                JsonObject payment = obj("Id", state.nextId(), "PaymentMethod", body, "Consumption", obj("Amount", 0));
                cart.getAsJsonArray("Payments").add(payment);
                return Reply.json(payment);
            case "PUT cart/payments/{id}":
                for (JsonElement stored : cart.getAsJsonArray("Payments")) {
                    if (stored.getAsJsonObject().get("Id").getAsString().equals(id)) {
                        stored.getAsJsonObject().add("Consumption", body.get("Consumption"));
                        return Reply.json(stored);
                    }
                }
                return refusal(404, "NotFound");
            case "DELETE cart/payments/{id}":
                remove(cart.getAsJsonArray("Payments"), id);
                return Reply.empty(200);
            case "POST cart/checkout":
                return checkout(user, siteId, cart);
            default:
                return null;
        }
        return Reply.json(render(cart));
    }

    /** A query parameter, whose name the app may have sent percent-encoded. */
    private static String query(Call call, String name, String none) {
        return call.query.getOrDefault(name, call.query.getOrDefault(name.replace("$", "%24"), none));
    }

    /** Builds an object from name, value pairs (texts, numbers, booleans or JSON). */
    static JsonObject obj(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            object.add((String) pairs[i], pairs[i + 1] instanceof JsonElement ? (JsonElement) pairs[i + 1] : GSON.toJsonTree(pairs[i + 1]));
        }
        return object;
    }

    private static BigDecimal number(JsonObject object, String name) {
        return object.get(name).getAsBigDecimal();
    }

    // region payment methods

    static JsonArray cardsOf(State state, JsonObject user) {
        JsonArray cards = new JsonArray();
        for (JsonElement card : state.array("storedCards")) {
            if (card.getAsJsonObject().get("userId").equals(user.get("id"))) {
                cards.add(card);
            }
        }
        return cards;
    }

    /** The member's stored cards and their account credit. */
    private JsonArray paymentMethods(JsonObject user) {
        JsonArray methods = new JsonArray();
        for (JsonElement card : cardsOf(state, user)) {
            methods.add(cardMethod(card.getAsJsonObject()));
        }
        JsonObject client = user.getAsJsonObject("client");
        methods.add(obj("Type", "Account", "Id", client.get("ID"), "Balance", client.get("AccountBalance")));
        return methods;
    }

    private static JsonObject cardMethod(JsonObject card) {
        return obj("Type", "CreditCard", "Id", card.get("id"), "BillingInfoItemId", card.get("id"), "CardType", card.get("cardType"),
                "CardLastFour", card.get("lastFour"), "ExpirationMonth", card.get("expirationMonth"),
                "ExpirationYear", card.get("expirationYear"), "Token", card.get("token"));
    }

    /** A card the member typed in, its brand read from the first digit; kept in their billing info when asked. */
    private Reply addCard(JsonObject user, JsonObject body) {
        String number = body.get("CardNumber").getAsString().replace(" ", "");
        if (!number.matches("\\d{12,19}")) {
            return refusal(400, "InvalidCardNumber");
        }
        int brand = Math.max(0, "3456".indexOf(number.charAt(0)));
        int id = state.nextId();
        JsonObject card = obj("id", id, "userId", user.get("id"), "cardType", new String[]{"AmericanExpress", "Visa", "MasterCard", "Discover"}[brand],
                "lastFour", number.substring(number.length() - 4), "expirationMonth", body.get("ExpirationMonth"),
                "expirationYear", body.get("ExpirationYear"), "cardHolder", body.get("CardHolder"), "token", "tok_" + id);
        if (body.has("Save") && body.get("Save").getAsBoolean()) {
            state.array("storedCards").add(card);
        }
        return Reply.json(cardMethod(card));
    }

    private JsonObject giftCard(String siteId, String number) {
        JsonObject card = state.find("giftCards", "number", number);
        return card == null || !card.get("siteId").getAsString().equals(siteId) ? null : card;
    }

    private static JsonObject giftCardMethod(JsonObject card) {
        JsonArray templates = new JsonArray();
        templates.add(obj("Name", "GiftCard", "Values",
                obj("PurchasedInConsumerMode", card.get("consumerMode").getAsBoolean() ? "True" : "False")));
        return obj("Type", "GiftCard", "ExternalId", card.get("number"), "Balance", card.get("balance"), "Templates", templates);
    }

    // endregion

    // region catalog and cart

    /** The site's catalog entries ({"Item": ...} or {"Package": ...}), of one category when filtered, ordered by name. */
    private List<JsonObject> catalog(String siteId, String filter, String order) {
        List<JsonObject> catalog = new ArrayList<>();
        for (JsonElement element : state.array("catalog")) {
            JsonObject entry = element.getAsJsonObject();
            if (entry.get("siteId").getAsString().equals(siteId)
                    && (filter == null || filter.equals("ServiceCategoryId eq " + content(entry).get("ServiceCategoryId")))) {
                JsonObject shown = entry.deepCopy();
                shown.remove("siteId");
                shown.remove("programId");
                catalog.add(shown);
            }
        }
        if (order.startsWith("Name")) {
            catalog.sort((a, b) -> (order.endsWith("desc") ? -1 : 1)
                    * content(a).get("Name").getAsString().compareTo(content(b).get("Name").getAsString()));
        }
        return catalog;
    }

    private JsonObject catalogEntry(String siteId, long id) {
        for (JsonElement element : state.array("catalog")) {
            JsonObject entry = element.getAsJsonObject();
            if (entry.get("siteId").getAsString().equals(siteId) && content(entry).get("Id").getAsLong() == id) {
                return entry;
            }
        }
        return null;
    }

    /** The entry's Item or Package. */
    private static JsonObject content(JsonObject entry) {
        return entry.has("Item") ? entry.getAsJsonObject("Item") : entry.getAsJsonObject("Package");
    }

    /** The member's open cart at the site; a new, empty one when there is none or when asked. */
    private JsonObject cart(JsonObject user, String siteId, boolean fresh) {
        JsonArray carts = state.array("carts");
        for (JsonElement element : carts) {
            JsonObject cart = element.getAsJsonObject();
            if (cart.get("userId").equals(user.get("id")) && cart.get("siteId").getAsString().equals(siteId)) {
                if (!fresh) {
                    return cart;
                }
                carts.remove(cart);
                break;
            }
        }
        JsonObject cart = obj("Id", String.valueOf(state.nextId()), "userId", user.get("id"), "siteId", siteId,
                "Items", new JsonArray(), "Packages", new JsonArray(), "Discounts", new JsonArray(), "Payments", new JsonArray());
        carts.add(cart);
        return cart;
    }

    /** The cart as the API shows it: its lines priced, the promotion code's discount on the items it covers, the totals. */
    private JsonObject render(JsonObject cart) {
        String siteId = cart.get("siteId").getAsString();
        JsonObject promo = null;
        JsonElement promoId = null;
        JsonArray discounts = new JsonArray();
        for (JsonElement element : cart.getAsJsonArray("Discounts")) {
            promo = state.find("promoCodes", "code", element.getAsJsonObject().get("code").getAsString());
            promoId = element.getAsJsonObject().get("Id");
            discounts.add(obj("Id", promoId, "CatalogDiscountItem",
                    obj("DiscountType", "PromotionCode", "Properties", obj("PromoCode", promo.get("code")))));
        }
        BigDecimal sub = BigDecimal.ZERO;
        BigDecimal off = BigDecimal.ZERO;
        JsonArray items = new JsonArray();
        JsonArray packages = new JsonArray();
        for (String list : new String[]{"Items", "Packages"}) {
            for (JsonElement element : cart.getAsJsonArray(list)) {
                JsonObject line = element.getAsJsonObject();
                JsonObject content = content(catalogEntry(siteId, line.get("catalogId").getAsLong()));
                BigDecimal price = number(content, "Price");
                sub = sub.add(price);
                if (list.equals("Packages")) {
                    packages.add(obj("Id", line.get("Id"), "CatalogPackage", content, "Pricing", obj("Total", price, "AutopayPrice", 0)));
                    continue;
                }
                BigDecimal discount = BigDecimal.ZERO;
                JsonArray itemDiscounts = new JsonArray();
                if (promo != null && promo.get("serviceCategoryId").equals(content.get("ServiceCategoryId"))) {
                    discount = price.multiply(number(promo, "percentOff")).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
                    itemDiscounts.add(obj("CartDiscountItemId", promoId, "Amount", discount));
                    off = off.add(discount);
                }
                items.add(obj("Id", line.get("Id"), "Quantity", 1, "Item", content,
                        "Pricing", obj("Price", price, "Total", price.subtract(discount), "Discounts", itemDiscounts)));
            }
        }
        return obj("Id", cart.get("Id"), "Items", items, "Packages", packages, "Discounts", discounts, "Payments", cart.get("Payments"),
                "Totals", obj("Sub", sub, "Discount", off, "Tax", 0, "Total", sub.subtract(off)),
                "Location", obj("Id", Integer.parseInt(siteId), "SubscriberId", siteId));
    }

    /**
     * Sells the cart when its payments pay exactly its total and each gift card and the account credit
     * covers its amount: the balances drop, the client gains the pricing options, the sale is kept.
     */
    private Reply checkout(JsonObject user, String siteId, JsonObject cart) {
        JsonObject sold = render(cart);
        JsonObject client = user.getAsJsonObject("client");
        BigDecimal paid = BigDecimal.ZERO;
        JsonArray payments = new JsonArray();
        for (JsonElement element : cart.getAsJsonArray("Payments")) {
            JsonObject method = element.getAsJsonObject().getAsJsonObject("PaymentMethod");
            String type = method.get("Type").getAsString();
            BigDecimal amount = number(element.getAsJsonObject().getAsJsonObject("Consumption"), "Amount");
            JsonObject giftCard = type.equals("GiftCard") ? giftCard(siteId, method.get("ExternalId").getAsString()) : null;
            BigDecimal balance = giftCard != null ? number(giftCard, "balance") : type.equals("Account")
                    ? number(client, "AccountBalance") : type.equals("CreditCard") ? amount : BigDecimal.ZERO;
            if (amount.signum() < 0 || balance.compareTo(amount) < 0) {
                return refusal(400, "CartPaymentsInvalid");
            }
            paid = paid.add(amount);
            payments.add(obj("type", type, "amount", amount));
        }
        if (paid.compareTo(number(sold.getAsJsonObject("Totals"), "Total")) != 0
                || sold.getAsJsonArray("Items").size() + sold.getAsJsonArray("Packages").size() == 0) {
            return refusal(400, "CartPaymentsInvalid");
        }
        for (JsonElement element : cart.getAsJsonArray("Payments")) {
            JsonObject method = element.getAsJsonObject().getAsJsonObject("PaymentMethod");
            BigDecimal amount = number(element.getAsJsonObject().getAsJsonObject("Consumption"), "Amount");
            JsonObject holder = method.get("Type").getAsString().equals("GiftCard") ? giftCard(siteId, method.get("ExternalId").getAsString())
                    : method.get("Type").getAsString().equals("Account") ? client : null;
            String balance = holder == client ? "AccountBalance" : "balance";
            if (holder != null) {
                holder.addProperty(balance, number(holder, balance).subtract(amount));
            }
        }
        JsonArray names = new JsonArray();
        for (String list : new String[]{"Items", "Packages"}) {
            for (JsonElement element : cart.getAsJsonArray(list)) {
                JsonObject entry = catalogEntry(siteId, element.getAsJsonObject().get("catalogId").getAsLong());
                names.add(content(entry).get("Name"));
                JsonArray bought = entry.has("Item") ? new JsonArray() : entry.getAsJsonObject("Package").getAsJsonArray("Items");
                if (entry.has("Item")) {
                    bought.add(entry.get("Item"));
                }
                for (JsonElement item : bought) {
                    addClientService(user, siteId, entry.get("programId").getAsInt(), item.getAsJsonObject());
                }
            }
        }
        state.array("sales").add(obj("userId", user.get("id"), "siteId", siteId, "items", names,
                "total", sold.getAsJsonObject("Totals").get("Total"), "payments", payments));
        state.array("carts").remove(cart);
        return Reply.json(sold);
    }

    /** The pricing option the client bought: active from today for the item's series duration and session count. */
    private void addClientService(JsonObject user, String siteId, int programId, JsonObject item) {
        JsonObject series = item.getAsJsonArray("Templates").get(0).getAsJsonObject().getAsJsonObject("Values");
        LocalDate today = LocalDate.now();
        int sessions = series.get("SessionCount").getAsInt();
        state.array("clientServices").add(obj("id", state.nextId(), "userId", user.get("id"), "siteId", siteId,
                "programId", programId, "name", item.get("Name"),
                "paymentDate", Schedule.DATE_TIME.format(LocalDateTime.now()),
                "activeDate", Schedule.DATE_TIME.format(today.atStartOfDay()),
                "expirationDate", Schedule.DATE_TIME.format(today.plusDays(series.get("DurationValue").getAsInt()).atStartOfDay()),
                "count", sessions, "remaining", sessions));
    }

    // endregion

    private static void remove(JsonArray list, String id) {
        for (JsonElement element : list) {
            if (element.getAsJsonObject().get("Id").getAsString().equals(id)) {
                list.remove(element);
                return;
            }
        }
    }

    /** The sales API's refusal: a list of errors with their codes. */
    private static Reply refusal(int status, String code) {
        JsonArray errors = new JsonArray();
        errors.add(obj("Code", code));
        return Reply.json(status, errors);
    }
}
