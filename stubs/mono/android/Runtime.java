// Stand-in for the .NET for Android runtime's Java side (no registry serves it). In the app,
// register binds each native method of a Java peer to its managed handler. This stand-in does the
// part of that binding that can be checked without managed code: every entry of the method table
// must name a native method that the class declares with that JNI signature, or it fails, since
// such an entry would stay unbound.
package mono.android;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class Runtime {
	private Runtime () {}

	public static void register (String managedType, Class<?> type, String methods)
	{
		for (String entry : methods.split ("\n")) {
			if (entry.isEmpty ())
				continue;
			// n_name:(JNI signature):handler[:invoker type]
			String[] parts = entry.split (":", 4);
			if (parts.length < 3 || parts [2].isEmpty ())
				throw new IllegalArgumentException ("Malformed method entry for " + managedType + ": " + entry);
			if (!declaresNative (type, parts [0], parts [1]))
				throw new IllegalArgumentException ("No native method " + parts [0] + parts [1] + " in "
						+ type.getName () + " to bind for " + managedType);
		}
	}

	private static boolean declaresNative (Class<?> type, String name, String signature)
	{
		for (Method method : type.getDeclaredMethods ()) {
			if (method.getName ().equals (name) && Modifier.isNative (method.getModifiers ())
					&& signature.equals (jniSignature (method)))
				return true;
		}
		return false;
	}

	private static String jniSignature (Method method)
	{
		StringBuilder signature = new StringBuilder ("(");
		for (Class<?> parameter : method.getParameterTypes ())
			signature.append (jniType (parameter));
		return signature.append (')').append (jniType (method.getReturnType ())).toString ();
	}

	private static String jniType (Class<?> type)
	{
		if (type.isArray ())
			return type.getName ().replace ('.', '/');
		if (type == void.class) return "V";
		if (type == boolean.class) return "Z";
		if (type == byte.class) return "B";
		if (type == char.class) return "C";
		if (type == short.class) return "S";
		if (type == int.class) return "I";
		if (type == long.class) return "J";
		if (type == float.class) return "F";
		if (type == double.class) return "D";
		return "L" + type.getName ().replace ('.', '/') + ";";
	}
}
