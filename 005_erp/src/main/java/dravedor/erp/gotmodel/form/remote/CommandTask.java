/*
 * One client task, made of a command string, a target name and an argument, built empty or all at
 * once.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * 客户端执行的一个任务：命令、目标（控件或数据源名称）及参数
 */
public class CommandTask implements Serializable {
	private static final long serialVersionUID = 1L;

	public String cmd;
	public String name;
	public Object arg;

	public CommandTask() {
	}

	public CommandTask(String cmd, String name, Object arg) {
		this.cmd = cmd;
		this.name = name;
		this.arg = arg;
	}
}
