package com.galsania.clientes;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Robolectric with the backend stand-in loaded once for the whole JVM, outside the sandbox. */
public class AppRunner extends RobolectricTestRunner {
    public AppRunner(Class<?> test) throws InitializationError { super(test); }

    @Override protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("backend.").build();
    }
}
