/*
 * Bridges this Java listener to a .NET peer. The static block registers the class and its native
 * method with the Mono runtime, the constructor activates the managed object, and onTokenCount
 * forwards its int and long to native code. refList keeps Java objects reachable for that peer.
 */
package mono.com.solvadex.valence.ai;

public class LiteRtLmProgressListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.solvadex.valence.ai.LiteRtLmProgressListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each entry is a name, a JNI signature, a handler and an invoker type. Here "(IJ)V" means
		// an int and a long in and void out, which matches onTokenCount.
		__md_methods = 
			"n_onTokenCount:(IJ)V:GetOnTokenCount_IJHandler:Com.Solvadex.Valence.AI.ILiteRtLmProgressListenerInvoker, Valence.Mobile\n" +
			"";
		mono.android.Runtime.register ("Com.Solvadex.Valence.AI.ILiteRtLmProgressListenerImplementor, Valence.Mobile", LiteRtLmProgressListenerImplementor.class, __md_methods);
	}


	public LiteRtLmProgressListenerImplementor ()
	{
		super ();
		if (getClass () == LiteRtLmProgressListenerImplementor.class) {
			mono.android.TypeManager.Activate ("Com.Solvadex.Valence.AI.ILiteRtLmProgressListenerImplementor, Valence.Mobile", "", this, new java.lang.Object[] {  });
		}
	}

	public void onTokenCount (int p0, long p1)
	{
		n_onTokenCount (p0, p1);
	}

	private native void n_onTokenCount (int p0, long p1);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
