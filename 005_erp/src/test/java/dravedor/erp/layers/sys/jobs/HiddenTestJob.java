/*
 * This sample job is left out of the job list because visible() returns false; its execute does
 * nothing.
 */
package dravedor.erp.layers.sys.jobs;

import dravedor.erp.gotmodel.job.DravedorJob;

/** 不列入Job列表的Job */
public class HiddenTestJob implements DravedorJob {

	@Override
	public String jobDescription() {
		return "不出现在列表中";
	}

	@Override
	public boolean visible() {
		return false;
	}

	public void execute() {
	}
}
