/*
 * Collects, in order, the tasks the client will run after a server call. Each helper adds one
 * CommandTask with its command string, target name and argument.
 */
package dravedor.erp.gotmodel.form.remote;

import dravedor.erp.gotmodel.form.plugins.radio.RadioRefreshArg;
import dravedor.erp.gotmodel.query.QueryTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 服务端处理结果：按顺序交由客户端执行的任务
 */
public class CommandResult implements Serializable {
	private static final long serialVersionUID = 1L;

	public List<CommandTask> tasks = new ArrayList<>();

	/**
	 * 追加另一结果的任务
	 */
	public void appendCommandResult(CommandResult result) {
		// Tolerates a null result or a null task list; the other result's tasks are added by
		// reference, after the existing ones.
		if (result != null && result.tasks != null) {
			tasks.addAll(result.tasks);
		}
	}

	/**
	 * 设置控件的值
	 */
	public void doWriteEditor(String editorName, Object value) {
		tasks.add(new CommandTask("writeEditor", editorName, value));
	}

	/**
	 * 以当前查询重新查询当前数据源组
	 */
	public void executeQuery() {
		// The task has no target name and no argument.
		tasks.add(new CommandTask("executeQuery", null, null));
	}

	/**
	 * 替换当前数据源组的查询
	 */
	public void updateCurrentQuery(QueryTable queryTable) {
		// The target name is the query table's alias, and the task carries the whole table as its
		// argument.
		tasks.add(new CommandTask("updateQuery", queryTable.aliasName, queryTable));
	}

	public void refreshPlugin_Radio(String pluginName, RadioRefreshArg arg) {
		tasks.add(new CommandTask("refreshPlugin_Radio", pluginName, arg));
	}
}
