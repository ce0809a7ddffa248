package com.gemius.sdk.audience;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Gemius audience SDK's event base, which is not served by any registry. It sends
 * nothing: sendEvent logs the event type and its extra parameters.
 */
public class BaseEvent {

    public enum EventType {
        FULL_PAGEVIEW
    }

    private final Map<String, String> extraParameters = new LinkedHashMap<>();
    private EventType eventType;

    public BaseEvent(Context context) {
    }

    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    public void addExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    public void sendEvent() {
        Log.i("AudienceEvent", eventType + " " + extraParameters);
    }
}
