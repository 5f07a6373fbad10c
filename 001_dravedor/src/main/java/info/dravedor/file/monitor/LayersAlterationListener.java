/*
 * Keeps the layer chain in step with directories under the layers root. A Layer.xml created in a
 * layer directory, or in its model directory, triggers a re-resolve and a CreateLayer command. A
 * change to such a file only re-resolves. Deleting a known layer's directory directly under the
 * root, other than the three solution layers, re-resolves and dispatches DestroyLayer. Errors are
 * logged and not passed back to the monitor.
 */
package info.dravedor.file.monitor;

import dravedor.erp.framework.core.LayerConstants;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;

import info.dravedor.command.Command;
import info.dravedor.command.CommandDispatcher;
import info.dravedor.command.CommandType;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.log4j.Logger;

/**
 * 层部署根目录的监听：层目录下出现Layer.xml（层目录或其model目录中）时重新解析层链并分发新建层命令，
 * Layer.xml修改时重新解析层链，层链中的层目录删除时重新解析层链并分发销毁层命令
 */
public class LayersAlterationListener extends FileAlterationListenerAdaptor {
	private static Logger log = Logger.getLogger(LayersAlterationListener.class);

	@Override
	public void onFileCreate(File file) {
		File layerDir = getLayerDir(file);
		if (layerDir != null) {
			resolveAndDispatch(CommandType.CreateLayer, layerDir.getName());
		}
	}

	@Override
	public void onFileChange(File file) {
		if (getLayerDir(file) != null) {
			try {
				ObjectContainer.getInstance(LayerDefinationManager.class).resolveLayers();
			} catch (Exception e) {
				log.error(String.format("重新解析层链错误：%s", file), e);
			}
		}
	}

	@Override
	public void onDirectoryDelete(File directory) {
		// layerExists is asked before resolveLayers runs, so the deleted layer is checked against
		// the chain as it stood before the deletion.
		if (isLayersRoot(directory.getParentFile())
				&& ObjectContainer.getInstance(LayerDefinationManager.class).layerExists(directory.getName()) && !Arrays.asList(LayerConstants.SOLUTION_LAYER, LayerConstants.SOLUTION_PLUGIN_LAYER,
				LayerConstants.SOLUTION_EXTENSION_LAYER).contains(directory.getName())) {
			resolveAndDispatch(CommandType.DestroyLayer, directory.getName());
		}
	}

	private void resolveAndDispatch(CommandType commandType, String layerName) {
		try {
			// Resolving first lets the command handler see the updated chain.
			ObjectContainer.getInstance(LayerDefinationManager.class).resolveLayers();
			// setParameter returns the command itself, which allows the chained construction.
			Command command = new Command(commandType).setParameter("layerName", layerName);
			if (!CommandDispatcher.getDefault().dispatcher(command)) {
				log.warn(String.format("命令未处理成功：%s", command));
			}
		} catch (Exception e) {
			log.error(String.format("处理%s层的%s命令错误", layerName, commandType), e);
		}
	}

	/**
	 * @return 层定义文件所在的层目录，不是层定义文件时返回null
	 */
	private File getLayerDir(File file) {
		if (!LayerConstants.LAYER_CONFIG_FILE.equals(file.getName())) {
			return null;
		}
		File layerDir = file.getParentFile();
		if (LayerConstants.LAYER_MODEL_DIR_NAME.equals(layerDir.getName()) && !isLayersRoot(layerDir.getParentFile())) {
			layerDir = layerDir.getParentFile();
		}
		// Any Layer.xml deeper in the tree, or outside the root, gives null.
		return isLayersRoot(layerDir.getParentFile()) ? layerDir : null;
	}

	private boolean isLayersRoot(File dir) {
		// Compares absolute files, so relative and absolute spellings of the root match. A null
		// parent, as for a filesystem root, gives false.
		return dir != null && dir.getAbsoluteFile().equals(ObjectContainer.getInstance(LayerLocator.class).getLayersRoot().getAbsoluteFile());
	}
}
