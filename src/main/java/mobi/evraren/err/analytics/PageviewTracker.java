/*
 * Contract for reporting a page view, optionally tagged with a typology string.
 */
package mobi.evraren.err.analytics;

public interface PageviewTracker {
	public void trackPageview(String typology);
}
