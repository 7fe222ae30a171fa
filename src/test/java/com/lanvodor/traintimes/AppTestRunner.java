package com.lanvodor.traintimes;

import java.util.TimeZone;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, with the server stand-in kept out of the sandboxes so that every test
 * class, whatever its configuration, shares the one server on port 80, and with the JVM's time
 * zone back after each test (TestSupport.setClock changes it).
 */
public class AppTestRunner extends RobolectricTestRunner {
	static final TimeZone ZONE = TimeZone.getDefault();

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("com.lanvodor.traintimes.stubs")
				.build();
	}

	@Override
	protected void finallyAfterTest(FrameworkMethod method) {
		TimeZone.setDefault(ZONE);
		super.finallyAfterTest(method);
	}
}
