package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

/**
 * Stand-in server: a boss bar. Each player who sees it gets one line per visible change:
 * "[bossbar Alice] title 0.50" when shown or when the title or progress (to 2 places) changes,
 * "[bossbar Alice] title hidden" when it goes away.
 */
final class StandinBossBar implements BossBar {

    private String title;
    private BarColor color;
    private BarStyle style;
    private double progress = 1.0;
    private boolean visible = true;
    private final List<Player> players = new ArrayList<>();

    StandinBossBar(String title, BarColor color, BarStyle style) {
        this.title = title == null ? "" : title;
        this.color = color;
        this.style = style;
    }

    private String state() {
        return title + " " + String.format(Locale.ROOT, "%.2f", progress);
    }

    private void show(Player p) {
        if (visible && p instanceof StandinPlayer sp) {
            sp.out("bossbar", state());
        }
    }

    private void hide(Player p) {
        if (visible && p instanceof StandinPlayer sp) {
            sp.out("bossbar", title + " hidden");
        }
    }

    private void changed(String before) {
        if (visible && !before.equals(state())) {
            for (Player p : players) {
                show(p);
            }
        }
    }

    public void setTitle(String newTitle) {
        String before = state();
        title = newTitle == null ? "" : newTitle;
        changed(before);
    }

    public void setColor(BarColor c) {
        // Unlike the server, which sends new colors and styles to every viewer at once, this stub
        // only stores the color (and setStyle only the style) and prints nothing.
        color = c;
    }

    public void setStyle(BarStyle s) {
        style = s;
    }

    public void setProgress(double p) {
        if (p < 0.0 || p > 1.0) {
            throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + p + ")");
        }
        String before = state();
        progress = p;
        changed(before);
    }

    public void addPlayer(Player player) {
        if (!players.contains(player)) {
            players.add(player);
            show(player);
        }
    }

    public void removePlayer(Player player) {
        if (players.remove(player)) {
            hide(player);
        }
    }

    public void removeAll() {
        for (Player p : new ArrayList<>(players)) {
            removePlayer(p);
        }
    }
}
