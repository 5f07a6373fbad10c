/*
 * Job that returns its text argument unchanged, with fixed descriptions of the job, its parameter
 * and its result.
 */
package dravedor.erp.layers.sys.jobs;

import dravedor.erp.gotmodel.job.DravedorJob;

/**
 * 示例Job：原样返回传入的文字
 */
public class EchoJob implements DravedorJob {

	@Override
	public String jobDescription() {
		return "回显传入的文字";
	}

	@Override
	public String paramDescription() {
		return "任意文字";
	}

	@Override
	public String returnDescription() {
		return "传入的文字";
	}

	public String execute(String text) {
		return text;
	}
}
