/*
 * Gives AbstractEntityCommandHandler its operation label, the string "回退".
 */
package info.dravedor.command.impl;

/**
 * 回退实体后刷新工作空间中该实体的GOT与源码目录
 */
public class ReverEntityCommandHandlerImpl extends AbstractEntityCommandHandler {

	@Override
	protected String getOperation() {
		return "回退";
	}
}
