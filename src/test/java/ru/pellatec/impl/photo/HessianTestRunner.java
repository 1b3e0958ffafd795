package ru.pellatec.impl.photo;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with Hessian left to the class path's loader. Hessian checks the serializers that
 * every parent loader lists; a sandbox copy of Hessian fails that check, as its parent holds
 * another copy.
 */
public class HessianTestRunner extends RobolectricTestRunner {

    public HessianTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("com.caucho.")
                // a class too, as only classes tell the cached sandboxes apart
                .doNotAcquireClass("com.caucho.hessian.io.Serializer").build();
    }
}
