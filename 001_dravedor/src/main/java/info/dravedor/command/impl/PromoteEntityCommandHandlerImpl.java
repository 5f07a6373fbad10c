/*
 * Gives AbstractEntityCommandHandler its operation label, the string "提升".
 */
package info.dravedor.command.impl;

/**
 * 提升实体后刷新工作空间中该实体的GOT与源码目录
 */
public class PromoteEntityCommandHandlerImpl extends AbstractEntityCommandHandler {

	@Override
	protected String getOperation() {
		return "提升";
	}
}
