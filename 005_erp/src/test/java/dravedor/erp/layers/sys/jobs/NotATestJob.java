package dravedor.erp.layers.sys.jobs;

/** A class in the jobs package that is no DravedorJob */
public class NotATestJob {

	public String jobDescription() {
		return "不是Job";
	}

	public String execute(String text) {
		return text;
	}
}
