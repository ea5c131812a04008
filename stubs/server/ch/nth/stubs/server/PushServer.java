/*
 * Stand-in for the content and push servers: the push app server part (ch.nth.android.fcm's
 * AppServerApi). Keeps tokens with language, categories, properties and badge counts; a push sent
 * to a category raises the badges of the tokens subscribed to it.
 */
package ch.nth.stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PushServer {

    /** What the server knows of one registered token. Badge keys are upper-case categories. */
    public static final class Token {
        public final String token;
        public String deviceId;
        public String lang;
        public final Set<String> categories = new LinkedHashSet<>();
        public final Map<String, String> properties = new LinkedHashMap<>();
        public final Map<String, Integer> badges = new LinkedHashMap<>();
        public int total;

        Token(String token) {
            this.token = token;
        }

        Token copy() {
            Token copy = new Token(token);
            copy.deviceId = deviceId;
            copy.lang = lang;
            copy.categories.addAll(categories);
            copy.properties.putAll(properties);
            copy.badges.putAll(badges);
            copy.total = total;
            return copy;
        }

        boolean subscribed(String category) {
            return categories.stream().anyMatch(c -> c.equalsIgnoreCase(category));
        }

        @Override
        public String toString() {
            return "Token{" + token + ", device=" + deviceId + ", lang=" + lang + ", categories=" + categories
                    + ", badges=" + badges + ", total=" + total + "}";
        }
    }

    /** Status code and JSON body of one answer. */
    record Reply(int code, String body) {
    }

    private static final Reply OK = new Reply(200, "{\"status\":\"ok\"}");

    private final String apiKey;
    private final Map<String, Token> tokens = new LinkedHashMap<>();

    PushServer(String apiKey) {
        this.apiKey = apiKey;
    }

    /** action is the path after the push base, e.g. "tokens/addCategory". */
    @SuppressWarnings("unchecked")
    synchronized Reply handle(String method, String action, Map<String, String> query, String body, String authorization) {
        if (!("ApiKey " + apiKey).equals(authorization)) {
            return new Reply(401, "{\"error\":\"bad api key\"}");
        }
        if (action.equals("tokens") && !method.equals("DELETE")) {
            Map<String, Object> json = (Map<String, Object>) Forms.json(body == null || body.isBlank() ? "{}" : body);
            String value = (String) json.get("token");
            if (value == null || value.isEmpty()) {
                return new Reply(400, "{\"error\":\"token missing\"}");
            }
            Token token = tokens.computeIfAbsent(value, Token::new);
            token.deviceId = (String) json.get("deviceId");
            tokens.values().removeIf(t -> t != token && t.deviceId != null && t.deviceId.equals(token.deviceId));
            token.lang = (String) json.get("lang");
            token.categories.clear();
            for (Object category : (List<Object>) json.getOrDefault("categories", List.of())) {
                token.categories.add(String.valueOf(category));
            }
            token.properties.clear();
            for (Object property : (List<Object>) json.getOrDefault("properties", List.of())) {
                Map<String, Object> p = (Map<String, Object>) property;
                token.properties.put(String.valueOf(p.get("name")), String.valueOf(p.get("value")));
            }
            token.badges.keySet().removeIf(c -> !token.subscribed(c));
            return OK;
        }
        Token token = tokens.get(query.get("token"));
        if (token == null) {
            return new Reply(404, "{\"error\":\"unknown token\"}");
        }
        String category = query.getOrDefault("category", "");
        switch (action) {
            case "tokens":
            case "tokens/unregister":
                tokens.remove(token.token);
                return OK;
            case "tokens/changeTokenLang":
                token.lang = query.get("lang");
                return OK;
            case "tokens/addCategory":
                // the app sends its delete with method DELETE to the add URL
                if (method.equals("DELETE")) {
                    return delete(token, category);
                }
                if (!token.subscribed(category)) {
                    token.categories.add(category);
                }
                return OK;
            case "tokens/deleteCategory":
                return delete(token, category);
            case "tokens/resetBadge":
                token.total = Integer.parseInt(query.getOrDefault("badgeValue", "0"));
                return OK;
            case "tokens/resetCategoryBadge":
                int value = Integer.parseInt(query.getOrDefault("badgeValue", "0"));
                Integer old = token.badges.put(category.toUpperCase(), value);
                token.total = Math.max(0, token.total - (old == null ? 0 : old) + value);
                return OK;
            case "tokens/getCategoryBadges":
                Map<String, Object> badges = new LinkedHashMap<>();
                for (String c : token.categories) {
                    badges.put(c.toUpperCase(), token.badges.getOrDefault(c.toUpperCase(), 0));
                }
                badges.put("badge_total_count", token.total);
                return new Reply(200, Forms.toJson(badges));
            default:
                return new Reply(404, "{\"error\":\"unknown action\"}");
        }
    }

    /**
     * Raises the badge of the category (and the total) for every token subscribed to it. Returns
     * the tokens reached and the message data the device would get (alert, data).
     */
    synchronized Map<String, Object> send(String category, String alert, String module, String guid) {
        List<String> reached = new ArrayList<>();
        for (Token token : tokens.values()) {
            if (token.subscribed(category)) {
                token.badges.merge(category.toUpperCase(), 1, Integer::sum);
                token.total++;
                reached.add(token.token);
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("module", module);
        data.put("guid", guid);
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("alert", alert);
        message.put("data", Forms.toJson(data));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("tokens", reached);
        result.put("message", message);
        return result;
    }

    synchronized Map<String, Token> tokens() {
        Map<String, Token> copy = new LinkedHashMap<>();
        tokens.forEach((k, v) -> copy.put(k, v.copy()));
        return copy;
    }

    private static Reply delete(Token token, String category) {
        token.categories.removeIf(c -> c.equalsIgnoreCase(category));
        token.badges.remove(category.toUpperCase());
        return OK;
    }
}
