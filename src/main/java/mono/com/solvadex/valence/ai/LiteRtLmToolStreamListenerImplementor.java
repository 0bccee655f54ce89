/*
 * Forwards six tool-stream callbacks from Java into a .NET peer: one takes no argument and five
 * carry a string. The static block registers the class and its native methods with the Mono
 * runtime before any instance exists. The constructor then activates the managed peer. After that,
 * each public method hands its call straight to the matching native method, with no checks or
 * state of its own.
 */
package mono.com.solvadex.valence.ai;

public class LiteRtLmToolStreamListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.solvadex.valence.ai.LiteRtLmToolStreamListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Entries give a name, a JNI signature, a handler and an invoker. "()V" means no arguments
		// and "(Ljava/lang/String;)V" means one String, and both return void. The n_ names here
		// must match the native declarations below.
		__md_methods = 
			"n_onCancelled:()V:GetOnCancelledHandler:Com.Solvadex.Valence.AI.ILiteRtLmToolStreamListenerInvoker, Valence.Mobile\n" +
			"n_onCompleted:(Ljava/lang/String;)V:GetOnCompleted_Ljava_lang_String_Handler:Com.Solvadex.Valence.AI.ILiteRtLmToolStreamListenerInvoker, Valence.Mobile\n" +
			"n_onFailed:(Ljava/lang/String;)V:GetOnFailed_Ljava_lang_String_Handler:Com.Solvadex.Valence.AI.ILiteRtLmToolStreamListenerInvoker, Valence.Mobile\n" +
			"n_onReasoning:(Ljava/lang/String;)V:GetOnReasoning_Ljava_lang_String_Handler:Com.Solvadex.Valence.AI.ILiteRtLmToolStreamListenerInvoker, Valence.Mobile\n" +
			"n_onText:(Ljava/lang/String;)V:GetOnText_Ljava_lang_String_Handler:Com.Solvadex.Valence.AI.ILiteRtLmToolStreamListenerInvoker, Valence.Mobile\n" +
			"n_onUnbuildable:(Ljava/lang/String;)V:GetOnUnbuildable_Ljava_lang_String_Handler:Com.Solvadex.Valence.AI.ILiteRtLmToolStreamListenerInvoker, Valence.Mobile\n" +
			"";
		mono.android.Runtime.register ("Com.Solvadex.Valence.AI.ILiteRtLmToolStreamListenerImplementor, Valence.Mobile", LiteRtLmToolStreamListenerImplementor.class, __md_methods);
	}


	public LiteRtLmToolStreamListenerImplementor ()
	{
		super ();
		// Activation runs only when the object is exactly this class. When a subclass is being
		// constructed, this call is skipped.
		if (getClass () == LiteRtLmToolStreamListenerImplementor.class) {
			mono.android.TypeManager.Activate ("Com.Solvadex.Valence.AI.ILiteRtLmToolStreamListenerImplementor, Valence.Mobile", "", this, new java.lang.Object[] {  });
		}
	}

	public void onCancelled ()
	{
		n_onCancelled ();
	}

	private native void n_onCancelled ();


	/**
	 * This method takes a String, unlike the response listener's onCompleted, which takes none.
	 * Its registration entry carries the matching one-String signature.
	 */
	public void onCompleted (java.lang.String p0)
	{
		n_onCompleted (p0);
	}

	private native void n_onCompleted (java.lang.String p0);


	public void onFailed (java.lang.String p0)
	{
		n_onFailed (p0);
	}

	private native void n_onFailed (java.lang.String p0);


	public void onReasoning (java.lang.String p0)
	{
		n_onReasoning (p0);
	}

	private native void n_onReasoning (java.lang.String p0);


	public void onText (java.lang.String p0)
	{
		n_onText (p0);
	}

	private native void n_onText (java.lang.String p0);


	public void onUnbuildable (java.lang.String p0)
	{
		n_onUnbuildable (p0);
	}

	private native void n_onUnbuildable (java.lang.String p0);

	/**
	 * The list is created lazily on the first monodroidAddReference. Added objects stay strongly
	 * held by this instance until monodroidClearReferences runs.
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
