/*
 * Stand-in for the Mono for Android runtime (its host, which can't be had here): register records
 * the managed type name, Java class and native method list that a Java peer registers when loaded.
 * Nothing binds the methods to managed code.
 */
package mono.android;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Runtime {

    public record Registration(String typeName, Class<?> type, String methods) {
    }

    /** The registrations by managed type name. */
    public static final Map<String, Registration> registered = new LinkedHashMap<>();

    public static void register(String typeName, Class<?> type, String methods) {
        // Only records; Mono's native register binds the methods to managed code.
        registered.put(typeName, new Registration(typeName, type, methods));
    }
}
