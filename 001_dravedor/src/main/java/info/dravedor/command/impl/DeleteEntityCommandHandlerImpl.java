/*
 * Gives AbstractEntityCommandHandler its operation label, the string "删除".
 */
package info.dravedor.command.impl;

/**
 * 删除实体后刷新工作空间中该实体的GOT与源码目录
 */
public class DeleteEntityCommandHandlerImpl extends AbstractEntityCommandHandler {

	@Override
	protected String getOperation() {
		return "删除";
	}
}
