package standin.item;

import java.util.Objects;

import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.SkullMeta;

import com.destroystokyo.paper.profile.PlayerProfile;

/** Stand-in server: the SkullMeta of a player head: the owner's profile (name, id, textures). */
public class StandinSkullMeta extends StandinItemMeta implements SkullMeta {

    private PlayerProfile profile;

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && profile == null;
    }

    /** Sets the owner from the player's profile (null clears it). */
    @Override
    public boolean setOwningPlayer(OfflinePlayer owner) {
        profile = owner == null ? null : owner.getPlayerProfile();
        return true;
    }

    @Override
    public void setPlayerProfile(PlayerProfile newProfile) {
        profile = newProfile == null ? null : newProfile.clone();
    }

    @Override
    public StandinSkullMeta clone() {
        StandinSkullMeta copy = (StandinSkullMeta) super.clone();
        copy.profile = profile == null ? null : profile.clone();
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(describe(((StandinSkullMeta) o).profile), describe(profile));
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + Objects.hashCode(describe(profile));
    }

    private static String describe(PlayerProfile p) {
        return p == null ? null : p.getId() + "/" + p.getName() + "/" + p.getProperties();
    }

    @Override
    public String toString() {
        return super.toString() + (profile == null ? "" : "+owner=" + profile.getName());
    }
}
