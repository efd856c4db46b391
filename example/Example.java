import com.obvelor.lisa.jdbridge.JDInvoker;
import com.obvelor.lisa.jdbridge.JDProxy;

/** Calls .NET from Java through the bridge: a .NET object, a static method, and a .NET exception. */
public class Example {
	public static void main(String[] args) {
		JDProxy sb = JDProxy.newInstance("mscorlib", "System.Text.StringBuilder", "Hello");
		sb.invoke("Append", ", .NET");
		System.out.println("StringBuilder: " + sb.invoke("ToString") + " (" + sb.invoke("get_Length") + " chars)");
		System.out.println("Math.Max(3, 7) = " + JDInvoker.invoke("mscorlib", "System.Math", "Max", 3, 7));
		try {
			JDInvoker.invoke("mscorlib", "System.Int32", "Parse", "x");
		} catch (RuntimeException e) {
			System.out.println("Int32.Parse(\"x\") threw: " + e.getMessage().split("\n")[0]);
		}
		JDInvoker.stopCLR();
	}
}
