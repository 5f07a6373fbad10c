/*
 * Handles the layer-creation command by passing the required layerName to
 * IDEProjectManager.createLayer and logging the step. Any exception is logged together with the
 * command and reported as false.
 */
package info.dravedor.command.impl;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.gdt.core.IDEProjectManager;

import info.dravedor.command.Command;
import info.dravedor.command.CommandHandler;

import org.apache.log4j.Logger;

/**
 * 新建层：在层源码工程中加入该层的源码目录、类文件链接与用户库
 */
public class CreateLayerCommandHandlerImpl implements CommandHandler {
	private static Logger log = Logger.getLogger(CreateLayerCommandHandlerImpl.class);

	@Override
	public boolean handle(Command command) {
		try {
			String layerName = command.getRequiredParameter("layerName");
			log.info(String.format("层源码工程加入%s层", layerName));
			ObjectContainer.getInstance(IDEProjectManager.class).createLayer(layerName);
			return true;
		} catch (Exception e) {
			log.error(String.format("处理命令错误：%s", command), e);
			return false;
		}
	}
}
