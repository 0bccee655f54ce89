/*
 * Exposes a managed activity to Android: the static block registers it with the Mono runtime, and
 * onCreate forwards the saved-state bundle, null on a fresh launch, to the bound native method.
 */
package com.solvadex.valence;

import mono.android.IGCUserPeer;
import mono.android.TypeManager;

public class RestartTrampoline
	extends android.app.Activity
	implements IGCUserPeer
{
	public static final String __md_methods = "n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n";

	static {
		mono.android.Runtime.register ("Valence.Platforms.Android.DocJob.RestartTrampolineActivity, Valence.Mobile", RestartTrampoline.class, __md_methods);
	}

	public RestartTrampoline ()
	{
		// Subclasses skip activation here so their own managed type is activated instead.
		if (getClass () == RestartTrampoline.class) {
			TypeManager.Activate ("Valence.Platforms.Android.DocJob.RestartTrampolineActivity, Valence.Mobile", "", this, new java.lang.Object[0]);
		}
	}

	private native void n_onCreate (android.os.Bundle p0);

	@Override
	public void onCreate (android.os.Bundle p0)
	{
		n_onCreate (p0);
	}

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
