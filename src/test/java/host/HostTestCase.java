package host;

import com.ansca.corona.CoronaEnvironment;

import kr.co.welrirex.playercore.ShadowCoreLib;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each test runs the app on a fresh host; the process's listeners end with it. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestCase {
	protected Host host;

	@Before
	public void setUpHost() {
		// ShadowCoreLib keeps its state in statics, so it is cleared before each host starts.
		ShadowCoreLib.reset();
		host = new Host(false);
	}

	@After
	public void tearDownHost() {
		host.close();
		CoronaEnvironment.removeAllRuntimeListeners();
	}
}
