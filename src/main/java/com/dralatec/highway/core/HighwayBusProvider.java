package com.dralatec.highway.core;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Holds Highway's own event bus, apart from the core SDK's bus.
 */
public class HighwayBusProvider {

    /**
     * ANY lets events be posted from any thread. The identifier "highway" tells this bus apart
     * from the core one.
     */
    private static final Bus BUS = new Bus(ThreadEnforcer.ANY, "highway");

    public static Bus getInstance() {
        return BUS;
    }
}
