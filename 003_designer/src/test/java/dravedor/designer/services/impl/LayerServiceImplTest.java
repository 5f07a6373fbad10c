/*
 * Takes one custom layer through its whole life with LayerService and GOTService: create it below
 * app, make it the edit scope, save a table into it, pack it into a .lyr file, resolve that file,
 * then recycle the layer. The package is checked by copying the .lyr, together with the sys and
 * ent directories, into a fresh layers root, so that its lower layer ent also resolves. Recycling
 * must remove the table, the layer's directories and the entity.
 */
package dravedor.designer.services.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dravedor.designer.core.DesignerServer;
import dravedor.designer.core.LayerChainContext;
import dravedor.designer.core.SampleDravedorDir;
import dravedor.designer.core.TestEntities;
import dravedor.designer.services.GOTService;
import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.LayerResolverImpl;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 通过LayerService创建层、切换编辑范围、打包层（层包解析为打包形式部署的层）、回收层
 */
public class LayerServiceImplTest {
	private static final String LAYER = "dsg";
	private static final String TABLE = "DsgTable";
	private static File dir;

	@BeforeClass
	public static void start() throws Exception {
		SampleDravedorDir.dropTable(TABLE);
		dir = SampleDravedorDir.create();
		DesignerServer.start(dir);
	}

	@AfterClass
	public static void clean() throws Exception {
		SampleDravedorDir.dropTable(TABLE);
		SampleDravedorDir.deleteQuietly(dir);
	}

	@Test
	public void createdLayerIsEditedPackedAndRecycled() throws Exception {
		LayerService layerService = ObjectContainer.getInstance(LayerService.class);
		GOTService gotService = ObjectContainer.getInstance(GOTService.class);
		File layers = new File(dir, SampleDravedorDir.WEB_APP + "/WEB-INF/layers");

		// The new layer is placed below app, so the order reads sys, ent, dsg, app.
		layerService.createLayer("", LAYER, "设计器测试层", true);
		assertEquals(Arrays.asList("sys", "ent", LAYER, "app"), layerService.getLayers());
		layerService.switchEditScope(LAYER, null, null, "admin");
		assertEquals(LAYER, LayerChainContext.getCurrentLayer());
		String tableId = gotService.getEntityId(EntityType.Table);
		// The table is saved into layer dsg, and its database table exists right away.
		gotService.saveEntity(TestEntities.table(tableId, TABLE, LAYER));
		assertTrue(SampleDravedorDir.tableExists(TABLE));

		// Version 1.1 is stored in the package and read back from the resolved definition below.
		layerService.packLayer(LAYER, "1.1", false);
		File lyr = new File(dir, "BakProject/layer_" + LAYER + ".lyr");
		assertTrue(lyr.isFile());
		// 层包与下层一起放在另一个层部署根目录下，解析为打包形式部署的层
		File packedLayers = Files.createTempDirectory("layers").toFile();
		FileUtils.copyDirectoryToDirectory(new File(layers, "sys"), packedLayers);
		FileUtils.copyDirectoryToDirectory(new File(layers, "ent"), packedLayers);
		FileUtils.copyFileToDirectory(lyr, packedLayers);
		List<LayerDefination> chain = new LayerResolverImpl().resolveLayers(packedLayers.getAbsolutePath());
		// The resolver returns the top layer first, so index 0 is dsg, with ent as its lower
		// layer.
		LayerDefination packed = chain.get(0);
		assertEquals(LAYER, packed.getLayerName());
		assertEquals(LayerDeploymentMode.Package, packed.getDeploymentMode());
		assertEquals("1.1", packed.getLayerVersion());
		assertEquals("ent", packed.getLowerLayer());
		assertTrue(packed.getEntityDocumentMap(EntityType.Table).containsKey(tableId));
		SampleDravedorDir.deleteQuietly(packedLayers);

		// Editing moves back to sys before the layer is recycled; recycleLayer returns a list that
		// here holds just DsgTable.
		layerService.switchEditScope("sys", null, null, "admin");
		assertEquals(Collections.singletonList(TABLE), layerService.recycleLayer(LAYER));
		assertFalse(SampleDravedorDir.tableExists(TABLE));
		assertFalse(new File(layers, LAYER).exists());
		assertFalse(new File(dir, "Project/Server/LayerProject/layer_" + LAYER).exists());
		assertEquals(Arrays.asList("sys", "ent", "app"), layerService.getLayers());
		assertNull(gotService.getEntity(tableId));
	}
}
