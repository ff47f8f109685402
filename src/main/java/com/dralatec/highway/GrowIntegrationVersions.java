package com.dralatec.highway;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the version of each integration that reported one; a later version replaces an earlier one.
 */
public class GrowIntegrationVersions {

    /**
     * Keyed by integration name and holding one version each. It is package-visible.
     */
    static final Map<String, String> sIntegrationVersions = new HashMap<String, String>();

    public static void addIntegration(String integration, String version) {
        sIntegrationVersions.put(integration, version);
    }
}
