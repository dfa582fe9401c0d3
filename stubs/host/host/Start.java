// The start: runs the app under Robolectric as its Android host. The manifest's application is
// created, the Corona activity launched with the Lua script given by -Dscript, and the host keeps
// the device running (Host) until the script ends; then the activities are paused and destroyed.
// The content-server stand-in runs meanwhile, serving -Dcontent (default stubs/content).
package host;

import com.ansca.corona.CoronaEnvironment;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Request.method(Start.class, "start"));
		for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		ContentServer server = new ContentServer(new File(System.getProperty("content", "stubs/content")));
		Host host = new Host(true);
		try {
			host.launch(System.getProperty("script"));
			Object[] results = host.await(host.corona.get().getGame(), 600000);
			System.out.println("[host] script ended" + (results.length > 0 ? " with " + Arrays.toString(results) : ""));
		} catch (Exception e) {
			System.out.println("[host] script failed: " + e);
		} finally {
			host.close();
			CoronaEnvironment.removeAllRuntimeListeners();
			server.stop();
		}
	}
}
