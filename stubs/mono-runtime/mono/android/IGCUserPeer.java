/*
 * Stand-in for the Mono for Android runtime (its host, which can't be had here): the interface
 * that a Java peer implements so that the runtime's GC bridge can keep and clear its references.
 */
package mono.android;

public interface IGCUserPeer {
    void monodroidAddReference(Object obj);

    void monodroidClearReferences();
}
