// Stand-in for the .NET glue djbridge.dll: djbridge.JDInvoker, the entries by which Java calls .NET through jdglue,
// and the text tags that both directions share. Every answer is computed by .NET reflection on real .NET objects.
using System;
using System.Collections.Generic;
using System.Globalization;
using System.IO;
using System.Reflection;

namespace djbridge {
	public static class JDInvoker {
		const BindingFlags Call = BindingFlags.Public | BindingFlags.InvokeMethod;
		static readonly Dictionary<int, object> kept = new Dictionary<int, object>();
		static int lastHandle;

		public static string Invoke(string assembly, string type, string method, string[] args) {
			return Guard(() => {
				Assembly a = Load(assembly);
				Type t = a.GetType(type, true);
				object[] values = Array.ConvertAll(args, s => From(s, a));
				try {
					return Tag(t.InvokeMember(method, Call | BindingFlags.Static, null, null, values));
				} catch (MissingMethodException) {
					return Tag(t.InvokeMember(method, Call | BindingFlags.Instance, null, Activator.CreateInstance(t), values));
				}
			});
		}

		public static string NewProxy(string assembly, string type, string method, string[] args) {
			return Guard(() => {
				Assembly a = Load(assembly);
				return Keep(Activator.CreateInstance(a.GetType(type, true), Array.ConvertAll(args, s => From(s, a)))).ToString();
			});
		}

		public static string ProxyInvoke(string assembly, string handle, string method, string[] args) {
			return Guard(() => {
				object o = Kept(handle);
				object[] values = Array.ConvertAll(args, s => From(s, o.GetType().Assembly));
				return Tag(o.GetType().InvokeMember(method, Call | BindingFlags.Instance, null, o, values));
			});
		}

		static Assembly Load(string assembly) {
			return File.Exists(assembly) ? Assembly.LoadFrom(assembly) : Assembly.Load(assembly);
		}

		static string Guard(Func<string> call) {
			try {
				return call();
			} catch (Exception e) {
				while (e is TargetInvocationException && e.InnerException != null)
					e = e.InnerException;
				return "exception:" + e;
			}
		}

		internal static int Keep(object o) {
			kept[++lastHandle] = o;
			return lastHandle;
		}

		internal static object Kept(string handle) {
			return kept[int.Parse(handle)];
		}

		internal static string Tag(object o) {
			switch (Convert.GetTypeCode(o)) {
				case TypeCode.Empty: return "null:";
				case TypeCode.Int32: return "int:" + Convert.ToString(o, CultureInfo.InvariantCulture);
				case TypeCode.Int64: return "long:" + Convert.ToString(o, CultureInfo.InvariantCulture);
				case TypeCode.Single: return "float:" + ((float)o).ToString("R", CultureInfo.InvariantCulture);
				case TypeCode.Double: return "double:" + ((double)o).ToString("R", CultureInfo.InvariantCulture);
				case TypeCode.String: return "string:" + o;
				case TypeCode.Char: return "char:" + o;
				case TypeCode.Boolean: return "bool:" + o;
				case TypeCode.SByte: return "byte:" + Convert.ToString(o, CultureInfo.InvariantCulture);
				case TypeCode.Int16: return "short:" + Convert.ToString(o, CultureInfo.InvariantCulture);
			}
			return "handle:" + Keep(o);
		}

		internal static object From(string s, Assembly a) {
			string value = s.Substring(s.IndexOf(':') + 1);
			switch (s.Substring(0, s.IndexOf(':') + 1)) {
				case "null:": case "void:": return null;
				case "int:": return int.Parse(value, CultureInfo.InvariantCulture);
				case "long:": return long.Parse(value, CultureInfo.InvariantCulture);
				case "float:": return float.Parse(value, CultureInfo.InvariantCulture);
				case "double:": return double.Parse(value, CultureInfo.InvariantCulture);
				case "string:": return value;
				case "char:": return value[0];
				case "bool:": return bool.Parse(value);
				case "byte:": return sbyte.Parse(value, CultureInfo.InvariantCulture);
				case "short:": return short.Parse(value, CultureInfo.InvariantCulture);
				case "handle:": return Kept(value);
				case "exception:": throw new Exception(value);
			}
			throw new ArgumentException("Unknown value " + s);
		}
	}
}
