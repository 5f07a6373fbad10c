/*
 * Passes the form id and command argument to FormEvent unchanged; listeners read both through the
 * base getters.
 */
package dravedor.erp.gotmodel.event.form;

import dravedor.erp.gotmodel.form.remote.CommandArg;

/**
 * 打开Form，执行beforeInit之前
 */
public class BeforeInitEvent extends FormEvent {
	public BeforeInitEvent(String formId, CommandArg commandArg) {
		super(formId, commandArg);
	}
}
