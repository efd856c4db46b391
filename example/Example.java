/*
 * Drives .NET from Java: it builds and extends a StringBuilder through a JDProxy, calls a static
 * method, catches a .NET failure as a RuntimeException, and waits for one timer event before
 * stopping the runtime.
 */
import com.obvelor.lisa.jdbridge.JDInvoker;
import com.obvelor.lisa.jdbridge.JDProxy;
import java.util.concurrent.CountDownLatch;

/** Calls .NET from Java through the bridge: a .NET object, a static method, a .NET exception and an event. */
public class Example {
	public static void main(String[] args) throws InterruptedException {
		JDProxy sb = JDProxy.newInstance("mscorlib", "System.Text.StringBuilder", "Hello");
		sb.invoke("Append", ", .NET");
		System.out.println("StringBuilder: " + sb.invoke("ToString") + " (" + sb.invoke("get_Length") + " chars)");
		System.out.println("Math.Max(3, 7) = " + JDInvoker.invoke("mscorlib", "System.Math", "Max", 3, 7));
		try {
			JDInvoker.invoke("mscorlib", "System.Int32", "Parse", "x");
		} catch (RuntimeException e) {
			// Only the first line of the message is printed.
			System.out.println("Int32.Parse(\"x\") threw: " + e.getMessage().split("\n")[0]);
		}
		JDProxy timer = JDProxy.newInstance("System", "System.Timers.Timer", 100.0);
		// With AutoReset off the timer raises Elapsed once, so a latch of one is enough.
		timer.invoke("set_AutoReset", false);
		CountDownLatch fired = new CountDownLatch(1);
		timer.addListener("Elapsed", (proxy, evt, arg) -> {
			System.out.println("Timer event " + evt + ": " + arg);
			fired.countDown();
		});
		timer.invoke("Start");
		// Holds main until the listener has run, so stopCLR cannot come before the event.
		fired.await();
		JDInvoker.stopCLR();
	}
}
