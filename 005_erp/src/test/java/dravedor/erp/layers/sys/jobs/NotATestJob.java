/*
 * A job-shaped class in the jobs package that does not implement DravedorJob.
 */
package dravedor.erp.layers.sys.jobs;

/** jobs包中不是DravedorJob的类 */
public class NotATestJob {

	public String jobDescription() {
		return "不是Job";
	}

	public String execute(String text) {
		return text;
	}
}
