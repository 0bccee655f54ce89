// Stand-in for the .NET for Android runtime's Java side (no registry serves it). In the app,
// Activate creates the managed peer of a Java object; the managed runtime does not run here, so
// the call is accepted and nothing more.
package mono.android;

public final class TypeManager {
	private TypeManager () {}

	public static void Activate (String typeName, String signature, Object instance, Object[] parameterList)
	{
	}
}
