/*
 * Event whose source is the data area name string, returned by getDataArea.
 */
package dravedor.erp.framework.event;

public class DataAreaDestroy extends ApplicationEvent{
	public DataAreaDestroy(String dataArea) {
		super(dataArea);
	}
	public String getDataArea(){
		return (String)getSource();
	}
}
