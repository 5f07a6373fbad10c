/*
 * Eclipse UI plugin activator that keeps the running instance in a static field. The constructor
 * and start set that field and stop clears it, so getDefault returns null after the plugin stops.
 * switchCurrentLayer passes the new edit scope to the LayerService from ObjectContainer and logs
 * it.
 */
package dravedor.gdt.designer.plugin;

import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.ObjectContainer;

import org.apache.log4j.Logger;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * GOT设计器插件的激活器
 */
public class GOTPlugin extends AbstractUIPlugin {
	private static Logger log = Logger.getLogger(GOTPlugin.class);

	public static final String PLUGIN_ID = "dravedor.gdt.designer";

	private static GOTPlugin plugin;

	public GOTPlugin() {
		plugin = this;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		log.info(String.format("GOT设计器插件启动，版本：%s", getBundle().getVersion()));
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// The reference is cleared before the superclass stops the plugin.
		plugin = null;
		super.stop(context);
	}

	public static GOTPlugin getDefault() {
		return plugin;
	}

	/**
	 * 切换设计器的编辑范围（编辑层、方案、方案插件、用户）
	 */
	public void switchCurrentLayer(String layer, String solution, String solutionPlugin, String userId) {
		// The log line below is reached only if the switch did not throw.
		ObjectContainer.getInstance(LayerService.class).switchEditScope(layer, solution, solutionPlugin, userId);
		log.info(String.format("编辑范围切换为：层%s 方案%s 插件%s 用户%s", layer, solution, solutionPlugin, userId));
	}
}
