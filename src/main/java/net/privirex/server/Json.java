package net.privirex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Collection;
import java.util.Map;

/** JSON building for {@code evade:api} and {@code evade:rules} messages. */
final class Json {

    private Json() {}

    /** An {@code evade:api} message of the given type. */
    static JsonObject message(String type) {
        JsonObject m = new JsonObject();
        m.addProperty("type", type);
        return m;
    }

    static JsonArray strings(Collection<String> values) {
        JsonArray a = new JsonArray();
        for (String s : values) a.add(s);
        return a;
    }

    /** Setting values as YAML reads them: maps, lists, strings, numbers, booleans and null. Anything else becomes its text. */
    static JsonElement value(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof Map<?, ?> map) {
            JsonObject o = new JsonObject();
            for (Map.Entry<?, ?> e : map.entrySet()) o.add(String.valueOf(e.getKey()), value(e.getValue()));
            return o;
        }
        if (v instanceof Collection<?> list) {
            JsonArray a = new JsonArray();
            for (Object e : list) a.add(value(e));
            return a;
        }
        if (v instanceof Number n) return new JsonPrimitive(n);
        if (v instanceof Boolean b) return new JsonPrimitive(b);
        return new JsonPrimitive(v.toString());
    }
}
