/*
 * Stand-in for the Mono for Android runtime (its host, which can't be had here): Activate records
 * the managed type of each Java peer instance that it activates, and fails for a type name that
 * was never registered. No managed peer is created.
 */
package mono.android;

import java.util.IdentityHashMap;
import java.util.Map;

public final class TypeManager {

    /** The managed type name of each activated instance. */
    public static final Map<Object, String> activated = new IdentityHashMap<>();

    public static void Activate(String typeName, String signature, Object instance, Object[] parameters) {
        if (!Runtime.registered.containsKey(typeName)) {
            throw new IllegalStateException("Type not registered: " + typeName);
        }
        // Only records the type; Mono's native Activate creates the instance's managed peer.
        activated.put(instance, typeName);
    }
}
