/*
 * Hands the form id and command argument straight to FormEvent and adds no state of its own.
 */
package dravedor.erp.gotmodel.event.form;

import dravedor.erp.gotmodel.form.remote.CommandArg;

/**
 * 打开Form，执行afterInit之前
 */
public class AfterInitEvent extends FormEvent {
	public AfterInitEvent(String formId, CommandArg commandArg) {
		super(formId, commandArg);
	}
}
