/*
 * Queues entity change commands for the plugin by appending Command elements to a shared XML file
 * under the container directory. Each public method fixes a command type and calls appendCommand.
 * appendCommand reads the file, or starts a Commands root when the file is missing or empty, adds
 * one element stamped with the current milliseconds, and writes the whole document back.
 * appendCommand is synchronized on the class, so concurrent appends within one JVM do not drop
 * each other's commands.
 */
package dravedor.designer.utils;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.tools.io.FileIOXML;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 向插件（Eclipse）发送实体变更命令：命令追加到&lt;容器目录&gt;/designer/tmp/codelistener/PluginListener.xml，
 * 由插件的文件监听读取并按命令类型分发：
 * &lt;Commands&gt;&lt;Command type="SaveEntity" entityType="Table" entityName="X" [hostingLayer="sys"] time="毫秒"/&gt;&lt;/Commands&gt;
 */
public final class PluginListenerUtils {

	public static void appendSaveEntityCommand(String entityType, String entityName) {
		appendCommand("SaveEntity", entityType, entityName, null);
	}

	public static void appendDeleteEntityCommand(String entityType, String entityName) {
		appendCommand("DeleteEntity", entityType, entityName, null);
	}

	/**
	 * @param hostingLayer 回退后实体所在的层
	 */
	public static void appendRevertEntityCommand(String entityType, String entityName, String hostingLayer) {
		// The type string written to the file for this command is ReverEntity, exactly as it
		// stands.
		appendCommand("ReverEntity", entityType, entityName, hostingLayer);
	}

	/**
	 * @param hostingLayer 提升前实体所在的层
	 */
	public static void appendPromoteEntity(String entityType, String entityName, String hostingLayer) {
		appendCommand("PromoteEntity", entityType, entityName, hostingLayer);
	}

	private static synchronized void appendCommand(String type, String entityType, String entityName, String hostingLayer) {
		File file = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir(),
				"designer/tmp/codelistener/PluginListener.xml");
		// A zero-length file is treated like a missing one and gets a fresh Commands root.
		Document document = file.isFile() && file.length() > 0 ? FileUtils.readFileToDocument(file)
				: DocumentHelper.createDocument(DocumentHelper.createElement("Commands"));
		Element command = document.getRootElement().addElement("Command").addAttribute("type", type)
				.addAttribute("entityType", entityType).addAttribute("entityName", entityName);
		// Only the revert and promote commands pass a hostingLayer; save and delete pass null, so
		// the attribute is left out for them.
		if (hostingLayer != null) {
			command.addAttribute("hostingLayer", hostingLayer);
		}
		// The timestamp lets each command be told apart from earlier ones with the same type and
		// entity.
		command.addAttribute("time", Long.toString(System.currentTimeMillis()));
		FileIOXML.saveDocument(file.getAbsolutePath(), document);
	}
}
