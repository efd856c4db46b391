// Stand-in for djbridge.DJInvoker in the .NET glue: the calls by which .NET code uses Java objects through jdglue
// (the entries of Java's DJInvoker), and OnProxyCallback, which answers each call on a Java interface proxy
// made by DJInvoker.newImplProxy from the .NET object kept under its handle.
using System;
using System.Reflection;
using System.Runtime.CompilerServices;

namespace djbridge {
	// A Java object that .NET holds: its key among the Java objects that Java's DJInvoker keeps.
	public class JavaObject {
		public readonly string Key;

		public JavaObject(string key) {
			Key = key;
		}
	}

	public static class DJInvoker {
		[MethodImpl(MethodImplOptions.InternalCall)]
		static extern string CallJava(string entry, string clazz, string method, string[] args);

		public static object Invoke(string clazz, string method, params object[] args) {
			return Answer(CallJava("invoke", clazz, method, Tags(args)));
		}

		public static JavaObject NewProxy(string clazz, params object[] args) {
			return Key(CallJava("newProxy", clazz, "<init>", Tags(args)));
		}

		public static object ProxyInvoke(JavaObject o, string method, params object[] args) {
			return Answer(CallJava("proxyInvoke", o.Key, method, Tags(args)));
		}

		public static JavaObject NewImplProxy(string ifc, object target) {
			return Key(CallJava("newImplProxy", ifc, "", new[] { JDInvoker.Keep(target).ToString() }));
		}

		// A Java method called on the proxy runs the same-named method (PascalCase) of the kept .NET object.
		public static object OnProxyCallback(string ifc, string method, int handle, params object[] args) {
			object o = JDInvoker.Kept(handle.ToString());
			return o.GetType().InvokeMember(char.ToUpperInvariant(method[0]) + method.Substring(1),
				BindingFlags.Public | BindingFlags.Instance | BindingFlags.InvokeMethod, null, o, args);
		}

		static string[] Tags(object[] args) {
			return Array.ConvertAll(args, a => a is JavaObject ? "handle:" + ((JavaObject)a).Key : JDInvoker.Tag(a));
		}

		static object Answer(string answer) {
			return JDInvoker.From(answer, typeof(DJInvoker).Assembly, false);
		}

		static JavaObject Key(string answer) {
			if (answer.StartsWith("exception:"))
				Answer(answer);
			return new JavaObject(answer);
		}
	}
}
