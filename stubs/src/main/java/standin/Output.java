package standin;

import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.entity.Player;

/**
 * Stand-in server: where everything a player receives and the server log are printed, one line
 * each ("[chat Alice] ...", "[packet Alice] ...", "[log INFO] ..."). The stand-in server points
 * the sink at standard output or, in tests, at a list.
 */
public final class Output {

    private static volatile Consumer<String> sink = System.out::println;
    private static volatile Function<Player, String> namer = Player::getName;

    private Output() {
    }

    /** Prints one line, colour codes stripped (everywhere the same way). */
    public static void line(String text) {
        sink.accept(text.replaceAll("\u00a7[0-9a-fk-orA-FK-ORxX]", ""));
    }

    /** Prints "[kind name] text" for what a player receives; name is the player's login name. */
    public static void to(Player player, String kind, String text) {
        line("[" + kind + " " + namer.apply(player) + "] " + text);
    }

    public static void setSink(Consumer<String> newSink) {
        sink = newSink;
    }

    /** The server sets this so that lines carry the login name, not a name a disguise changed. */
    public static void setNamer(Function<Player, String> newNamer) {
        namer = newNamer;
    }
}
