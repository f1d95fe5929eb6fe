package com.mojang.authlib.properties;

/**
 * Stand-in for authlib's com.mojang.authlib.properties.Property: one signed profile property
 * (e.g. "textures").
 */
public record Property(String name, String value, String signature) {
}
