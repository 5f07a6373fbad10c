/*
 * Shows a modal dialog for creating a plugin under a Package-mode solution and, on confirm,
 * creates it through two container services. run builds the shell and widgets, fills the solution
 * combo, and wires listeners: modify listeners strip disallowed characters as the user types and
 * tint the field pink or white, while focus-loss listeners rerun the validators that pop up
 * messages. The confirm button is routed to widgetSelected on this same object, which rechecks
 * every field, rejects a name that already exists, then calls the plugin factory and the IDE
 * project manager in that order. The widget fields are shared by run, the listeners and the
 * validators, so run must have executed before widgetSelected or either validator is reached.
 */
package dravedor.gdt.actions.layer.plugin;

import dravedor.designer.core.plugin.SolutionPluginFactory;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.core.IDEProjectManager;
import dravedor.gdt.util.SWTUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 系统方案插件创建命令
 */
public class CreateSolutionPluginAction extends WorkbenchWindowActionDelegateAdapter{

	/**
	 * Dialog created anew on each run; it is also the parent of every message dialog the
	 * validators and the confirm handler open.
	 */
	private Shell shell;
	private Button buttonConfirm;
	/**
	 * Read-only combo, so its text is either one of the listed solution names or empty when the
	 * list is empty.
	 */
	private Combo solutionNameInput;
	private Text solutionPluginNameInput;
	private Text solutionPluginSpaceInput;

