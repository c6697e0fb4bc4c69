package com.garrafen.toolbox.webservice.auth;

/**
 * A signed-in user's session: its token and the user's organization.
 */
public class Session {
    private String token;
    private int organizationId;

    public int getOrganizationId() {
        return organizationId;
    }
}
