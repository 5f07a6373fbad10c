/*
 * Serializable instruction for refreshing an HTML view: opr names the operation and arg carries
 * its main value. changeURL stores the url in arg, while callIFrameMethod stores the method name
 * in arg and its parameters in iframeFuncArg. Neither factory sets addClientInfo, so it stays
 * false.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

public class HtmlRefreshArg implements Serializable{

	private static final long serialVersionUID = 1L;

	public static final String CHANGE_URL = "changeURL";
	public static final String CALL_IFRAMEM_METHOD = "callIFrameMethod";
	
	public String opr;
	public Object arg;
	public Object[] iframeFuncArg;
	public boolean addClientInfo;
	
	public static HtmlRefreshArg changeURL(String url){
		HtmlRefreshArg obj = new HtmlRefreshArg();
		obj.opr = CHANGE_URL;
		obj.arg  = url;
		
		return obj;
	}

	public static HtmlRefreshArg callIFrameMethod(String methodName, Object[] params){
		HtmlRefreshArg obj = new HtmlRefreshArg();
		obj.opr = CALL_IFRAMEM_METHOD;
		obj.arg  = methodName;
		obj.iframeFuncArg  = params;
		return obj;
	}
	
}
