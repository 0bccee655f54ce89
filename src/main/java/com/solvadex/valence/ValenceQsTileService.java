/*
 * Exposes a managed Quick Settings tile service: the static registration binds three native
 * methods, and the platform's tile-added, start-listening and click callbacks each forward to one
 * of them.
 */
package com.solvadex.valence;

import mono.android.IGCUserPeer;
import mono.android.TypeManager;

public class ValenceQsTileService
	extends android.service.quicksettings.TileService
	implements IGCUserPeer
{
	/**
	 * Newline-separated entries, each giving a method name, JNI signature and handler name.
	 */
	public static final String __md_methods = "n_onStartListening:()V:GetOnStartListeningHandler\nn_onTileAdded:()V:GetOnTileAddedHandler\nn_onClick:()V:GetOnClickHandler\n";

	static {
		mono.android.Runtime.register ("Valence.ValenceQsTileService, Valence.Mobile", ValenceQsTileService.class, __md_methods);
	}

	public ValenceQsTileService ()
	{
		if (getClass () == ValenceQsTileService.class) {
			TypeManager.Activate ("Valence.ValenceQsTileService, Valence.Mobile", "", this, new java.lang.Object[0]);
		}
	}

	private native void n_onStartListening ();

	@Override
	public void onStartListening ()
	{
		n_onStartListening ();
	}

	private native void n_onTileAdded ();

	@Override
	public void onTileAdded ()
	{
		n_onTileAdded ();
	}

	private native void n_onClick ();

	@Override
	public void onClick ()
	{
		n_onClick ();
	}

	private java.util.ArrayList refList;
	/**
	 * Objects added here are held until monodroidClearReferences empties the list; clearing before
	 * any add does nothing, since the list is still null.
	 */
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
