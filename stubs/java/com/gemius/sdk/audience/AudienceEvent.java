package com.gemius.sdk.audience;

import android.content.Context;

/**
 * Stand-in for the Gemius audience SDK's audience event; see BaseEvent.
 */
public class AudienceEvent extends BaseEvent {

    public AudienceEvent(Context context) {
        super(context);
    }
}
