// Stand-in for the .NET glue djbridge.dll: djbridge.JDInvoker, the entries by which Java calls .NET through jdglue,
// and the text tags that both directions share. Every answer is computed by .NET reflection on real .NET objects.
using System;
using System.Collections;
using System.Collections.Generic;
using System.Globalization;
using System.IO;
using System.Linq;
using System.Reflection;
using System.Runtime.CompilerServices;
using System.Text;
using System.Text.RegularExpressions;
using System.Xml;
using System.Xml.Serialization;

namespace djbridge {
	public static class JDInvoker {
		const BindingFlags Call = BindingFlags.Public | BindingFlags.InvokeMethod;
		static readonly Dictionary<int, object> kept = new Dictionary<int, object>();
		static readonly Dictionary<string, Delegate> callbacks = new Dictionary<string, Delegate>();
		static readonly HashSet<Type> dataTypes = new HashSet<Type>();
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

		public static string AddCallback(string assembly, string handle, string evt, string[] args) {
			return Subscribe(handle, evt, args[0], true);
		}

		public static string RemoveCallback(string assembly, string handle, string evt, string[] args) {
			return Subscribe(handle, evt, args[0], false);
		}

		[MethodImpl(MethodImplOptions.InternalCall)]
		static extern void OnProxyCallback(int proxyHandle, int callbackHandle, string evt, string arg);

		// While subscribed, each firing of the event reaches Java's JDInvoker.onProxyCallback through jdglue.
		static string Subscribe(string handle, string evt, string callback, bool add) {
			return Guard(() => {
				object o = Kept(handle);
				EventInfo e = o.GetType().GetEvent(evt);
				if (e == null)
					throw new MissingMemberException(o.GetType().FullName, evt);
				string key = handle + " " + evt + " " + callback;
				Delegate d;
				if (add) {
					Action<object, EventArgs> fire = (sender, arg) => OnProxyCallback(int.Parse(handle), int.Parse(callback), evt, Convert.ToString(arg));
					e.AddEventHandler(o, callbacks[key] = Delegate.CreateDelegate(e.EventHandlerType, fire.Target, fire.Method));
				} else if (callbacks.TryGetValue(key, out d)) {
					e.RemoveEventHandler(o, d);
					callbacks.Remove(key);
				}
				return "null:";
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
			if (o is IDictionary) {
				var map = new StringBuilder("map:");
				foreach (DictionaryEntry e in (IDictionary)o)
					map.Append("<key>").Append(Tag(e.Key)).Append("</key><value>").Append(Tag(e.Value)).Append("</value>");
				return map.ToString();
			}
			if (o is IList) {
				var list = new StringBuilder("list:");
				foreach (object item in (IList)o)
					list.Append("<item>").Append(Tag(item)).Append("</item>");
				return list.ToString();
			}
			if (dataTypes.Contains(o.GetType())) {
				var xml = new StringWriter();
				var noNamespaces = new XmlSerializerNamespaces();
				noNamespaces.Add("", "");
				using (XmlWriter writer = XmlWriter.Create(xml, new XmlWriterSettings { OmitXmlDeclaration = true }))
					new XmlSerializer(o.GetType()).Serialize(writer, o, noNamespaces);
				return "<?xml version=\"1.0\"?>" + xml;
			}
			return "handle:" + Keep(o);
		}

		internal static object From(string s, Assembly a, bool byValue = true) {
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
				case "list:": return Items(value, "<item>|</item>", a, byValue);
				case "array:": return Items(value, @"\[\[|\]\]", a, byValue).ToArray();
				case "map:":
					List<object> pairs = Items(value, "<key>|</key>|<value>|</value>", a, byValue);
					var map = new Dictionary<object, object>();
					for (int i = 0; i < pairs.Count; i += 2)
						map[pairs[i]] = pairs[i + 1];
					return map;
			}
			return FromXml(value, a, byValue);
		}

		static List<object> Items(string value, string separators, Assembly a, bool byValue) {
			string[] parts = Regex.Split(value, separators);
			var items = new List<object>();
			for (int i = 1; i < parts.Length; i += 2)
				items.Add(From(parts[i], a, byValue));
			return items;
		}

		// A Java data object (XStream's XML, the simple class name as root) arrives as the .NET type of that name;
		// byValue: that type goes back by value, as the caller's XStream knows its alias.
		static object FromXml(string xml, Assembly a, bool byValue) {
			XmlReader reader = XmlReader.Create(new StringReader(xml));
			reader.MoveToContent();
			Type type = new[] { a }.Concat(AppDomain.CurrentDomain.GetAssemblies()).Where(x => !x.IsDynamic)
				.SelectMany(x => x.GetExportedTypes()).FirstOrDefault(t => t.Name == reader.Name);
			if (type == null)
				throw new TypeLoadException("No .NET type is named " + reader.Name);
			object o = new XmlSerializer(type).Deserialize(reader);
			if (byValue)
				dataTypes.Add(type);
			return o;
		}
	}
}
