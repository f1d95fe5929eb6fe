package standin;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

/** Stand-in server: Paper's PlayerProfile (name, id, properties such as textures). */
public final class StandinProfile implements PlayerProfile {

    private String name;
    private UUID id;
    private Set<ProfileProperty> properties = new LinkedHashSet<>();

    public StandinProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public UUID getId() {
        return id;
    }

    public UUID setId(UUID uuid) {
        UUID old = id;
        id = uuid;
        return old;
    }

    public Set<ProfileProperty> getProperties() {
        return properties;
    }

    public boolean hasProperty(String property) {
        return properties.stream().anyMatch(p -> p.getName().equals(property));
    }

    public void setProperty(ProfileProperty property) {
        removeProperty(property.getName());
        properties.add(property);
    }

    public boolean removeProperty(String property) {
        return properties.removeIf(p -> p.getName().equals(property));
    }

    public boolean isComplete() {
        return id != null && name != null;
    }

    /** The stand-in does not ask Mojang; fills in an offline-mode id for a name. */
    public boolean complete(boolean textures) {
        if (id == null && name != null) {
            id = StandinServer.offlineUuid(name);
        }
        return isComplete() && (!textures || hasProperty("textures"));
    }

    /** The value of the textures property, or null. */
    public String textures() {
        for (ProfileProperty p : properties) {
            if (p.getName().equals("textures")) {
                return p.getValue();
            }
        }
        return null;
    }

    public StandinProfile clone() {
        StandinProfile copy = new StandinProfile(id, name);
        copy.properties = new LinkedHashSet<>(properties);
        return copy;
    }

    /** A copy of any PlayerProfile as a StandinProfile. */
    static StandinProfile copyOf(PlayerProfile p) {
        if (p instanceof StandinProfile sp) {
            return sp.clone();
        }
        StandinProfile copy = new StandinProfile(p.getId(), p.getName());
        copy.properties.addAll(p.getProperties());
        return copy;
    }

    @Override
    public String toString() {
        return "StandinProfile{" + name + ", " + id + ", " + properties + "}";
    }
}
