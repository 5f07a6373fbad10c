/*
 * OSGi bundle activator that forwards start and stop, with their BundleContext, to one
 * JavaPluginContextListener created with the activator, so both calls reach the same listener
 * instance.
 */
package dravedor.gdt;

import dravedor.gdt.core.JavaPluginContextListener;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * 插件的Bundle-Activator：启动与停止交给JavaPluginContextListener
 */
public class Activator implements BundleActivator {
	private final JavaPluginContextListener listener = new JavaPluginContextListener();

	@Override
	public void start(BundleContext context) throws Exception {
		listener.start(context);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		listener.stop(context);
	}
}
