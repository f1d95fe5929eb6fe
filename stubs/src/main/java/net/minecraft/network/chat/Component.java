package net.minecraft.network.chat;

/**
 * Stand-in for Minecraft's net.minecraft.network.chat.Component: a literal text, as
 * IdentityMimic's reflection (Component.literal) and the ProtocolLib stand-in use it.
 */
public interface Component {

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    /** The plain text. */
    String getString();
}
