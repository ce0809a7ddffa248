package mobi.evraren.err.analytics;

import android.content.Context;

import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;

/**
 * Page view tracker that sends full page view events through the Gemius audience library.
 */
public class AudienceTracker implements PageviewTracker {
	
    private static volatile AudienceTracker instance = null;
    private static Context context;
	
	/**
	 * Get the {@link AudienceTracker} instance.
	 * 
	 * The context is only stored when the instance is first created.
	 */
	public static synchronized AudienceTracker getInstance(Context context) {
	    if (instance == null) {
	    	instance = new AudienceTracker();
	    	// Only the context from the first call is kept. Later calls return the same instance,
	    	// which keeps using that first context.
	    	AudienceTracker.context = context;
		}
	    return instance;
	}
	
	/**
	 * Send a full page view event, tagged with the typology when one is given.
	 * 
	 * @param typology typology value sent as an extra parameter, may be null or empty
	 */
	@Override
	public void trackPageview(String typology) {
		AudienceEvent event = new AudienceEvent(context);
		event.setEventType(BaseEvent.EventType.FULL_PAGEVIEW);
		// An empty typology is treated the same as null, so the event goes out without a typology
		// parameter.
		if (typology != null && !typology.isEmpty()) {
			event.addExtraParameter("typology", typology);
	    }
		event.sendEvent();
	}
	
}
