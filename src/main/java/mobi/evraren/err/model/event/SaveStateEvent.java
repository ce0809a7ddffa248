package mobi.evraren.err.model.event;

import java.util.HashMap;
import java.util.Map;

/**
 * State a screen hands to MainActivity to keep while it is away, under the screen's key.
 */
public class SaveStateEvent {

    private final String key;
    private final HashMap<String, Object> value;

    public SaveStateEvent(String key, Map<String, Object> value) {
        this.key = key;
        // A shallow copy, so later changes to the caller's map do not reach the saved state; a
        // null map throws.
        this.value = new HashMap<>(value);
    }

    public String getKey() {
        return key;
    }

    public HashMap<String, Object> getValue() {
        return value;
    }
}