	/***执行方法*/
	public void run(IAction action){
    	Display display=Display.getCurrent();
		// Parented to the active shell with APPLICATION_MODAL, so the rest of the application is
		// blocked until this dialog closes.
		shell=new Shell(display.getActiveShell(),SWT.CLOSE | SWT.APPLICATION_MODAL);
		shell.setText("创建方案插件");
		shell.setLayout(new FormLayout());
		shell.setSize(SWTUtils.zoom(280), SWTUtils.zoom(210));
		
		// The colours are final locals so the anonymous listeners below can capture them.
		final Color red=new Color(display,255,0,0);//设置颜色：必填项后面的"*"
		final Color pink=new Color(display,255,218,185);	//设置颜色：输入校验不通过时粉色背景
		final Color white=new Color(display,255,255,255);  //设置颜色：输入校验通过或为空时白色背景
		final Color blue=new Color(display,0,0,255);    //设置颜色：提示信息文字的颜色
		
		//方案名称文本
		Label solutionNameLabel=new Label(shell,SWT.SHADOW_NONE);
		solutionNameLabel.setText("方案名称");
		FormData formData=new FormData();
		formData.top=new FormAttachment(0,SWTUtils.zoom(20));
		formData.left=new FormAttachment(0,SWTUtils.zoom(15));
		solutionNameLabel.setLayoutData(formData);
		
		//方案名称
		solutionNameInput=new Combo(shell,SWT.READ_ONLY);
		List<String> packageSolutions=new ArrayList<String>();
		// Solutions are read from the container; only those whose deployment mode is Package reach
		// the combo, all others are skipped by the continue.
		List<SolutionDefinition> solutions=((SolutionDefinitionManager)ObjectContainer.getInstance(SolutionDefinitionManager.class)).getSolutions();
		for (SolutionDefinition solutionDefinition : solutions) {
			if(solutionDefinition.getDeploymentMode()!=SolutionDeploymentMode.Package) continue;
			packageSolutions.add(solutionDefinition.getSolutionName());
		}
		solutionNameInput.setItems(packageSolutions.toArray(new String[packageSolutions.size()]));
		// Preselects the first solution so the combo is not blank by default; with no Package
		// solutions nothing is selected and widgetSelected later reports an empty solution name.
		if(solutionNameInput.getItemCount()>0){
			solutionNameInput.select(0);
		}
		formData=new FormData();
		formData.height=SWTUtils.zoom(18);
		// The combo's top sits 5 above the label's top and its right edge stays 10 in from the
		// dialog's right, so it stretches with the window.
		formData.top=new FormAttachment(solutionNameLabel,SWTUtils.zoom(-5),SWT.TOP);
		formData.left=new FormAttachment(solutionNameLabel,SWTUtils.zoom(8),SWT.RIGHT);
		formData.right=new FormAttachment(100,SWTUtils.zoom(-10));
		solutionNameInput.setLayoutData(formData);
		
		//方案名称必填项星号
		Label solutionNameStar=new Label(shell,SWT.SHADOW_NONE);
		solutionNameStar.setText("*");
		formData=new FormData();
		// Places the red star just past the label's right edge to mark the field as required; the
		// other two stars use the same offsets.
		formData.right=new FormAttachment(solutionNameLabel,SWTUtils.zoom(7),SWT.RIGHT);
		formData.top=new FormAttachment(solutionNameLabel,SWTUtils.zoom(3),SWT.TOP);
		solutionNameStar.setLayoutData(formData);
		solutionNameStar.setForeground(red);
		solutionNameStar.setFont(new Font(display,"",10,SWT.NORMAL));
		
		//插件空间文本
		Label solutionPluginSpaceLabel=new Label(shell,SWT.SHADOW_NONE);
		solutionPluginSpaceLabel.setText("插件空间");
		formData=new FormData();
		formData.top=new FormAttachment(solutionNameLabel,SWTUtils.zoom(20),SWT.BOTTOM);
		formData.left=new FormAttachment(solutionNameLabel,0,SWT.LEFT);
		solutionPluginSpaceLabel.setLayoutData(formData);
		
		//插件空间
		solutionPluginSpaceInput=new Text(shell,SWT.BORDER|SWT.SINGLE);
		solutionPluginSpaceInput.setMessage("例：dravedor.erp");
		solutionPluginSpaceInput.setToolTipText("仅支持字母和点号(a-zA-Z.)");
		// The 20-character limit matches the upper bound checked by the modify listener and by
		// widgetSelected.
		solutionPluginSpaceInput.setTextLimit(20);
		
		//失去焦点事件监听器
		solutionPluginSpaceInput.addFocusListener(new FocusListener() {
			
			@Override
			public void focusLost(FocusEvent e) {

				Text source=(Text)e.getSource();
				String pluginSpace=source.getText();	//插件空间输入框的值
				// The validator shows its own message on failure and returns false; an empty field
				// returns true, so leaving it blank is not flagged here.
				boolean flag=solutionPluginSpaceFocusMsg(pluginSpace);
				if(!flag){
					solutionPluginSpaceInput.setBackground(pink);
				}else{
					solutionPluginSpaceInput.setBackground(white);
				}
				
			}
			
			@Override
			public void focusGained(FocusEvent e) {
				
			}
		});
		
		//文本输入改变事件监听器
		solutionPluginSpaceInput.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				Text source=(Text)e.getSource();
				String strMsg=source.getText();
				
				// Any character other than a letter or dot is removed and written back. For
				// example "ab-c" becomes "abc". setText raises this listener again with the
				// cleaned text, which no longer matches, so the nesting stops after one level, and
				// the caret is moved to the end.
				if(strMsg.matches(".*[^a-zA-Z.]+.*")){
					strMsg=strMsg.replaceAll("[^a-zA-Z.]","");
					solutionPluginSpaceInput.setText(strMsg);
					solutionPluginSpaceInput.setSelection(strMsg.length());
				}
				
				String strMsgLower=strMsg.toLowerCase();
				// Checks the lowercased dot-separated parts against the reserved word list without
				// showing any message, so this live check stays silent while the user types.
				boolean flag=solutionPluginSpacePart(strMsgLower);
				
				if(!strMsg.equals("")&&strMsg!=null){
					
					// White only when the text is letters and dots, has no reserved part, is 3 to
					// 20 long and has no "..". For example "ab.sys" turns pink on its "sys" part
					// and "ab" turns pink for being too short. A leading or trailing dot is caught
					// only by the focus-loss validator.
					if(strMsg.matches("^[a-zA-Z.]+")&&flag&&strMsg.length()<=20&&strMsg.length()>=3&&strMsg.indexOf("..")==-1){
						solutionPluginSpaceInput.setBackground(white);
					}else{
						solutionPluginSpaceInput.setBackground(pink);
					}
					
				}else{
					// An empty field stays white so an untouched input is not shown as invalid.
					solutionPluginSpaceInput.setBackground(white);
				}
			}
		});
		
		formData=new FormData();
		formData.height=SWTUtils.zoom(18);
		formData.top=new FormAttachment(solutionPluginSpaceLabel,-5,SWT.TOP);
		formData.left=new FormAttachment(solutionPluginSpaceLabel,8,SWT.RIGHT);
		// Right edge aligned with the combo's right edge, so all inputs end in one column.
		formData.right=new FormAttachment(solutionNameInput,0,SWT.RIGHT);
		solutionPluginSpaceInput.setLayoutData(formData);
		
		//插件空间必填项星号
		Label spaceStar=new Label(shell,SWT.SHADOW_NONE);
		spaceStar.setText("*");
		formData=new FormData();
		formData.right=new FormAttachment(solutionPluginSpaceLabel,SWTUtils.zoom(7),SWT.RIGHT);
		formData.top=new FormAttachment(solutionPluginSpaceLabel,SWTUtils.zoom(3),SWT.TOP);
		spaceStar.setLayoutData(formData);
		spaceStar.setForeground(red);
		spaceStar.setFont(new Font(display,"",10,SWT.NORMAL));

		//插件应用名称文本
		Label solutionPluginNameLabel=new Label(shell,SWT.SHADOW_NONE);
		solutionPluginNameLabel.setText("插件名称");
		formData=new FormData();
		formData.top=new FormAttachment(solutionPluginSpaceLabel,SWTUtils.zoom(20),SWT.BOTTOM);
		formData.left=new FormAttachment(solutionNameLabel,0,SWT.LEFT);	
		solutionPluginNameLabel.setLayoutData(formData);
		
		//插件应用名称
		solutionPluginNameInput=new Text(shell,SWT.BORDER|SWT.SINGLE);
		solutionPluginNameInput.setMessage("例：invent");
		solutionPluginNameInput.setToolTipText("仅支持字母(a-zA-Z)");
		// The 15-character limit matches the 3 to 15 length range enforced below and in
		// widgetSelected.
		solutionPluginNameInput.setTextLimit(15);
		
		//失去焦点事件监听器
		solutionPluginNameInput.addFocusListener(new FocusListener() {
			
			@Override
			public void focusLost(FocusEvent e) {
			
				Text source=(Text)e.getSource();
				String solutionPluginName=source.getText();
				boolean flag=solutionPluginNameFocusMsg(solutionPluginName);
				if(!flag){
					solutionPluginNameInput.setBackground(pink);
				}else{
					solutionPluginNameInput.setBackground(white);
				}
			}
			@Override
			public void focusGained(FocusEvent e) {
				
			}
		});
		
		//文本输入改变事件监听器
		solutionPluginNameInput.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				Text source=(Text)e.getSource();
				String strMsg=source.getText();
				
				// Same stripping as the space field but letters only, so "inv3nt" becomes "invnt";
				// dots are removed too.
				if(strMsg.matches(".*[^a-zA-Z]+.*")){
					strMsg=strMsg.replaceAll("[^a-zA-Z]","");
					solutionPluginNameInput.setText(strMsg);
					solutionPluginNameInput.setSelection(strMsg.length());
				}
				
				String strMsgLower=strMsg.toLowerCase();
				
				if(!strMsgLower.equals("")&&strMsgLower!=null){
					
					// Pink when the whole name, in lowercase, equals a reserved word or its length
					// falls outside 3 to 15. For example "App" lowers to "app" and is flagged,
					// while "apps" passes.
					if(strMsg.matches("^[a-zA-Z]+")&&!strMsgLower.matches("sys|obj|iny|ent|app|plg|ext|prj")&&strMsg.length()<=15&&strMsg.length()>=3){
						solutionPluginNameInput.setBackground(white);
					}else{
						solutionPluginNameInput.setBackground(pink);
					}
					
				}else{
					solutionPluginNameInput.setBackground(white);
				}
			}
		});
		
		formData=new FormData();
		formData.height=SWTUtils.zoom(18);
		formData.top=new FormAttachment(solutionPluginNameLabel,-5,SWT.TOP);
		formData.left=new FormAttachment(solutionPluginNameLabel,8,SWT.RIGHT);
		formData.right=new FormAttachment(solutionPluginSpaceInput,0,SWT.RIGHT);
		solutionPluginNameInput.setLayoutData(formData);

		//插件应用名称必填项星号
		Label nameStar=new Label(shell,SWT.SHADOW_NONE);
		nameStar.setText("*");
		formData=new FormData();
		formData.right=new FormAttachment(solutionPluginNameLabel,SWTUtils.zoom(7),SWT.RIGHT);
		formData.top=new FormAttachment(solutionPluginNameLabel,SWTUtils.zoom(3),SWT.TOP);
		nameStar.setLayoutData(formData);
		nameStar.setForeground(red);
		nameStar.setFont(new Font(display,"",10,SWT.NORMAL));

		//提示信息文本
		Label solutionMsgLabel=new Label(shell,SWT.WRAP|SWT.SHADOW_NONE);
		solutionMsgLabel.setText("提示：只有二进制方案支持创建插件。");
		formData=new FormData();
		formData.left=new FormAttachment(solutionPluginNameLabel,SWTUtils.zoom(0),SWT.LEFT);
		// The hint's bottom is anchored 40 below the top of the name label, so it sits under the
		// last input row.
		formData.bottom=new FormAttachment(solutionPluginNameLabel,SWTUtils.zoom(40),SWT.TOP);
		solutionMsgLabel.setLayoutData(formData);
		solutionMsgLabel.setFont(new Font(display,"楷体",9,SWT.NORMAL));
		solutionMsgLabel.setForeground(blue);
		
		//确定按钮
		buttonConfirm=new Button(shell,SWT.PUSH);
		buttonConfirm.setText("确定");
		formData=new FormData(SWTUtils.zoom(70),SWTUtils.zoom(28));
		formData.left=new FormAttachment(solutionMsgLabel,SWTUtils.zoom(50),SWT.LEFT);
		formData.bottom=new FormAttachment(solutionMsgLabel,SWTUtils.zoom(50),SWT.TOP);
		buttonConfirm.setLayoutData(formData);
		// This object is the listener, so clicking confirm runs the widgetSelected method below.
		buttonConfirm.addSelectionListener(this);
				
		//取消按钮
		Button buttonCancel=new Button(shell,SWT.PUSH);
		buttonCancel.setText("取消");
		formData=new FormData(SWTUtils.zoom(70),SWTUtils.zoom(28));
		formData.left=new FormAttachment(buttonConfirm,SWTUtils.zoom(25),SWT.RIGHT);
		formData.bottom=new FormAttachment(buttonConfirm,SWTUtils.zoom(0),SWT.BOTTOM);
		buttonCancel.setLayoutData(formData);
		buttonCancel.addSelectionListener(new SelectionAdapter() {
			/*** 取消时关闭窗口*/
			@Override
			public void widgetSelected(SelectionEvent e){
				shell.close();
			}
		});

		showInScreenCenter(shell);
		
	}
	
	/***
	 * 确定按钮点击事件
	 * */
	@Override
	public void widgetSelected(SelectionEvent e) {
		
		// Each check below shows a message and returns on failure, leaving the dialog open so the
		// user can correct the input; they run in the order shown.
		String solutionName=solutionNameInput.getText();	//方案名称，非空
		if(StringUtils.isBlank(solutionName)){
			MessageDialog.openInformation(shell, "提示", "方案名称不允许为空");
			return;
		}
		
		String pluginSimpleName=solutionPluginNameInput.getText();	//插件简单名称，非空
		if(StringUtils.isBlank(pluginSimpleName)){
				MessageDialog.openInformation(shell, "提示", "插件名称不允许为空");
				return;
		}
		// Same 3 to 15 range as the name field's text limit and live check.
		if(pluginSimpleName.length()>15||pluginSimpleName.length()<3){
			MessageDialog.openInformation(shell, "提示", "插件应用名称最大长度超过20个字符或最小长度小于3个字符");
			return;
		}
		
		// The validator has already shown its own message when it returns false, so this just
		// stops.
		boolean nameFlagFocus=solutionPluginNameFocusMsg(pluginSimpleName);
		if(!nameFlagFocus) return;
		
		String solutionPluginSpace=solutionPluginSpaceInput.getText(); //插件空间值
		if(StringUtils.isBlank(solutionPluginSpace)){
				MessageDialog.openInformation(shell, "提示", "插件空间不允许为空");
				return;
		}
		
		if(solutionPluginSpace.length()>20||solutionPluginSpace.length()<3){
				MessageDialog.openInformation(shell, "提示", "插件空间最大长度不允许超过25字符,最小长度不能小于3个字符");
				return;
		}
		
		// Uppercase letters only raise a warning; processing continues with the text unchanged.
		if(solutionPluginSpace.matches(".*[A-Z]+.*")){
				MessageDialog.openWarning(shell, "警告", "该插件空间中包含大写字母");
		}
		
		// Catches leading or trailing dots, ".." and one-letter or reserved parts, none of which
		// the checks above cover.
		boolean spaceFlagFocus=solutionPluginSpaceFocusMsg(solutionPluginSpace);
		if(!spaceFlagFocus) return;

		// The sum leaves out the joining dot, so the joined name is at most 25 characters. For
		// example "dravedor.erp" (12) plus "invent" (6) gives 18 and passes, while 20 plus 5 gives
		// 25 and is rejected.
		if((pluginSimpleName.length()+solutionPluginSpace.length())>24){
				MessageDialog.openInformation(shell, "提示", "插件命名的总长度不允许超过25字符");
				return;
		}
		SolutionPluginDefinitionManager solutionPluginDefinitionManager=(SolutionPluginDefinitionManager)ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
		// The existence check formats the name the same way it is built on the next line, space
		// then dot then simple name.
		if(solutionPluginDefinitionManager.solutionPluginExists(String.format("%s.%s", solutionPluginSpace, pluginSimpleName))){
			MessageDialog.openInformation(shell, "提示", "插件名称与现有插件名称冲突");
			return;
		}
		// The joined name, such as "dravedor.erp.invent", goes to the factory first and then to
		// the IDE project manager; if either throws, the catch logs the error and shows its
		// message and the dialog stays open.
		String solutionPluginName=solutionPluginSpace+"."+pluginSimpleName;
		
		//创建插件实现
		try {
			((SolutionPluginFactory)ObjectContainer.getInstance(SolutionPluginFactory.class)).createSolutionPlugin(solutionName, solutionPluginName, "");
			((IDEProjectManager)ObjectContainer.getInstance(IDEProjectManager.class)).createSolutionPlugin(solutionName, solutionPluginName);
			MessageDialog.openInformation(shell, "提示", String.format("%s方案插件创建成功", solutionPluginName));
			shell.close();
		} catch (Throwable ex) {
			// The inherited logger records the failure with the full stack, while the user sees
			// only the exception message.
			log.error(String.format("创建%s.%s方案插件错误", solutionPluginSpace, pluginSimpleName), ex);
			MessageDialog.openError(shell, "提示", ex.getMessage());
		}
		
		
	}
	
	/***
	 * 插件空间校验，不通过时弹出提示
	 * */
	private boolean solutionPluginSpaceFocusMsg(String pluginSpace) {
		
		// Returns true for empty text. Otherwise checks, in order, allowed characters, leading or
		// trailing dot, "..", one-letter parts and reserved parts; the first failure shows its
		// message and returns false.
		boolean flag=true;
		
		if(pluginSpace.equals("")||pluginSpace==null){
				return flag;
		}else{
			if(!pluginSpace.matches("^[a-zA-Z.]+")){
					MessageDialog.openInformation(shell, "提示", "插件空间不支持字母(a-z,A-Z)和“.”以外的字符");
					flag=false;
					return flag;
			}
			if(pluginSpace.startsWith(".")||pluginSpace.endsWith(".")){
					MessageDialog.openInformation(shell, "提示", "插件空间存在以“.”开头或以“.”结尾");
					flag=false;
					return flag;
			}
			if(pluginSpace.indexOf("..")!=-1){
					MessageDialog.openInformation(shell, "提示", "插件空间存在以连续多个点号");
					flag=false;
					return flag;
			}	
			String pluginSpaceLower=pluginSpace.toLowerCase();
			// Splitting happens only after the dot checks, so every part is non-empty. For example
			// "dravedor.erp" gives "dravedor" and "erp" and passes, while "a.erp" fails on the
			// one-letter part "a".
			String[] spacePartList=pluginSpaceLower.split("\\.");	//分裂的插件空间部分列表
			for(int i=0;i<spacePartList.length;i++){
				// Only length exactly 1 is rejected here, so two-letter parts such as "ab" pass;
				// overall length is checked elsewhere.
				if(spacePartList[i].length()==1){
						MessageDialog.openInformation(shell, "提示", "插件空间以“.”分割的相关部分的存在长度小于2");
						flag=false;
						return flag;
				}
				// Matching runs on the lowercased parts, so "SYS" and "Sys" are rejected just like
				// "sys".
				if(spacePartList[i].matches("sys|obj|iny|ent|app|plg|ext|prj")){
						MessageDialog.openInformation(shell, "提示", "插件空间以“.”分割的相关部分存在sys、obj、iny、ent、app、plg、ext、prj字符（包含大小写）");
						flag=false;
						return flag;
				}
			}
			return flag;
		}

	}
	
	/***
	 * 插件名称校验，不通过时弹出提示
	 * */
	private boolean solutionPluginNameFocusMsg(String solutionPluginName){
		
		// Returns true for empty text; otherwise requires letters only and rejects a name that, in
		// lowercase, equals a reserved word. Length is not checked here but in the modify listener
		// and widgetSelected.
		boolean flag=true;
		
		if(solutionPluginName.equals("")||solutionPluginName==null){
			return flag;
		}else{
			if(!solutionPluginName.matches("^[a-zA-Z]+")){
					MessageDialog.openInformation(shell, "提示", "插件名称仅支持字母(a-z,A-Z)");
					flag=false;
					return flag;
			}
			String solutionPluginNameLower=solutionPluginName.toLowerCase();
			// The whole name must equal a reserved word to be rejected, so names that only contain
			// one, such as "system", pass.
			if(solutionPluginNameLower.matches("sys|obj|iny|ent|app|plg|ext|prj")){
					MessageDialog.openInformation(shell, "提示", " 插件名称不允许为sys、obj、iny、ent、app、plg、ext、prj字符（包含大小写）");
					flag=false;
					return flag;
			}
			return flag;
		}

	}
	
	/***
	 * 插件空间部分判断
	 * */
	private boolean solutionPluginSpacePart(String spacePartLower){
			
			// Silent variant used by the live check: it returns false on the first reserved part
			// and never shows a message. For "ab..sys" the split gives "ab", "" and "sys" and
			// fails on "sys"; empty text splits to one empty part and returns true.
			boolean flag=true;
			
			String[] spacePartList=spacePartLower.split("\\.");	//分裂的插件空间部分列表
			for(int i=0;i<spacePartList.length;i++){
				if(spacePartList[i].matches("sys|obj|iny|ent|app|plg|ext|prj")){
						flag=false;
						return flag;
				}
			}
			return flag;
	}

}
