/*
 * The form id is the event source, and getFormId casts it back; each event also keeps the command
 * argument and a result of its own.
 */
package dravedor.erp.gotmodel.event.form;

import dravedor.erp.framework.event.ApplicationEvent;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.form.remote.CommandResult;

/**
 * Form事件基类，事件源为Form编号；监听器可向getCommandResult()追加客户端任务
 */
public abstract class FormEvent extends ApplicationEvent {
	private final CommandArg commandArg;
	/**
	 * Created once per event and never replaced, so tasks appended by several listeners accumulate
	 * on this one object.
	 */
	private final CommandResult commandResult = new CommandResult();

	protected FormEvent(String formId, CommandArg commandArg) {
		super(formId);
		this.commandArg = commandArg;
	}

	public String getFormId() {
		return (String) getSource();
	}

	public CommandArg getCommandArg() {
		return commandArg;
	}

	public CommandResult getCommandResult() {
		return commandResult;
	}
}
