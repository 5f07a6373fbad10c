package dravedor.designer.services.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dravedor.designer.core.DesignerServer;
import dravedor.designer.core.SampleDravedorDir;
import dravedor.designer.core.plugin.SolutionPluginFactory;
import dravedor.designer.services.LayerService;
import dravedor.designer.services.SolutionService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.extension.SolutionExtensionResolver;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionResolver;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 通过SolutionService创建、打包方案，为打包部署的方案创建、打包扩展，创建方案插件
 */
public class SolutionServiceImplTest {
	private static final String SOLUTION = "dsg.crm";
	private static File dir;

	@BeforeClass
	public static void start() throws Exception {
		dir = SampleDravedorDir.create();
		DesignerServer.start(dir);
	}

	@AfterClass
	public static void clean() {
		SampleDravedorDir.deleteQuietly(dir);
	}

	@Test
	public void createdSolutionIsPackedExtendedAndGetsAPlugin() throws Exception {
		SolutionService solutionService = ObjectContainer.getInstance(SolutionService.class);
		File layers = new File(dir, SampleDravedorDir.WEB_APP + "/WEB-INF/layers");
		File bak = new File(dir, "BakProject");

		solutionService.createSolution(SOLUTION, "设计器测试方案", false, false);
		File solutionDir = new File(layers, "app/" + SOLUTION);
		SolutionResolver solutionResolver = ObjectContainer.getInstance(SolutionResolver.class);
		assertEquals(SolutionDeploymentMode.Source, solutionResolver.resolveSolution(solutionDir).getDeploymentMode());

		solutionService.packSolution(SOLUTION, "1.1");
		File app = new File(bak, SOLUTION + ".app");
		SolutionDefinition packed = solutionResolver.resolveSolution(app);
		assertEquals(SOLUTION, packed.getSolutionName());
		assertEquals(SolutionDeploymentMode.Package, packed.getDeploymentMode());
		assertEquals("1.1", packed.getSolutionVersion());

		// 以方案包替换方案源码部署，重新加载后方案为打包形式部署
		FileUtils.deleteDirectory(solutionDir);
		FileUtils.copyFileToDirectory(app, new File(layers, "app"));
		DesignerServer.reloadGOT();
		assertEquals(SolutionDeploymentMode.Package,
				ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(SOLUTION).getDeploymentMode());

		solutionService.createSolutionExtension(SOLUTION);
		assertEquals(Arrays.asList("sys", "ent", "app", "ext"), ObjectContainer.getInstance(LayerService.class).getLayers());
		solutionService.packSolutionExtension(SOLUTION, "1.2");
		SolutionExtensionDefinition extension = ObjectContainer.getInstance(SolutionExtensionResolver.class)
				.resolveSolutionExtension(new File(bak, SOLUTION + ".app.ext"));
		assertEquals(SOLUTION, extension.getSolutionName());
		assertEquals(SolutionExtensionDeploymentMode.Package, extension.getDeploymentMode());
		assertEquals("1.2", extension.getExtensionVersion());

		ObjectContainer.getInstance(SolutionPluginFactory.class).createSolutionPlugin(SOLUTION, "dsg.crmplus", "设计器测试插件");
		SolutionPluginDefinition plugin = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin("dsg.crmplus");
		assertEquals(SOLUTION, plugin.getSolutionName());
		assertEquals(SolutionPluginDeploymentMode.Source, plugin.getDeploymentMode());
		assertTrue(new File(dir, "Project/Server/LayerProject/plg_dsg.crmplus").isDirectory());
		assertEquals(Arrays.asList("sys", "ent", "app", "plg", "ext"), ObjectContainer.getInstance(LayerService.class).getLayers());
	}
}
