/*
 * Lets a .NET object receive WebView visual-state callbacks. The class extends
 * VisualStateCallback, registers its single native method with the Mono runtime, and forwards
 * onComplete to it.
 */
package teldevel;

public class NativeRippleCommitGate_Drawn
	extends android.webkit.WebView.VisualStateCallback
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onComplete:(J)V:GetOnComplete_JHandler\n" +
			"";
		mono.android.Runtime.register ("Valence.IdleBackdrop.Native.NativeRippleCommitGate+Drawn, Valence.Mobile", NativeRippleCommitGate_Drawn.class, __md_methods);
	}


	public NativeRippleCommitGate_Drawn ()
	{
		super ();
		if (getClass () == NativeRippleCommitGate_Drawn.class) {
			mono.android.TypeManager.Activate ("Valence.IdleBackdrop.Native.NativeRippleCommitGate+Drawn, Valence.Mobile", "", this, new java.lang.Object[] {  });
		}
	}

	/**
	 * Android calls this with the request id that was passed to postVisualStateCallback. The id
	 * goes unchanged to the managed handler, which can then match it to its request.
	 */
	public void onComplete (long p0)
	{
		n_onComplete (p0);
	}

	private native void n_onComplete (long p0);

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
