package standin;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.flattener.ComponentFlattener;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * Stand-in server: adventure components as the plain text that is printed, with the few vanilla
 * translations a client would show (join/leave, chat, whisper, death lines); other translation
 * keys print as the key.
 */
final class Texts {

    private static final Map<String, String> VANILLA = Map.of(
            "multiplayer.player.joined", "%s joined the game",
            "multiplayer.player.left", "%s left the game",
            "chat.type.text", "<%s> %s",
            "chat.type.emote", "* %s %s",
            "commands.message.display.incoming", "%s whispers to you: %s",
            "commands.message.display.outgoing", "You whisper to %s: %s",
            "death.attack.player", "%s was slain by %s",
            "death.attack.generic", "%s died");

    /**
     * Only %s and %n$s placeholders are recognized here; the Minecraft client also turns %% into a
     * single percent sign, while this pattern leaves %% in the printed text as it stands.
     */
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?s");

    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.builder()
            .flattener(ComponentFlattener.basic().toBuilder()
                    .complexMapper(TranslatableComponent.class, Texts::translate).build())
            .build();

    private Texts() {
    }

    private static void translate(TranslatableComponent c, Consumer<Component> out) {
        String pattern = VANILLA.get(c.key());
        if (pattern == null) {
            pattern = c.fallback() != null ? c.fallback() : c.key();
        }
        List<Component> args = c.args();
        Matcher m = ARG.matcher(pattern);
        int last = 0;
        int next = 0;
        while (m.find()) {
            if (m.start() > last) {
                out.accept(Component.text(pattern.substring(last, m.start())));
            }
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            if (index >= 0 && index < args.size()) {
                out.accept(args.get(index));
            }
            last = m.end();
        }
        if (last < pattern.length()) {
            out.accept(Component.text(pattern.substring(last)));
        }
    }

    static String plain(Component c) {
        return c == null ? "" : PLAIN.serialize(c);
    }
}
