package com.comphenix.protocol.wrappers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.network.chat.Component;

/**
 * Stand-in for ProtocolLib's WrappedChatComponent: wraps a (stand-in, plain-text) Minecraft
 * Component; JSON in is flattened to its text, JSON out is {"text": ...}.
 */
public class WrappedChatComponent extends AbstractWrapper {

    private WrappedChatComponent(Component handle) {
        super(handle);
    }

    public static WrappedChatComponent fromHandle(Object handle) {
        return new WrappedChatComponent((Component) handle);
    }

    public static WrappedChatComponent fromText(String text) {
        return new WrappedChatComponent(Component.literal(text));
    }

    public static WrappedChatComponent fromJson(String json) {
        // Flattens the JSON to plain text first: a "translate" key gives its key string, and
        // styles and other keys are dropped, unlike ProtocolLib, which keeps the whole component.
        return fromText(plain(JsonParser.parseString(json)));
    }

    public String getJson() {
        JsonObject json = new JsonObject();
        json.addProperty("text", ((Component) handle).getString());
        return json.toString();
    }

    private static String plain(JsonElement element) {
        if (element.isJsonPrimitive()) {
            return element.getAsString();
        }
        StringBuilder text = new StringBuilder();
        if (element.isJsonArray()) {
            element.getAsJsonArray().forEach(e -> text.append(plain(e)));
        } else if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            if (object.has("text")) {
                text.append(object.get("text").getAsString());
            } else if (object.has("translate")) {
                text.append(object.get("translate").getAsString());
            }
            if (object.has("extra")) {
                text.append(plain(object.get("extra")));
            }
        }
        return text.toString();
    }
}
