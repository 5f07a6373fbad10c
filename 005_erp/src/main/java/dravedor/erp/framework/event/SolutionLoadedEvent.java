/*
 * Event whose source is the name of the loaded solution.
 */
package dravedor.erp.framework.event;

public class SolutionLoadedEvent extends ApplicationEvent {
	public SolutionLoadedEvent(String solutionName) {
		super(solutionName);
	}
}
