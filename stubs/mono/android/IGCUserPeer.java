// Stand-in for the .NET for Android runtime's Java side (no registry serves it): the interface
// that every Java peer of a managed object implements, so that the runtime's collector can keep
// the objects it references reachable from Java.
package mono.android;

public interface IGCUserPeer {
	void monodroidAddReference (Object obj);

	void monodroidClearReferences ();
}
