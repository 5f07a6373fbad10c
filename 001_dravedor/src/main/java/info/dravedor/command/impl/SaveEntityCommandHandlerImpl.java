/*
 * Gives AbstractEntityCommandHandler its operation label, the string "保存".
 */
package info.dravedor.command.impl;

/**
 * 保存实体后刷新工作空间中该实体的GOT与源码目录
 */
public class SaveEntityCommandHandlerImpl extends AbstractEntityCommandHandler {

	@Override
	protected String getOperation() {
		return "保存";
	}
}
