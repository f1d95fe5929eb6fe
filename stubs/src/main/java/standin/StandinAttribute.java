package standin;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;

/** Stand-in server: an entity's attribute (base value only; no modifiers). */
final class StandinAttribute implements AttributeInstance {

    private final Attribute attribute;
    private double base;

    StandinAttribute(Attribute attribute, double base) {
        this.attribute = attribute;
        this.base = base;
    }

    public double getValue() {
        return base;
    }
}
