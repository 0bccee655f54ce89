/*
 * Exposes a managed Android service to the platform: the static block registers the class and its
 * method table with the Mono runtime, and each lifecycle callback forwards to a native method
 * bound by that registration.
 */
package com.solvadex.valence;

import android.app.Service;

import mono.android.IGCUserPeer;
import mono.android.TypeManager;

public class DocJobForegroundService extends Service
	implements IGCUserPeer
{
	/**
	 * Each newline-terminated entry gives a native method name, its JNI signature and the handler
	 * name used to bind it.
	 */
	public static final String __md_methods = "n_onBind:(Landroid/content/Intent;)Landroid/os/IBinder;:GetOnBind_Landroid_content_Intent_Handler\nn_onStartCommand:(Landroid/content/Intent;II)I:GetOnStartCommand_Landroid_content_Intent_IIHandler\nn_onDestroy:()V:GetOnDestroyHandler\n";

	static {
		mono.android.Runtime.register ("Valence.Platforms.Android.DocJob.DocJobForegroundService, Valence.Mobile", DocJobForegroundService.class, __md_methods);
	}

	public DocJobForegroundService ()
	{
		// Only an exact instance activates this managed type, so a Java subclass is left to
		// activate its own.
		if (getClass () == DocJobForegroundService.class) {
			TypeManager.Activate ("Valence.Platforms.Android.DocJob.DocJobForegroundService, Valence.Mobile", "", this, new java.lang.Object[0]);
		}
	}

    private native int n_onStartCommand (android.content.Intent p0, int p1, int p2);

	@Override
	public int onStartCommand (android.content.Intent p0, int p1, int p2)
	{
		return n_onStartCommand (p0, p1, p2);
	}

	private native android.os.IBinder n_onBind (android.content.Intent p0);

	@Override
	public android.os.IBinder onBind (android.content.Intent p0)
	{
		return n_onBind (p0);
	}

	private native void n_onDestroy ();

	@Override
	public void onDestroy ()
	{
		n_onDestroy ();
	}

	/**
	 * Created on the first add, so the referenced objects stay reachable for as long as this
	 * service is.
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
