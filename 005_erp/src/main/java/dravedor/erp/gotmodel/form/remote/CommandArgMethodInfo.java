/*
 * Builds, for one handler method on a form or on one of its data sources, the editor, group and
 * join-group strings and the prefetch flag that go with it. setInfo derives the lookup name, plain
 * for a form and alias-prefixed for a data source. It then takes the settings from a
 * CommandArgOption annotation when one is present, otherwise from the name-based table in
 * setManualDefault. setAutoDefault later adjusts prefetch and resolves or clears the reflected
 * Method for selected names, and isInList finds an entry by its lookup name. Two shared option
 * objects supply the default and empty values that these tables copy from.
 */
package dravedor.erp.gotmodel.form.remote;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.form.DravedorForm;
import dravedor.erp.gotmodel.form.datasource.FormDataSource;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

public class  CommandArgMethodInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	 
	public  String methodName;//方法名，或数据源别名.方法名
	/**
	 * Set true by setInfo once the owner is recognized; setManualDefault clears it for lookup
	 * handlers and for record-level data source handlers such as saveRecord.
	 */
	public  boolean fetchOption = false;
	public  String editors;
	public  String groups;
	public  String joinGroup ;
	public  boolean prefetch = false;
	/**
	 * Transient, so it is not serialized and is null after deserialization; setAutoDefault can
	 * look it up again by reflection or clear it.
	 */
	public transient Method method ;
	
	
	public void setInfo(Object obj, Method method){
		
		// Null arguments leave every field unchanged.
		if(obj==null||method==null)return;				
		
		this.method = method;
		String methodName = method.getName();		
		if (obj instanceof DravedorForm) {
			// buttonOK_命名空间$按钮名 转为 buttonOK_命名空间.按钮名（命名空间中的_换成.）
			if (methodName.startsWith("buttonOK_")&&methodName.contains("$")) {
				// Index 9 is the length of "buttonOK_". Example: buttonOK_sales_order$save gives
				// namespace sales_order, then sales.order, and the stored name
				// buttonOK_sales.order.save.
				String namespace = methodName.substring(9, methodName.indexOf("$"));
				String buttonSimpleName = methodName.substring(methodName.indexOf("$") + 1);
				String ns = namespace.replace("_", ".");
				this.methodName = "buttonOK_" + ns + "." + buttonSimpleName;
			} else {
				this.methodName = methodName;
			}			
		} else if (obj instanceof FormDataSource) {

			// Data source handlers are stored as alias.method, e.g. alias lines and method
			// activeRecord give lines.activeRecord; the two default methods later test for this
			// dot.
			this.methodName =  ((FormDataSource)obj).alias  + "."+ methodName;
			
		}else{
			// Any other owner type returns with methodName still null, so later default calls do
			// nothing.
			return;
		}
		
		
		// Annotation values win outright; only an unannotated method falls back to the name table,
		// which may turn fetchOption back off.
		this.fetchOption = true;		
		CommandArgOption option = method.getAnnotation(CommandArgOption.class);
		if(option!=null){
			editors = option.editors();
			groups = option.groups();
			joinGroup = option.joinGroup();
			prefetch = option.prefetch();
		}else{
			setManualDefault();
		}
		
	}
	
	/**
	 * Linear scan comparing the stored lookup names with equals; a null name is never found.
	 */
	public static boolean isInList(List<CommandArgMethodInfo> list, String methodName){

		
		if(methodName == null){
			return false;
		}
		
		for (Iterator iterator = list.iterator(); iterator.hasNext();) {
			CommandArgMethodInfo tmp = (CommandArgMethodInfo) iterator.next();
			if(methodName.equals(tmp.methodName)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Created on the first call and reused afterwards. Its values (editors all, groups current,
	 * joinGroup yes, no prefetch) are the fallback that many name rules copy.
	 */
	public static CommandArgOption getDefaultOption() {		
		if (defaultOption == null) {			
			defaultOption =  new CommandArgOption() {
				@Override
				public Class<? extends Annotation> annotationType() {
					return null;
				}
				@Override
				public String joinGroup() {
					return "yes";
				}				
				@Override
				public String groups() {		
					return "current";
				}
				@Override
				public String editors() {
					return "all";
				}
				@Override
				public boolean prefetch() {
					return false;
				}					
			};
			
		}
		return defaultOption;
	}
	
	private static CommandArgOption defaultOption;

	/**
	 * Same lazy pattern, holding the empty values none, none and no, which setManualDefault
	 * applies only to clientActiveRecord.
	 */
	public static CommandArgOption getNoOption() {		
		if (noOption == null) {			
			noOption =  new CommandArgOption() {
				@Override
				public Class<? extends Annotation> annotationType() {
					return null;
				}
				@Override
				public String joinGroup() {
					return "no";
				}				
				@Override
				public String groups() {
					return "none";
				}
				@Override
				public String editors() {
					return "none";
				}
				@Override
				public boolean prefetch() {
					return false;
				}					
			};
			
		}
		return noOption;
	}	
	
	private static CommandArgOption noOption;	
	/**
	 * Fills the settings from the handler name when there is no annotation. Names without a dot
	 * are form handlers; dotted names are data source handlers, keyed on the part after the first
	 * dot. Branches that set fetchOption false leave editors, groups and joinGroup as they were,
	 * and prefetch is only switched on here, never off.
	 */
	public void setManualDefault(){		
		
		if(methodName==null)return;
	
		if(methodName.indexOf(".")==-1){
			String name = methodName;
						
			// beforeInit is the only form handler that also turns prefetch on.
			if(name.equals("beforeInit")){

				fetchOption = true;				
				prefetch = true;
				editors = getDefaultOption().editors();
				groups = getDefaultOption().groups();
				joinGroup = getDefaultOption().joinGroup();
			}else if(name.equals("afterInit")){
				fetchOption = true;
				editors = getDefaultOption().editors();
				// afterInit differs from the default only in this groups value.
				groups = "current(fq)";
				joinGroup = getDefaultOption().joinGroup();
			}else if(name.equals("formClosing")){
				fetchOption = true;
				editors = getDefaultOption().editors();
				groups = getDefaultOption().groups();
				joinGroup = getDefaultOption().joinGroup();
			}else if(name.equals("formClosed")){
				fetchOption = true;
				editors = getDefaultOption().editors();
				groups = getDefaultOption().groups();
				joinGroup = getDefaultOption().joinGroup();
			}else if(name.equals("executeQuery")){
				fetchOption = true;
				editors = getDefaultOption().editors();
				// executeQuery asks for no groups while keeping the default editors and join
				// setting.
				groups = "none";
				joinGroup = getDefaultOption().joinGroup();
			}else if(name.equals("lookupRefresh")){
				fetchOption = true;
				editors = getDefaultOption().editors();
				groups = getDefaultOption().groups();
				joinGroup = getDefaultOption().joinGroup();
			}else if(name.startsWith("lookup_")){
				// Lookup handlers turn option fetching off and set nothing else.
				fetchOption = false;
			}else if(name.startsWith("modifiedEditor_")){
				fetchOption = true;
				editors = getDefaultOption().editors();
				groups = getDefaultOption().groups();
				joinGroup = getDefaultOption().joinGroup();
			}else if(name.startsWith("dataTip_")){
				fetchOption = true;
				editors = getDefaultOption().editors();
				groups = getDefaultOption().groups();
				joinGroup = getDefaultOption().joinGroup();
			}else if(name.startsWith("buttonOK_")){
				fetchOption = true;
				editors = getDefaultOption().editors();
				groups = getDefaultOption().groups();
				joinGroup = getDefaultOption().joinGroup();
			}else if(name.startsWith("tabPageChanged_")){
				fetchOption = true;
				editors = getDefaultOption().editors();
				groups = getDefaultOption().groups();
				joinGroup = getDefaultOption().joinGroup();
			}else{				
				fetchOption = true;
				editors = getDefaultOption().editors();
				groups = getDefaultOption().groups();
				joinGroup = getDefaultOption().joinGroup();
			}
		}else{			
			// Splits on a literal dot; index 1 is the segment right after the alias, e.g.
			// lines.saveRecord gives saveRecord.
			String name = methodName.split("[.]")[1];		
			if(name.equals("initRecord")){
				fetchOption = false;
	
			}else if(name.equals("saveRecord")){
				fetchOption = false;
				
			}else if(name.equals("deleteRecord")){
				fetchOption = false;
			}else if(name.equals("validateSave")){
				fetchOption = false;
			}else if(name.equals("validateDelete")){
				fetchOption = false;
			}else if(name.startsWith("lookup_")){
				fetchOption = false;					
			}else if(name.startsWith("modifiedField_")){
				fetchOption = false;
			}else if(name.startsWith("dataTip_")){
				fetchOption = true;
				editors = getDefaultOption().editors();
				groups = getDefaultOption().groups();
				joinGroup = getDefaultOption().joinGroup();
			}else if(name.equals("activeRecord")){
				fetchOption = true;
				editors = getDefaultOption().editors();
				groups = getDefaultOption().groups();
				joinGroup = getDefaultOption().joinGroup();				
			}else if(name.equals("clientActiveRecord")){
				// clientActiveRecord prefetches but copies the empty option values, so it requests
				// no editors or groups.
				fetchOption = true;
				prefetch = true;
				editors = getNoOption().editors();
				groups = getNoOption().groups();
				joinGroup = getNoOption().joinGroup();				
			}else if(name.equals("linkActive")){
				fetchOption = true;
				editors = getDefaultOption().editors();
				groups = getDefaultOption().groups();
				joinGroup = getDefaultOption().joinGroup();				
			}else{				
				fetchOption = true;
				editors = getDefaultOption().editors();
				groups = getDefaultOption().groups();
				joinGroup = getDefaultOption().joinGroup();
			}
			
		}
		
	}

	  	

	/**
	 * Second pass over an entry that already has its name, using the live form to resolve handler
	 * methods. It touches only the names listed below and leaves other entries as they are.
	 * Reflection failures surface as ERPException.
	 */
	public void setAutoDefault(DravedorForm form) {
		
		if(methodName==null)return;		
		
		try {

			if (methodName.indexOf(".") == -1) {
				String name = methodName;
				if (name.equals("beforeInit")) {
					prefetch = true;
					// getMethod finds only a public method that takes exactly one CommandArg; if
					// the form class has none, NoSuchMethodException is thrown and wrapped below.
					method = form.getClass().getMethod(name, CommandArg.class);
				} else if (name.equals("afterInit")) {
					prefetch = false;
					method = form.getClass().getMethod(name, CommandArg.class);
				} else if (name.equals("formClosing")) {					
					prefetch = true;
					// Closing handlers keep prefetch on but drop the Method reference.
					method = null;
				} else if (name.equals("formClosed")) {					
					prefetch = true;
					method = null;		
				}else if (name.equals("lookupRefresh")) {	
				} else if (name.startsWith("lookup_")) {
				}else if (name.startsWith("mainForm_")) {
				} else if (name.startsWith("modifiedEditor_")) {
				} else if (name.startsWith("dataTip_")) {					
				} else if (name.startsWith("buttonOK_")) {
					
				} else if (name.startsWith("tabPageChanged_")) {					
 
				} else {
					
				}
			} else {
				
				// Unlike setManualDefault, this splits at the last dot, so for a.b.linkActive the
				// alias is a.b and the name is linkActive.
				String dataSourceName = methodName.substring(0, methodName.lastIndexOf("."));
				String name = methodName.substring(methodName.lastIndexOf(".") + 1);
				if (name.equals("initRecord")) {					
				} else if (name.equals("saveRecord")) {
				} else if (name.equals("deleteRecord")) {
				} else if (name.equals("validateSave")) {
				} else if (name.equals("validateDelete")) {				
				} else if (name.equals("executeQuery")) {
					fetchOption = true;
					prefetch = false;
					groups = getDefaultOption().groups();
				} else if (name.startsWith("lookup_")) {
					
				} else if (name.startsWith("mainForm_")) {					
				} else if (name.startsWith("modifiedField_")) {
					
				} else if (name.startsWith("dataTip_")) {
					fetchOption = true;
					editors = getDefaultOption().editors();
					groups = getDefaultOption().groups();
					joinGroup = getDefaultOption().joinGroup();
				} else if (name.equals("activeRecord")) {
					prefetch = true;
					method = null;
				} else if (name.equals("clientActiveRecord")) {
					prefetch = true;
					// The method is looked up on the runtime class of the data source that the
					// form returns for this alias.
					method = form.formDataSource(dataSourceName).getClass().getMethod(name, CommandArg.class);
				} else if (name.equals("linkActive")) {
					prefetch = true;
					method = form.formDataSource(dataSourceName).getClass().getMethod(name, CommandArg.class);
				} else {
				}
			}

		} catch (Throwable e) {
			// ERPException passes through unchanged; anything else, including reflection errors,
			// is wrapped once.
			if (e instanceof ERPException)	throw (ERPException)e;			
			throw new ERPException(e);
		}
	
	}


}
