package com.caltarix.cascade.load.client;

/**
 * A status event the load request subscribes to: its id and its description.
 */
public class Event {

    private String eventId;
    private String eventDescription;

    public Event(String eventId, String eventDescription) {
        this.eventId = eventId;
        this.eventDescription = eventDescription;
    }

    public String getEventId() {
        return eventId;
    }

    public String getEventDescription() {
        return eventDescription;
    }
}
