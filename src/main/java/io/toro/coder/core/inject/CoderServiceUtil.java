package io.toro.coder.core.inject;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * Looks up OSGi services.
 */
public final class CoderServiceUtil {

    private CoderServiceUtil() {
    }

    /**
     * The service registered under the class, or null when there is none.
     */
    public static <T> T getBundleService(Class<T> serviceClass) {
        BundleContext context = FrameworkUtil.getBundle(CoderServiceUtil.class).getBundleContext();
        ServiceReference<T> reference = context.getServiceReference(serviceClass);
        return reference == null ? null : context.getService(reference);
    }
}
