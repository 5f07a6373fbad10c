/*
 * Event carrying a solution name, which is also its source, and the names of that solution's
 * plugins.
 */
package dravedor.erp.framework.event;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public class SolutionUnLoadedEvent extends ApplicationEvent {
	private String solutinName;
	private Collection<String> solutionPluginNames = new HashSet<>();
	public SolutionUnLoadedEvent(String solutionName, Collection<String> solutionPluginNames) {
		super(solutionName);
		this.solutinName = solutionName;
		if(solutionPluginNames != null){
			// The names are copied into a HashSet, so duplicates collapse and later changes to the
			// caller's collection do not show. A null collection leaves the set empty.
			this.solutionPluginNames.addAll(solutionPluginNames);
		}
	}
	public String getSolutinName() {
		return solutinName;
	}
	public Collection<String> getSolutionPluginNames(){
		return Collections.unmodifiableCollection(solutionPluginNames);
	}
}
