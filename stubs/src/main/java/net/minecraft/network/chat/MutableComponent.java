package net.minecraft.network.chat;

/** Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent: a literal text. */
public class MutableComponent implements Component {

    private final String text;

    MutableComponent(String text) {
        this.text = text;
    }

    @Override
    public String getString() {
        return text;
    }

    /**
     * Plain text, unlike Minecraft's debug form.
     */
    @Override
    public String toString() {
        return text;
    }
}
