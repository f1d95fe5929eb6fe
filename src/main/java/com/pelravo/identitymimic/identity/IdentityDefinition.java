package com.pelravo.identitymimic.identity;

import java.util.List;
import java.util.Map;

/**
 * Definition for a declarative identity.
 */
public record IdentityDefinition(
        String id,
        String displayName,
        String skinTarget,
        int duration,
        double stabilityDecay,
        List<String> abilities,
        Map<String, List<Map<String, Object>>> triggers,
        String description) {
}
