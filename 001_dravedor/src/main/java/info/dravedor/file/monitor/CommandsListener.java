/*
 * Rereads the whole command document on every create or change event. It dispatches only Command
 * elements not handled before, turning every attribute except type into a command parameter.
 * Deduplication uses the element's full XML text, so an identical element seen again is skipped.
 * Deleting the file clears that memory.
 */
package info.dravedor.file.monitor;

import dravedor.erp.framework.util.FileUtils;

import info.dravedor.command.Command;
import info.dravedor.command.CommandDispatcher;
import info.dravedor.command.CommandType;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * PluginListener.xml的监听：设计器把实体变更命令追加到该文件
 * （&lt;Commands&gt;&lt;Command type="SaveEntity" entityType="Table" entityName="X" [hostingLayer="sys"] time="毫秒"/&gt;&lt;/Commands&gt;），
 * 文件新增或修改时分发尚未处理过的命令；监听开始前写入的命令已过时，不再处理
 */
public class CommandsListener extends CommandFileListener {
	private static Logger log = Logger.getLogger(CommandsListener.class);

	/**
	 * Taken when the listener is constructed; commands whose time attribute is earlier than this
	 * are ignored.
	 */
	private final long startTime = System.currentTimeMillis();

	/** 已分发的命令 */
	private final Set<String> dispatched = new HashSet<String>();

	@Override
	public void onFileDelete(File file) {
		dispatched.clear();
	}

	@Override
	protected void dispatch(File file) {
		Document document;
		try {
			document = FileUtils.readFileToDocument(file);
		} catch (Exception e) {
			// 设计器正在写入，写完后文件再次变化时处理
			log.debug(String.format("命令文件尚不完整：%s", file), e);
			// Returns without marking anything as dispatched, so the next change event rereads the
			// whole file.
			return;
		}
		for (Object node : document.getRootElement().elements("Command")) {
			Element element = (Element) node;
			// A missing or non-numeric time parses to 0 and is skipped. add runs only for recent
			// commands and returns false for one already dispatched. The element is marked before
			// it is processed, so a command that fails is not retried.
			if (NumberUtils.toLong(element.attributeValue("time")) < startTime || !dispatched.add(element.asXML())) {
				continue;
			}
			try {
				// An unknown type makes valueOf throw. That is logged for this element only, and
				// the loop goes on to the next.
				Command command = new Command(CommandType.valueOf(element.attributeValue("type")));
				for (Object attribute : element.attributes()) {
					if (!"type".equals(((Attribute) attribute).getName())) {
						command.setParameter(((Attribute) attribute).getName(), ((Attribute) attribute).getValue());
					}
				}
				if (!CommandDispatcher.getDefault().dispatcher(command)) {
					log.warn(String.format("命令未处理成功：%s", command));
				}
			} catch (Exception e) {
				log.error(String.format("处理命令错误：%s", element.asXML()), e);
			}
		}
	}
}
