// Stand-in for the minified AndroidX saved-state registry: providers registered under a key have
// their state saved with the activity's.
package K;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public final class e_2 {
    private final Map<String, a_2> providers = new LinkedHashMap<>();

    public void e(String key, a_2 provider) {
        providers.put(key, provider);
    }

    public void a(Bundle outState) {
        providers.forEach((key, provider) -> outState.putBundle(key, provider.a()));
    }
}
