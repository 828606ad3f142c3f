package testsupport;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The runner for every Robolectric test and the launcher: it leaves org.apache.http to the
 * class path (httpclient 4.5), so that android-all's own copies of some of its classes don't
 * break https inside the sandbox. It also leaves the stand-in platform server (package
 * platformserver) to the class path, so tests, the launcher and the SDK share one server.
 */
public class PlatformTestRunner extends RobolectricTestRunner {
	public PlatformTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod m) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(m)).doNotAcquirePackage("org.apache.http")
				.doNotAcquirePackage("platformserver").build();
	}
}
