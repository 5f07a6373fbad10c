/*
 * Event carrying a solution name, stored both as its source and as a field.
 */
package dravedor.erp.framework.event;

public class SolutionUnLoadingEvent extends ApplicationEvent {
	private String solutinName;
	public SolutionUnLoadingEvent(String solutionName) {
		super(solutionName);
		this.solutinName = solutionName;
	}
	public String getSolutinName() {
		return solutinName;
	}
}
