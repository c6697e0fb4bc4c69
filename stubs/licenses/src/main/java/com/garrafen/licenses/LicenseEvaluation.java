package com.garrafen.licenses;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the licence library's evaluation of one assignment, with the reasons it fails.
 */
public final class LicenseEvaluation {
    private final Assignment assignment;
    private final List<String> reasons = new ArrayList<>();

    LicenseEvaluation(Assignment assignment, Set<String> devices) {
        this.assignment = assignment;
        if (!devices.contains(assignment.device))
            reasons.add("The pad " + assignment.device + " is not attached");
        if (assignment.expires != null && assignment.expires.isBefore(LocalDate.now()))
            reasons.add("The assignment expired on " + assignment.expires);
        // The maker's public key can't be had here, so no signature is ever verified.
        reasons.add("The file's signature cannot be verified");
    }

    public Assignment getAssignment() {
        return assignment;
    }

    public boolean isValid() {
        return reasons.isEmpty();
    }

    public List<String> getReasons() {
        return reasons;
    }

    /** The entitlements granted, none unless the evaluation is valid. */
    public List<Entitlement> getEntitlements() {
        return isValid() ? assignment.getEntitlements() : List.of();
    }
}
