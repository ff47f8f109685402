package com.dralatec.highway.events.intg;

/**
 * An event of an integration. Events built from the Unity bridge live in this package and extend
 * this class; their own fields are "m"-prefixed.
 */
public class HighwayIntegrationEvent {

    /**
     * Protected, so subclasses keep it alongside their own fields.
     */
    protected String mIntegration;

    public void setIntegration(String integration) {
        mIntegration = integration;
    }
}
