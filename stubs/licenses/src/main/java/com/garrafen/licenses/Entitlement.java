package com.garrafen.licenses;

/**
 * Stand-in for the licence library's entitlement: a type of feature and its value.
 */
public final class Entitlement {
    private final String type;
    private final String value;

    Entitlement(String type, String value) {
        this.type = type;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public String getTypeDescription() {
        return "Grants the " + type + " feature.";
    }
}
