package com.garrafen.licenses;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the licence library's assignment: the entitlements a licence file gives one pad.
 */
public final class Assignment {
    private final String id;
    private final List<Entitlement> entitlements = new ArrayList<>();
    String device;
    LocalDate expires;

    Assignment(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public List<Entitlement> getEntitlements() {
        return entitlements;
    }
}
