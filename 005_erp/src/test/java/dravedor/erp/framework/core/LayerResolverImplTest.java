/*
 * layer writes a Layer.xml that names a layer and the layer below it. chain resolves the temporary
 * root and renders each layer as "name<lower>upper", listed from the top layer down to the root.
 * The tests show which directories join the chain and which inputs make resolution fail.
 */
package dravedor.erp.framework.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 层链按各层Layer.xml的下层名称连接：不在链上的层被忽略，方案类层只在app存在时加在链顶；链断或分叉时解析失败
 */
public class LayerResolverImplTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private void layer(String dir, String name, String lowerLayer) throws Exception {
		FileUtils.write(new File(folder.getRoot(), dir + "/Layer.xml"), String.format(
				"<layer><name>%s</name><lowerLayer>%s</lowerLayer></layer>", name, lowerLayer), StandardCharsets.UTF_8);
	}

	private List<String> chain() throws Exception {
		return new LayerResolverImpl().resolveLayers(folder.getRoot().getAbsolutePath()).stream()
				.map(layer -> layer.getLayerName() + "<" + layer.getLowerLayer() + ">" + layer.getUpperLayer())
				.collect(Collectors.toList());
	}

	@Test
	public void linksLayersFromRootUpAndSkipsUnlinkedOnes() throws Exception {
		// sys is the root and obj sits on it; abc points at zzz, which does not exist, so abc is
		// left out of the chain.
		layer("sys", "sys", LayerConstants.NO_MORE_LAYER);
		layer("obj", "obj", "sys");
		layer("abc", "abc", "zzz");
		new File(folder.getRoot(), "notes").mkdirs();
		// app and ext have no Layer.xml yet still join above obj, and notes is ignored.
		new File(folder.getRoot(), "app").mkdirs();
		new File(folder.getRoot(), "ext").mkdirs();

		String none = LayerConstants.NO_MORE_LAYER;
		// Worked result: ext is on top with no upper layer, followed by app, obj and sys, and each
		// entry names its neighbours.
		assertEquals(List.of("ext<app>" + none, "app<obj>ext", "obj<sys>app", "sys<" + none + ">obj"), chain());
	}

	@Test
	public void solutionPluginLayerNeedsSolutionLayer() throws Exception {
		layer("sys", "sys", LayerConstants.NO_MORE_LAYER);
		// Without an app directory, plg is not added, so sys is alone with no layer above or below
		// it.
		new File(folder.getRoot(), "plg").mkdirs();

		assertEquals(List.of("sys<" + LayerConstants.NO_MORE_LAYER + ">" + LayerConstants.NO_MORE_LAYER), chain());
	}

	@Test
	public void refusesChainWithoutRootOrWithFork() throws Exception {
		layer("obj", "obj", "sys");
		// obj points at sys, which does not exist yet, so there is no root.
		assertThrows(ERPException.class, this::chain);

		layer("sys", "sys", LayerConstants.NO_MORE_LAYER);
		layer("iny", "iny", "sys");
		// With sys added, both obj and iny sit on sys, which is a fork, so resolution fails again.
		assertThrows(ERPException.class, this::chain);
	}
}
