/*
 * Record for one NPC. The id, UUID, display name, tier and type are fixed when it is built. The
 * skin owner, skin texture value and signature, and location can be replaced later. The
 * constructor stores each argument as given, without checks.
 */
package com.pelravo.identitymimic.npc;

import com.pelravo.identitymimic.identity.IdentityTier;

import java.util.UUID;

import org.bukkit.Location;

public class NpcData {

    private final String id;
    private final UUID npcUUID;
    private final String displayName;
    private String skinOwner;
    private final IdentityTier tier;
    private final NpcManager.NpcType type;
    /**
     * The value and signature have separate setters and nothing ties them together, so a skin
     * change should set both.
     */
    private String skinValue;
    private String skinSignature;
    /**
     * getLocation returns this same Location object, so a caller that moves it also changes the
     * stored position.
     */
    private Location location;

    public NpcData(String id, UUID npcUUID, String displayName, String skinOwner,
                   IdentityTier tier, NpcManager.NpcType type,
                   String skinValue, String skinSignature, Location location) {
        this.id = id;
        this.npcUUID = npcUUID;
        this.displayName = displayName;
        this.skinOwner = skinOwner;
        this.tier = tier;
        this.type = type;
        this.skinValue = skinValue;
        this.skinSignature = skinSignature;
        this.location = location;
    }

    public String getId() { return id; }
    public UUID getNpcUUID() { return npcUUID; }
    public String getDisplayName() { return displayName; }
    public String getSkinOwner() { return skinOwner; }
    public IdentityTier getTier() { return tier; }
    public NpcManager.NpcType getType() { return type; }
    public String getSkinValue() { return skinValue; }
    public String getSkinSignature() { return skinSignature; }
    public Location getLocation() { return location; }

    public void setSkinOwner(String v) { this.skinOwner = v; }
    public void setSkinValue(String v) { this.skinValue = v; }
    public void setSkinSignature(String v) { this.skinSignature = v; }
    public void setLocation(Location v) { this.location = v; }
}
