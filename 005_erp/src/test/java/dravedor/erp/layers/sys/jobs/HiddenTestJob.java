package dravedor.erp.layers.sys.jobs;

import dravedor.erp.gotmodel.job.DravedorJob;

/** A job left out of the job list */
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
