/*
 * Passes the three response-listener callbacks from Java into a .NET peer. The static registration
 * binds each native n_ method to a managed handler, and the constructor creates that peer. Each
 * public callback only forwards its argument to its native twin, and refList holds objects for the
 * peer until it is cleared.
 */
package mono.com.solvadex.valence.ai;

public class LiteRtLmResponseListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.solvadex.valence.ai.LiteRtLmResponseListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// There is one newline-ended entry per native method below. Each callback needs its entry
		// here so its native method has a managed handler to bind to.
		__md_methods = 
			"n_onChunk:(Ljava/lang/String;)V:GetOnChunk_Ljava_lang_String_Handler:Com.Solvadex.Valence.AI.ILiteRtLmResponseListenerInvoker, Valence.Mobile\n" +
			"n_onCompleted:()V:GetOnCompletedHandler:Com.Solvadex.Valence.AI.ILiteRtLmResponseListenerInvoker, Valence.Mobile\n" +
			"n_onError:(Ljava/lang/String;)V:GetOnError_Ljava_lang_String_Handler:Com.Solvadex.Valence.AI.ILiteRtLmResponseListenerInvoker, Valence.Mobile\n" +
			"";
		mono.android.Runtime.register ("Com.Solvadex.Valence.AI.ILiteRtLmResponseListenerImplementor, Valence.Mobile", LiteRtLmResponseListenerImplementor.class, __md_methods);
	}


	public LiteRtLmResponseListenerImplementor ()
	{
		super ();
		// The exact-class check skips activation when a subclass is being built, so this
		// constructor activates the peer only for this type itself.
		if (getClass () == LiteRtLmResponseListenerImplementor.class) {
			mono.android.TypeManager.Activate ("Com.Solvadex.Valence.AI.ILiteRtLmResponseListenerImplementor, Valence.Mobile", "", this, new java.lang.Object[] {  });
		}
	}

	public void onChunk (java.lang.String p0)
	{
		n_onChunk (p0);
	}

	private native void n_onChunk (java.lang.String p0);


	public void onCompleted ()
	{
		n_onCompleted ();
	}

	private native void n_onCompleted ();


	public void onError (java.lang.String p0)
	{
		n_onError (p0);
	}

	private native void n_onError (java.lang.String p0);

	/**
	 * The list is created on the first add. It keeps each added object reachable from this Java
	 * object until monodroidClearReferences empties it.
	 */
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
