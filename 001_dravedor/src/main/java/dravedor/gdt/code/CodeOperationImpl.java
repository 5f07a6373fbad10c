/*
 * Serves an RMI endpoint that lists, generates, deletes and opens handler methods in the Java
 * sources of the layer project, driven from outside the Eclipse process. Listing walks a type's
 * copies down the layer chain and collects public and protected methods, with the top-most copy of
 * each signature winning. That list is then compared with a fixed registry of template method
 * descriptions, keyed by package kind (Table, Form, FormDataSource), to report which templates are
 * still missing. Generating either copies an inherited method through a JDT implementation stub or
 * builds a method from the matching template; both paths, like deletion, compute text edits on the
 * calling thread and post them to the SWT display thread to apply. Each mutating call ends by
 * calling openMethodInEditor, whose work is also posted asynchronously, so its true result only
 * means the request was queued.
 */
package dravedor.gdt.code;

import dravedor.designer.rmi.CodeOperation;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupResult;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.form.remote.CommandArgOption;
import dravedor.erp.gotmodel.form.remote.CommandResult;
import dravedor.erp.gotmodel.form.remote.OpenMainFormArg;
import dravedor.erp.gotmodel.query.QueryTable;
import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.gdt.util.ASTUtil;
import dravedor.gdt.util.JavaElementHelp;
import dravedor.gdt.util.LayerUtil;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.ILocalVariable;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BooleanLiteral;
import org.eclipse.jdt.core.dom.ChildListPropertyDescriptor;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.IAnnotationBinding;
import org.eclipse.jdt.core.dom.IMemberValuePairBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MemberValuePair;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.NormalAnnotation;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jdt.core.dom.rewrite.ImportRewrite;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;
import org.eclipse.jdt.internal.core.BinaryType;
import org.eclipse.jdt.internal.core.SourceType;
import org.eclipse.jdt.internal.corext.codemanipulation.CodeGenerationSettings;
import org.eclipse.jdt.internal.corext.codemanipulation.StubUtility2;
import org.eclipse.jdt.internal.corext.codemanipulation.StubUtility2Core;
import org.eclipse.jdt.internal.corext.dom.ASTNodes;
import org.eclipse.jdt.internal.corext.refactoring.util.RefactoringASTParser;
import org.eclipse.jdt.internal.corext.util.JavaModelUtil;
import org.eclipse.jdt.internal.ui.preferences.JavaPreferencesSettings;
import org.eclipse.jdt.ui.CodeStyleConfiguration;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.swt.widgets.Display;
import org.eclipse.text.edits.MultiTextEdit;
import org.eclipse.text.edits.TextEdit;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * 
 * <p><b>说明</b></p>
 * <ul>
 * <li>代码操作</li>
 * </ul> 
 */
public class CodeOperationImpl extends UnicastRemoteObject implements CodeOperation {

	/**
	 * Fixed serial version, needed because UnicastRemoteObject makes this class Serializable.
	 */
	private static final long serialVersionUID = 1860662125031614082L;

	/**
	 * 
	 * <p><b>说明</b></p>
	 * <ul>
	 * <li>方法描述</li>
	 * </ul> 
	 */
	private static class MethodDescription {
		/**
		 * Describes one template method: its modifier, return type, name and parameters, plus the
		 * qualified names to import and to compare against existing code. The defaults give a
		 * public void method with no parameters; only the PUBLIC or PROTECTED bits are later
		 * turned into keywords.
		 */
		private int modifiers = Modifier.PUBLIC;
		private String returnType = "void";
		private String returnTypeQualifiedName = null;
		private String methodName;
		/**
		 * Holds qualified parameter type names in declaration order. getTypeUnImplementMethods
		 * compares this array with names resolved from existing code, so both must use the same
		 * spelling, e.g. dravedor.erp.gotmodel.form.remote.CommandArg. The parameters map below
		 * keeps the simple names written into generated source, keyed by parameter name, so
		 * re-adding an existing name replaces its type at its original position.
		 */
		private List<String> parameterTyps = new ArrayList<String>();
		// <参数名, 类型名>
		private Map<String, String> parameters = new LinkedHashMap<String, String>();
		// 需要导入的全限定类型名
		private List<String> imports = new ArrayList<String>();
		
		public MethodDescription(String methodName) {
			this(methodName, false, false);
		}
		
		/**
		 * The two flags set the common handler shape. returnCommandResult makes the return type
		 * CommandResult and queues its import; commandArgParameter puts a CommandArg named arg
		 * first, so later addParameter calls follow it. Example: ("afterInit", true, true) yields
		 * public CommandResult afterInit(CommandArg arg).
		 */
		public MethodDescription(String methodName, boolean returnCommandResult, boolean commandArgParameter) {
			this.methodName = methodName;
			if (returnCommandResult) {
				this.setReturnType(CommandResult.class.getSimpleName(), CommandResult.class.getName());
			}
			if (commandArgParameter) {
				this.addParameter("arg", CommandArg.class.getSimpleName(), CommandArg.class.getName(), true);
			}
		}
		
		public String getMethodName() {
			return methodName;
		}
		
		/**
		 * Returns a new array built from the list, so callers can keep or compare it without
		 * affecting the description.
		 */
		public String[] getPatameterTypes() {
			return parameterTyps.toArray(new String[parameterTyps.size()]);
		}
		
		public void setModifier(int modifiers) {
			this.modifiers = modifiers;
		}
		
		public int getModifier() {
			return this.modifiers;
		}
		
		public List<String> getImportTypes() {
			return this.imports;
		}
		
		/**
		 * A null qualified name is used for java.lang types such as String and Object. No import
		 * is queued and returnTypeQualifiedName keeps its previous value, which also keeps the
		 * generated body at return null.
		 */
		public void setReturnType(String returnType, String returnTypeQualifiedName) {
			this.returnType = returnType;
			if (returnTypeQualifiedName != null) {
				imports.add(returnTypeQualifiedName);
				this.returnTypeQualifiedName = returnTypeQualifiedName;
			}
		}
		
		/**
		 * The simple type goes into the parameters map for source generation and the qualified
		 * name always goes into the comparison list. The qualified name goes into imports only
		 * when isImport is true; callers pass false for java.lang types and for joinRecord, whose
		 * type baseRecord already queues.
		 */
		public void addParameter(String parameterName, String parameterType, String patameterTypeQualifiedName, boolean isImport) {
			parameters.put(parameterName, parameterType);
			parameterTyps.add(patameterTypeQualifiedName);
			if (isImport) {
				imports.add(patameterTypeQualifiedName);
			}
		}
		
		/**
		 * Builds a detached AST node from the description under the caller's name, which differs
		 * from methodName when a node name has been appended. At most one modifier keyword is
		 * written, and public takes precedence over protected. For void the return type is left at
		 * the AST default. Parameter types are written as simple names, so the caller must apply
		 * the imports list through its ImportRewrite.
		 */
		public MethodDeclaration newMethodDeclaration(AST ast, String methodName) {
			MethodDeclaration methodDeclaration = ast.newMethodDeclaration();
			if (Modifier.isPublic(modifiers)) {
				methodDeclaration.modifiers().add(ast.newModifier(Modifier.ModifierKeyword.PUBLIC_KEYWORD));
			} else if (Modifier.isProtected(modifiers)) {
				methodDeclaration.modifiers().add(ast.newModifier(Modifier.ModifierKeyword.PROTECTED_KEYWORD));
			}
			methodDeclaration.setName(ast.newSimpleName(methodName));
			methodDeclaration.setConstructor(false);

			// 返回类型
			if (!"void".equals(this.returnType)) {
				if("List<String>".equals(this.returnType)) {
					ParameterizedType iterableType = ast.newParameterizedType(ast.newSimpleType(ast.newName("String")));
					methodDeclaration.setReturnType2(iterableType);
				} else {
					// Return types are written by simple name, e.g. CommandResult,
					// OpenMainFormArg, String or Object.
					methodDeclaration.setReturnType2(ast.newSimpleType(ast.newName(this.returnType)));
				}
			}

			// 参数
			Iterator<Entry<String, String>> it = parameters.entrySet().iterator();
			// 循环通过
			while (it.hasNext()) {
				Entry<String, String> entry = it.next();
				SingleVariableDeclaration variableDeclaration = ast.newSingleVariableDeclaration();
				// Each parameter uses the map value as a simple type name and the map key as its
				// name, in insertion order.
				variableDeclaration.setType(ast.newSimpleType(ast.newSimpleName(entry.getValue())));
				variableDeclaration.setName(ast.newSimpleName(entry.getKey()));

				methodDeclaration.parameters().add(variableDeclaration);
			}
			
			// 方法体
			Block body = ast.newBlock();
			// The body is always set, so even a void template produces an empty block.
			methodDeclaration.setBody(body);

			// 返回语句
			if (!"void".equals(this.returnType)) {
				ReturnStatement returnStatement = ast.newReturnStatement();
				// A CommandResult return produces a local variable and returns it, e.g.
				// CommandResult result = new CommandResult(); return result;, so the handler hands
				// back a fresh result. Any other non-void type returns null.
				if(CommandResult.class.getName().equals(this.returnTypeQualifiedName)) {
					ClassInstanceCreation instanceCreation = ast.newClassInstanceCreation();
					instanceCreation.setType(ast.newSimpleType(ast.newName(CommandResult.class.getSimpleName())));

					VariableDeclarationFragment variableDeclarationFragment = ast.newVariableDeclarationFragment();
					variableDeclarationFragment.setName(ast.newSimpleName("result"));
					variableDeclarationFragment.setInitializer(instanceCreation);

					VariableDeclarationStatement variableDeclarationStatement = ast.newVariableDeclarationStatement(variableDeclarationFragment);
					variableDeclarationStatement.setType(ast.newSimpleType(ast.newSimpleName(CommandResult.class.getSimpleName())));

					body.statements().add(variableDeclarationStatement);
					
					returnStatement.setExpression(ast.newName("result"));
				} else {
					// Reached for OpenMainFormArg, String and Object returns, whose qualified name
					// is not CommandResult's or was never set.
					returnStatement.setExpression(ast.newNullLiteral());
				}
				
				body.statements().add(returnStatement);
			}
			return methodDeclaration;
		}
	}
	
	/**
	 * Shared log4j logger, also used from the UI-thread runnables below.
	 */
	private static Logger log = Logger.getLogger(CodeOperationImpl.class);
	// <Type缩写类型名, <方法名, 方法描述>
	private static Map<String, Map<String, MethodDescription>> overrideMethods = new HashMap<String, Map<String,MethodDescription>>();
	static {
		// Table
		{
			// The static registry maps a package kind to its templates. Each kind's templates sit
			// in a LinkedHashMap, so listing order follows insertion order. Table templates are
			// public void methods without parameters, so an existing table method with the same
			// name and no parameters counts as implemented, because two empty arrays compare
			// equal.
			Map<String, MethodDescription> tableOverrideMethods = new LinkedHashMap<String, MethodDescription>();
			tableOverrideMethods.put("init", new MethodDescription("init"));
			tableOverrideMethods.put("insert", new MethodDescription("insert"));
			tableOverrideMethods.put("update", new MethodDescription("update"));
			tableOverrideMethods.put("delete", new MethodDescription("delete"));
			overrideMethods.put("Table", tableOverrideMethods);
		}
		
		// Form
		{
			Map<String, MethodDescription> formOverrideMethods = new LinkedHashMap<String, MethodDescription>();
			// Form handlers mostly take CommandArg arg and return CommandResult. Names ending in
			// an underscore are per-node templates; addMethod appends a node name to them.
			formOverrideMethods.put("beforeInit", new MethodDescription("beforeInit", true, true));
			formOverrideMethods.put("afterInit", new MethodDescription("afterInit", true, true));
			formOverrideMethods.put("formClosing", new MethodDescription("formClosing", true, true));
			// formClosed keeps the void return but still takes the CommandArg.
			formOverrideMethods.put("formClosed", new MethodDescription("formClosed", false, true));
			
			// buttonOK_ is the only template reported when a node name is given; see
			// getTypeUnImplementMethods.
			formOverrideMethods.put("buttonOK_", new MethodDescription("buttonOK_", true, true));
			formOverrideMethods.put("dialogOK_", new MethodDescription("dialogOK_", true, true));
			formOverrideMethods.put("dialogCancel_", new MethodDescription("dialogCancel_", true, true));
			
			MethodDescription form_modifiedEditor = new MethodDescription("modifiedEditor_", true, true);
			form_modifiedEditor.addParameter("oldValue", Object.class.getSimpleName(), Object.class.getName(), false);
			form_modifiedEditor.addParameter("newValue", Object.class.getSimpleName(), Object.class.getName(), false);
			formOverrideMethods.put(form_modifiedEditor.getMethodName(), form_modifiedEditor);
			
			MethodDescription form_openLookup = new MethodDescription("openLookup_", true, true);
			formOverrideMethods.put(form_openLookup.getMethodName(), form_openLookup);
			
			// lookup_ returns void and receives its inputs and the result holder as parameters:
			// (CommandArg arg, String baseValue, QueryTable qt, FormDataSourceGroupResult result).
			MethodDescription form_lookup = new MethodDescription("lookup_", false, true);
			form_lookup.addParameter("baseValue", String.class.getSimpleName(), String.class.getName(), false);
			form_lookup.addParameter("qt", QueryTable.class.getSimpleName(), QueryTable.class.getName(), true);
			form_lookup.addParameter("result", FormDataSourceGroupResult.class.getSimpleName(), FormDataSourceGroupResult.class.getName(), true);
			formOverrideMethods.put(form_lookup.getMethodName(), form_lookup);
			
			MethodDescription form_lookupRefresh = new MethodDescription("lookupRefresh", true, true);
			form_lookupRefresh.addParameter("baseTableName", String.class.getSimpleName(), String.class.getName(), false);
			form_lookupRefresh.addParameter("baseRecord", DravedorRecord.class.getSimpleName(), DravedorRecord.class.getName(), true);
			form_lookupRefresh.addParameter("filterFieldName", String.class.getSimpleName(), String.class.getName(), false);
			form_lookupRefresh.addParameter("baseFilter", String.class.getSimpleName(), String.class.getName(), false);
			form_lookupRefresh.addParameter("queryTable", QueryTable.class.getSimpleName(), QueryTable.class.getName(), true);
			formOverrideMethods.put(form_lookupRefresh.getMethodName(), form_lookupRefresh);
			
			formOverrideMethods.put("lookupSelect_", new MethodDescription("lookupSelect_", true, true));
			
			// mainForm_ starts as void and is then switched to return OpenMainFormArg, which
			// queues that import. The same type is queued again for the parameter.
			MethodDescription form_mainForm = new MethodDescription("mainForm_", false, true);
			form_mainForm.setReturnType(OpenMainFormArg.class.getSimpleName(), OpenMainFormArg.class.getName());
			form_mainForm.addParameter("openMainFormArg", OpenMainFormArg.class.getSimpleName(), OpenMainFormArg.class.getName(), true);
			formOverrideMethods.put(form_mainForm.getMethodName(), form_mainForm);
			
			// dataTip_ returns String with no import, so its generated body is return null.
			MethodDescription form_dataTip = new MethodDescription("dataTip_", false, true);
			form_dataTip.setReturnType(String.class.getSimpleName(), null);
			formOverrideMethods.put(form_dataTip.getMethodName(), form_dataTip);
			
			formOverrideMethods.put("print", new MethodDescription("print", true, true));
			formOverrideMethods.put("linkActive", new MethodDescription("linkActive", true, true));
			// 标签页变化事件
			formOverrideMethods.put("tabPageChanged_", new MethodDescription("tabPageChanged_", true, true));
			// 插件菜单条目单击事件
			formOverrideMethods.put("pluginRadioItemSelect_", new MethodDescription("pluginRadioItemSelect_", true, true));
			// 插件树状结构节点变化事件
			formOverrideMethods.put("pluginTreeNodeChange_", new MethodDescription("pluginTreeNodeChange_", true, true));
			// 插件树状结构节点双击事件
			formOverrideMethods.put("pluginTreeNodeDoubleClick_", new MethodDescription("pluginTreeNodeDoubleClick_", true, true));
			// 插件树状结构节点添加事件
			formOverrideMethods.put("pluginTreeNodeAdd_", new MethodDescription("pluginTreeNodeAdd_", true, true));
			// 插件树状结构节点删除事件
			formOverrideMethods.put("pluginTreeNodeDelete_", new MethodDescription("pluginTreeNodeDelete_", true, true));
			// 剪贴板粘贴完成后事件
			formOverrideMethods.put("clipboardOK_", new MethodDescription("clipboardOK_", true, true));
			overrideMethods.put("Form", formOverrideMethods);
		}
		
		// FormDataSource
		{
			Map<String, MethodDescription> formDataSourceOverrideMethods = new LinkedHashMap<String, MethodDescription>();
			MethodDescription formDataSource_beforeInitRecord = new MethodDescription("beforeInitRecord", false, true);
			// The record and query callbacks are protected. setModifier replaces the PUBLIC
			// default, so newMethodDeclaration writes the protected keyword.
			formDataSource_beforeInitRecord.setModifier(Modifier.PROTECTED);
			formDataSource_beforeInitRecord.addParameter("record", DravedorRecord.class.getSimpleName(), DravedorRecord.class.getName(), true);
			formDataSourceOverrideMethods.put(formDataSource_beforeInitRecord.getMethodName(), formDataSource_beforeInitRecord);
			
			MethodDescription formDataSource_afterInitRecord = new MethodDescription("afterInitRecord", true, true);
			formDataSource_afterInitRecord.setModifier(Modifier.PROTECTED);
			formDataSource_afterInitRecord.addParameter("record", DravedorRecord.class.getSimpleName(), DravedorRecord.class.getName(), true);
			formDataSourceOverrideMethods.put(formDataSource_afterInitRecord.getMethodName(), formDataSource_afterInitRecord);
			
			MethodDescription formDataSource_beforeSaveRecord = new MethodDescription("beforeSaveRecord", false, true);
			formDataSource_beforeSaveRecord.setModifier(Modifier.PROTECTED);
			formDataSource_beforeSaveRecord.addParameter("record", DravedorRecord.class.getSimpleName(), DravedorRecord.class.getName(), true);
			formDataSourceOverrideMethods.put(formDataSource_beforeSaveRecord.getMethodName(), formDataSource_beforeSaveRecord);
			
			MethodDescription formDataSource_afterSaveRecord = new MethodDescription("afterSaveRecord", true, true);
			formDataSource_afterSaveRecord.setModifier(Modifier.PROTECTED);
			formDataSource_afterSaveRecord.addParameter("record", DravedorRecord.class.getSimpleName(), DravedorRecord.class.getName(), true);
			formDataSourceOverrideMethods.put(formDataSource_afterSaveRecord.getMethodName(), formDataSource_afterSaveRecord);
		
			MethodDescription formDataSource_beforeExecuteQuery = new MethodDescription("beforeExecuteQuery", false, true);
			formDataSource_beforeExecuteQuery.setModifier(Modifier.PROTECTED);
			formDataSource_beforeExecuteQuery.addParameter("queryTable", QueryTable.class.getSimpleName(), QueryTable.class.getName(), true);
			formDataSourceOverrideMethods.put(formDataSource_beforeExecuteQuery.getMethodName(), formDataSource_beforeExecuteQuery);
			
			MethodDescription formDataSource_afterExecuteQuery = new MethodDescription("afterExecuteQuery", true, true);
			formDataSource_afterExecuteQuery.setModifier(Modifier.PROTECTED);
			// Written as the raw simple name List, with java.util.List queued for import and used
			// for comparison.
			formDataSource_afterExecuteQuery.addParameter("dataList", List.class.getSimpleName(), List.class.getName(), true);
			formDataSourceOverrideMethods.put(formDataSource_afterExecuteQuery.getMethodName(), formDataSource_afterExecuteQuery);
			
			MethodDescription formDataSource_beforeDeleteRecord = new MethodDescription("beforeDeleteRecord", false, true);
			formDataSource_beforeDeleteRecord.setModifier(Modifier.PROTECTED);
			formDataSource_beforeDeleteRecord.addParameter("record", DravedorRecord.class.getSimpleName(), DravedorRecord.class.getName(), true);
			formDataSourceOverrideMethods.put(formDataSource_beforeDeleteRecord.getMethodName(), formDataSource_beforeDeleteRecord);
			
			MethodDescription formDataSource_afterDeleteRecord = new MethodDescription("afterDeleteRecord", true, true);
			formDataSource_afterDeleteRecord.setModifier(Modifier.PROTECTED);
			formDataSource_afterDeleteRecord.addParameter("record", DravedorRecord.class.getSimpleName(), DravedorRecord.class.getName(), true);
			formDataSourceOverrideMethods.put(formDataSource_afterDeleteRecord.getMethodName(), formDataSource_afterDeleteRecord);
			
			// modifiedField_ returns void but takes a CommandResult parameter, giving (CommandArg
			// arg, Object oldValue, Object newValue, DravedorRecord baseRecord, DravedorRecord
			// joinRecord, CommandResult result).
			MethodDescription formDataSource_modifiedField = new MethodDescription("modifiedField_", false, true);
			formDataSource_modifiedField.addParameter("oldValue", Object.class.getSimpleName(), Object.class.getName(), false);
			formDataSource_modifiedField.addParameter("newValue", Object.class.getSimpleName(), Object.class.getName(), false);
			formDataSource_modifiedField.addParameter("baseRecord", DravedorRecord.class.getSimpleName(), DravedorRecord.class.getName(), true);
			formDataSource_modifiedField.addParameter("joinRecord", DravedorRecord.class.getSimpleName(), DravedorRecord.class.getName(), false);
			formDataSource_modifiedField.addParameter("result", CommandResult.class.getSimpleName(), CommandResult.class.getName(), true);
			formDataSourceOverrideMethods.put(formDataSource_modifiedField.getMethodName(), formDataSource_modifiedField);
			
			// dataMethod_ is the only FormDataSource template without the CommandArg parameter:
			// public Object dataMethod_(DravedorRecord record) with a body of return null.
			MethodDescription formDataSource_dataMethod = new MethodDescription("dataMethod_");
			formDataSource_dataMethod.setReturnType(Object.class.getSimpleName(), null);
			formDataSource_dataMethod.addParameter("record", DravedorRecord.class.getSimpleName(), DravedorRecord.class.getName(), true);
			formDataSourceOverrideMethods.put(formDataSource_dataMethod.getMethodName(), formDataSource_dataMethod);
			
			MethodDescription formDataSource_openLookup = new MethodDescription("openLookup_", true, true);
			formDataSourceOverrideMethods.put(formDataSource_openLookup.getMethodName(), formDataSource_openLookup);
			
			MethodDescription formDataSource_lookup = new MethodDescription("lookup_", false, true);
			formDataSource_lookup.addParameter("baseRecord", DravedorRecord.class.getSimpleName(), DravedorRecord.class.getName(), true);
			formDataSource_lookup.addParameter("qt", QueryTable.class.getSimpleName(), QueryTable.class.getName(), true);
			formDataSource_lookup.addParameter("result", FormDataSourceGroupResult.class.getSimpleName(), FormDataSourceGroupResult.class.getName(), true);
			formDataSourceOverrideMethods.put(formDataSource_lookup.getMethodName(), formDataSource_lookup);
			
			MethodDescription formDataSource_mainForm = new MethodDescription("mainForm_", false, true);
			formDataSource_mainForm.setReturnType(OpenMainFormArg.class.getSimpleName(), OpenMainFormArg.class.getName());
			formDataSource_mainForm.addParameter("openMainFormArg", OpenMainFormArg.class.getSimpleName(), OpenMainFormArg.class.getName(), true);
			formDataSourceOverrideMethods.put(formDataSource_mainForm.getMethodName(), formDataSource_mainForm);
			
			MethodDescription formDataSource_dataTip = new MethodDescription("dataTip_", false, true);
			formDataSource_dataTip.setReturnType(String.class.getSimpleName(), null);
			formDataSourceOverrideMethods.put(formDataSource_dataTip.getMethodName(), formDataSource_dataTip);
			
			formDataSourceOverrideMethods.put("activeRecord", new MethodDescription("activeRecord", true, true));
			formDataSourceOverrideMethods.put("clientActiveRecord", new MethodDescription("clientActiveRecord", true, true));
			
			MethodDescription formDataSource_attachmentUpload = new MethodDescription("attachmentUpload", true, true);
			formDataSource_attachmentUpload.addParameter("attachmentName", String.class.getSimpleName(), String.class.getName(), false);
			formDataSourceOverrideMethods.put(formDataSource_attachmentUpload.getMethodName(), formDataSource_attachmentUpload);
			
			MethodDescription formDataSource_attachmentDelete = new MethodDescription("attachmentDelete", true, true);
			formDataSource_attachmentDelete.addParameter("attachmentName", String.class.getSimpleName(), String.class.getName(), false);
			formDataSourceOverrideMethods.put(formDataSource_attachmentDelete.getMethodName(), formDataSource_attachmentDelete);
			
			MethodDescription formDataSource_attachmentRename = new MethodDescription("attachmentRename", true, true);
			formDataSource_attachmentRename.addParameter("originalName", String.class.getSimpleName(), String.class.getName(), false);
			formDataSource_attachmentRename.addParameter("destName", String.class.getSimpleName(), String.class.getName(), false);
			formDataSourceOverrideMethods.put(formDataSource_attachmentRename.getMethodName(), formDataSource_attachmentRename);
			
			overrideMethods.put("FormDataSource", formDataSourceOverrideMethods);
		}
	}
	
	/**
	 * Exporting happens in the UnicastRemoteObject constructor, which throws RemoteException when
	 * the object cannot be exported.
	 */
	public CodeOperationImpl() throws RemoteException {
	}

	/**
	 * Lists the methods already written for a type across its layer copies, as maps with the keys
	 * modifier, methodName, parameterTypes, content and layer. The walk starts at the layer that
	 * hosts the type and follows each layer's lower layer, looking up the same class in every
	 * layer package. The first method seen for a name and parameter list wins, so a higher layer's
	 * version hides lower ones. Any failure is logged and the partial list is returned rather than
	 * thrown; entityName is not read.
	 */
	@Override
	public List<Map<String, Object>> getTypeImplementMethods(String entityName, String fullyQualifiedName, String nodeName) throws Exception {
		log.info("获取已实现方法：type=" + fullyQualifiedName);
		List<Map<String, Object>> methods = new ArrayList<Map<String,Object>>();
		try {
			LayerDefinationManager layerDefinationManager = (LayerDefinationManager) ObjectContainer.getInstance(LayerDefinationManager.class);
			LayerDefination layer;
			try {
				layer = LayerUtil.getEntityHostingLayerDefination(fullyQualifiedName);
			} catch (Exception e) {
				// 无法取得所在层时，从类型名中截取层名
				String layerName = fullyQualifiedName.substring(fullyQualifiedName.indexOf(".layers.") + 8, fullyQualifiedName.indexOf(".layers.") + 11);
				// The fallback takes the three characters after .layers. as the layer name: for
				// a.b.layers.usr.form.Foo it reads usr.
				layer = ((LayerDefinationManager)ObjectContainer.getInstance(LayerDefinationManager.class)).getLayer(layerName);
			}
			
			IJavaProject project = JavaElementHelp.getLayerProject();

			// prefix, suffix and format rebuild the type name with a different layer segment. The
			// suffix skips .layers. plus a three-character name and a dot, 12 characters in all.
			// Example: com.x.layers.usr.form.Foo gives prefix com.x.layers., suffix form.Foo and
			// format com.x.layers.%s.form.Foo, so for layer sys the search looks up
			// com.x.layers.sys.form.Foo.
			String prefix = fullyQualifiedName.substring(0, fullyQualifiedName.indexOf(".layers.") + ".layers.".length());
			String suffix = fullyQualifiedName.substring(fullyQualifiedName.indexOf(".layers.") + ".layers.xxx.".length());
			String format = prefix + "%s." + suffix;
			
			while(layer != null) {
				// A layer that lacks this class adds nothing, but the walk still moves on to the
				// layer below.
				IType type = project.findType(String.format(format, layer.getLayerName()));
				if(type != null && type.exists()) {
					for(IMethod method : type.getMethods()) {
						// 构造方法、非public/protected方法略过
						if (method.isConstructor() || (!Modifier.isPublic(method.getFlags()) && !Modifier.isProtected(method.getFlags()))) {
							continue;
						}
						
						// Duplicate check: a candidate with the same name matches only when the
						// parameter counts agree and its resolved qualified parameter types equal
						// the recorded array. Overloads with other parameter types are therefore
						// listed separately.
						boolean implment = false;
						for(Map<String, Object> methodDescription : methods) {
							if (!method.getElementName().equals(methodDescription.get("methodName"))) {
								continue;
							}
							
							// 方法相同，判断重载的情况
							String[] parameterTypes = (String[]) methodDescription.get("parameterTypes");
							ILocalVariable[] parameters = method.getParameters();
							if (parameterTypes.length == parameters.length) {
								// getMethodPatameterTypes parses the compilation unit again on
								// every call, so each same-named entry costs one parse.
								implment = Arrays.equals(parameterTypes, getMethodPatameterTypes(type, method));
								if (implment) {
									break;
								}
							}
						}
						
						if (!implment) {
							Map<String, Object> description = new HashMap<String, Object>();
							description.put("modifier", method.getFlags());
							description.put("methodName", method.getElementName());
							String[] parameterTypes = getMethodPatameterTypes(type, method);
							description.put("parameterTypes", parameterTypes);
							// content holds the method's source text; a null from getSource, when
							// no source is attached, is stored as an empty string.
							String source = method.getSource();
							description.put("content", source == null ? "" : source);
							// Records the layer where this signature was first seen, which is the
							// highest layer that defines it.
							description.put("layer", layer.getLayerName());
							
							// A node name limits the result to button handlers for that node: with
							// nodeName Save only names such as buttonOK_Save are kept. The literal
							// string null is treated like no node name.
							if (StringUtils.isNotBlank(nodeName) && !"null".equals(nodeName)) {
								if(method.getElementName().startsWith("buttonOK_") && method.getElementName().endsWith("_" + nodeName)) {
									methods.add(description);
								}
							} else {
								methods.add(description);
							}
						}
					}
				}
				
				// The walk ends when a layer names Dravedor_ERP_No_More_Layer as its lower layer;
				// that layer itself has already been scanned above.
				if (layer.getLowerLayer().equals("Dravedor_ERP_No_More_Layer")) {
					break;
				} else {
					// 向下层穿透
					layer = layerDefinationManager.getLayer(layer.getLowerLayer());
				}
			}
		} catch(Throwable e) {
			log.error("获取已实现方法异常：type=" + fullyQualifiedName, e);
		}
		return methods;
	}

	/**
	 * Returns the templates for the type's package kind that have no matching implementation in
	 * any layer, as maps with modifier, methodName and parameterTypes. A template counts as
	 * implemented only when a listed method has the same name and the same qualified parameter
	 * types. Templates whose names end with an underscore are never matched, because their real
	 * names carry a node suffix, so they are always offered. A type that cannot be found yields an
	 * empty list; other failures are logged and rethrown.
	 */
	@Override
	public List<Map<String, Object>> getTypeUnImplementMethods(String entityName, String fullyQualifiedName, String nodeName) throws Exception {
		log.info("获取未实现方法：type=" + fullyQualifiedName);
		List<Map<String, Object>> unImplementMethods = new ArrayList<Map<String,Object>>();
		try {
			IJavaProject project = JavaElementHelp.getLayerProject();
			IType type = project.findType(fullyQualifiedName);
			if (type == null) {
				return unImplementMethods;
			}
			
			String typePackageName = type.getPackageFragment().getElementName();
			// The same nodeName is passed on, so with a node name the implemented list holds only
			// buttonOK_ methods. That is enough, because buttonOK_ ends with an underscore and is
			// never matched anyway.
			List<Map<String, Object>> implementMethods = getTypeImplementMethods(entityName, fullyQualifiedName, nodeName);
			Map<String, MethodDescription> _overrideMethods = null;
			// A package that is none of the three kinds is only logged and yields an empty list.
			if(LayerUtil.isTablePackage(typePackageName)) {
				_overrideMethods = overrideMethods.get("Table");
			} else if(LayerUtil.isFormPackage(typePackageName)) {
				_overrideMethods = overrideMethods.get("Form");
			} else if(LayerUtil.isFormDataSourcePackage(typePackageName)) {
				_overrideMethods = overrideMethods.get("FormDataSource");
			} else { 
				log.warn("无法解析的节点：" + typePackageName);
			}
			
			if(_overrideMethods != null) {
				Iterator<Entry<String, MethodDescription>> iterator = _overrideMethods.entrySet().iterator();
				while(iterator.hasNext()) {
					Entry<String, MethodDescription> overrideMethod = iterator.next();
					MethodDescription methodDescription = overrideMethod.getValue();
					
					boolean isImplment = false;
					for(Map<String, Object> method : implementMethods) {
						// 动态方法不校验
						if (methodDescription.getMethodName().endsWith("_") || !methodDescription.getMethodName().equals(method.get("methodName"))) {
							continue;
						}
						
						String[] parameterTypes = (String[]) method.get("parameterTypes");
						// Template arrays hold qualified names; for example, afterInit compares
						// [dravedor.erp.gotmodel.form.remote.CommandArg] with the binding names
						// resolved for the existing method.
						if(Arrays.equals(methodDescription.getPatameterTypes(), parameterTypes)) {
							isImplment = true;
							break;
						}
					}
					
					if(!isImplment) {
						Map<String, Object> description = new HashMap<String, Object>();
						description.put("modifier", methodDescription.getModifier());
						description.put("methodName", methodDescription.getMethodName());
						description.put("parameterTypes", methodDescription.getPatameterTypes());
						// With a node name, only the buttonOK_ template is offered, which matches
						// the filter in getTypeImplementMethods.
						if (StringUtils.isNotBlank(nodeName) && !"null".equals(nodeName)) {
							if("buttonOK_".equals(methodDescription.getMethodName())) {
								unImplementMethods.add(description);
							}
						} else {
							unImplementMethods.add(description);
						}
					}
				}
			}
		} catch(Exception e) {
			log.error("覆盖方法异常", e);
			throw e;
		}
		return unImplementMethods;
	}

	/**
	 * Adds a method to a source type and then opens it. When a supertype method with this exact
	 * name and these parameter type names can be overridden, a JDT stub for it is generated;
	 * otherwise the registry template for the type's package kind is used. Missing or binary types
	 * return false with no change. The edit is applied later on the UI thread, so the returned
	 * value comes from openMethodInEditor and does not confirm the insertion.
	 */
	@Override
	public boolean overrideMethod(String fullyQualifiedName, String methodName, String nodeName, String[] parameterTypes) throws Exception {
		log.info("覆盖方法：type=" + fullyQualifiedName + ", methodName=" + methodName + ", parameterTypes=" + Arrays.toString(parameterTypes));
		try {
			IJavaProject project = JavaElementHelp.getLayerProject();
			IType type = project.findType(fullyQualifiedName);
			if (type == null || type instanceof BinaryType) {
				log.warn("无效的方法覆盖：" + fullyQualifiedName);
				return false;
			}
			
			// The unit is parsed with bindings resolved, because the matching below compares type
			// and method bindings.
			@SuppressWarnings("restriction")
			RefactoringASTParser parser = new RefactoringASTParser(AST.JLS14);
			CompilationUnit unit = parser.parse(type.getCompilationUnit(), true);
			ITypeBinding typeBinding = ASTNodes.getTypeBinding(unit, type);
			IMethodBinding methodBinding = null;
			@SuppressWarnings("restriction")
			IMethodBinding[] overridableMethods = StubUtility2Core.getOverridableMethods(unit.getAST(), typeBinding, false);
			for (IMethodBinding binding : overridableMethods) {
				// ASTUtil.getParameterTypeNames must produce the same spelling as the caller's
				// parameterTypes array; otherwise the search falls through to the template path.
				if (binding.getName().equals(methodName) && Arrays.equals(parameterTypes, ASTUtil.getParameterTypeNames(binding))) {
					methodBinding = binding;
					break;
				}
			}
			
			if(methodBinding != null) {
				overrideMethod(unit, typeBinding, methodBinding);
			} else {
				// addMethod leaves the source unchanged when no template exists for this name, yet
				// the editor is still opened afterwards.
				addMethod(type, methodName, nodeName, parameterTypes);
			}
		} catch(Exception e) {
			log.error("覆盖方法异常：type=" + fullyQualifiedName, e);
			throw e;
		}
		return openMethodInEditor(fullyQualifiedName, methodName, parameterTypes);
	}

	/**
	 * Opens the type's compilation unit in the Java editor. When both methodName and
	 * parameterTypes are given, it selects a declaration in the first top-level type whose name
	 * and qualified parameter types match. Only the type lookup runs on the calling thread; the UI
	 * work is posted with asyncExec, so true means only that the request was queued, and UI errors
	 * are only logged.
	 */
	@Override
	public boolean openMethodInEditor(String fullyQualifiedName, String methodName, String[] parameterTypes) throws Exception {
		log.info("打开方法：type=" + fullyQualifiedName + ", methodName=" + methodName + ", parameterTypes=" + Arrays.toString(parameterTypes));
		try {
			IJavaProject project = JavaElementHelp.getLayerProject();
			final IType type = project.findType(fullyQualifiedName);
			if (type == null) {
				log.warn("打开方法异常：" + fullyQualifiedName);
				return false;
			}
			
			// 在UI线程中异步执行
			Display.getDefault().asyncExec(new Runnable() {
				// Switches the active window to the Java perspective before opening the editor.
				public void run() {
					try {
						PlatformUI.getWorkbench().showPerspective(JavaUI.ID_PERSPECTIVE, PlatformUI.getWorkbench().getActiveWorkbenchWindow());
						// 打开编辑器
						IEditorPart editorPart = JavaUI.openInEditor(type.getCompilationUnit());
						// Writes any unsaved buffer contents of the opened editor to disk before
						// positioning, with no progress monitor.
						editorPart.doSave(null);

						/* 方法定位 */
						if(methodName != null && parameterTypes != null && editorPart instanceof ITextEditor) {
							// Positioning works only for source types; the unit is parsed again
							// here so the offsets match the current text.
							if(type instanceof SourceType) { 
								ITextEditor editor= (ITextEditor)editorPart;
								@SuppressWarnings("restriction")
								RefactoringASTParser parser = new RefactoringASTParser(AST.JLS14);
								CompilationUnit unit = parser.parse(type.getCompilationUnit(), true);
								TypeDeclaration typeDeclaration = (TypeDeclaration) unit.types().get(0);
								for(MethodDeclaration methodDeclaration : typeDeclaration.getMethods()) {
									if(methodName.equals(methodDeclaration.getName().getFullyQualifiedName())) {
										List<SingleVariableDeclaration> parameters = methodDeclaration.parameters();
										String[] methodPatameterTypes = new String[parameters.size()];
										for(int i=0; i<parameters.size(); i++) {
											SingleVariableDeclaration variableDeclaration = parameters.get(i);
											IVariableBinding resolveBinding = variableDeclaration.resolveBinding();
											ITypeBinding binding = resolveBinding != null ? resolveBinding.getType() : null;
											if (binding != null) {
												methodPatameterTypes[i] = binding.getQualifiedName();
											}
										}
										
										// A parameter whose binding cannot be resolved stays null
										// in the array and so matches only a null entry in the
										// caller's array. A method without parameters matches an
										// empty array.
										if(Arrays.equals(parameterTypes, methodPatameterTypes)) {
											// 符合条件可以进行定位
											editor.selectAndReveal(methodDeclaration.getStartPosition(), 0);
										}
									}
								}
							}
						}
					} catch (Exception e) {
						log.error("打开方法异常", e);
					}
				}
			});
		} catch(Exception e) {
			log.error("打开方法异常", e);
			throw e;
		}
		return true;
	}

	/**
	 * Removes one declared method from the first top-level type, matched by simple name and
	 * resolved qualified parameter types, then opens the file without positioning. Missing or
	 * binary types return false. A missing method is only logged, and the editor is still opened.
	 * The removal, like the other edits, is applied later on the UI thread.
	 */
	@Override
	public boolean deleteMethod(String fullyQualifiedName, String methodName, String[] parameterTypes) throws Exception {
		log.info("删除方法：type=" + fullyQualifiedName + ", methodNmae=" + methodName + ", patameterTypes=" + Arrays.toString(parameterTypes));
		IJavaProject project = JavaElementHelp.getLayerProject();
		final IType type = project.findType(fullyQualifiedName);
		if (type == null) {
			log.warn("类型不存在：type=" + fullyQualifiedName);
			return false;
		}
		
		if (type instanceof BinaryType) {
			log.warn("BinaryType方法不能删除方法：type=" + fullyQualifiedName);
			return false;
		}
		
		try {
			@SuppressWarnings("restriction")
			RefactoringASTParser parser = new RefactoringASTParser(AST.JLS14);
			CompilationUnit unit = parser.parse(type.getCompilationUnit(), true);
			ITypeBinding typeBinding = ASTNodes.getTypeBinding(unit, type);
			
			MethodDeclaration methodDeclaration = null;
			TypeDeclaration typeDeclaration = (TypeDeclaration) unit.types().get(0);
			for (MethodDeclaration declaration : typeDeclaration.getMethods()) {
				if(!declaration.getName().getFullyQualifiedName().equals(methodName)) {
					continue;
				}
				
				List<SingleVariableDeclaration> parameters = declaration.parameters();
				String[] methodPatameterTypes = new String[parameters.size()];
				for (int i = 0; i < parameters.size(); i++) {
					SingleVariableDeclaration variableDeclaration = parameters.get(i);
					IVariableBinding resolveBinding = variableDeclaration.resolveBinding();
					ITypeBinding binding = resolveBinding != null ? resolveBinding.getType() : null;
					if (binding != null) {
						methodPatameterTypes[i] = binding.getQualifiedName();
					}
				}
				if(Arrays.equals(parameterTypes, methodPatameterTypes)) {
					methodDeclaration = declaration;
					break;
				}
			}
			
			if (methodDeclaration != null) {
				final ICompilationUnit cu = (ICompilationUnit) unit.getJavaElement();
				AST ast = unit.getAST();
				
				ASTRewrite astRewrite = ASTRewrite.create(ast);

				ASTNode node = unit.findDeclaringNode(typeBinding);
				ChildListPropertyDescriptor property = ((AbstractTypeDeclaration) node).getBodyDeclarationsProperty();
				
				ListRewrite memberRewriter = astRewrite.getListRewrite(node, property);
				// The removal is recorded in the ASTRewrite against the parsed AST; the source is
				// not touched until the computed edit is applied.
				memberRewriter.remove(methodDeclaration, null);
				
				final MultiTextEdit edit = new MultiTextEdit();
				// rewriteAST turns the recorded changes into a text edit for the unit's current
				// text.
				edit.addChild(astRewrite.rewriteAST());
				
				// The edit is applied on the UI thread; the true argument to applyEdit saves the
				// compilation unit afterwards. Failures are only logged, so the caller never
				// learns of them.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						try {
							JavaModelUtil.applyEdit(cu, edit, true, null);
						} catch (Exception e) {
							log.error("删除方法异常", e);
						}
					}
				});
			} else {
				log.warn("方法不存在：type=" + fullyQualifiedName + ", methodName=" + methodName + ", patameterTypes=" + Arrays.toString(parameterTypes));
			}
		} catch (Exception e) {
			log.error("删除方法异常：type=" + fullyQualifiedName, e);
			throw e;
		}
		// With a null name and null types, openMethodInEditor only opens and saves the editor.
		return openMethodInEditor(fullyQualifiedName, null, null);
	}
	
	/**
	 * Resolves an IMethod's parameter types to qualified names. For source types it parses the
	 * unit again, finds the declaration whose exact source text equals the method's source, and
	 * reads each parameter binding. For binary types it converts each type signature to readable
	 * form. Entries stay null when no declaration or binding is found, and for any other IType
	 * kind the whole array stays null.
	 */
	private String[] getMethodPatameterTypes(IType type, IMethod method) throws JavaModelException {
		String[] parameterTypes = new String[method.getNumberOfParameters()];
		if(type instanceof SourceType) {
			String source = ((org.eclipse.jdt.internal.core.CompilationUnit) type.getParent()).getSource();
			
			@SuppressWarnings("restriction")
			RefactoringASTParser parser = new RefactoringASTParser(AST.JLS14);
			CompilationUnit unit = parser.parse(type.getCompilationUnit(), true);
			TypeDeclaration typeDeclaration = (TypeDeclaration) unit.types().get(0);
			
			MethodDeclaration methodDeclaration = null;
			for(MethodDeclaration declaration : typeDeclaration.getMethods()) {
				// Declarations are matched by their source text rather than by name, so each
				// overload resolves to its own declaration.
				String methodSource = source.substring(declaration.getStartPosition(), declaration.getStartPosition() + declaration.getLength());
				if(methodSource.equals(method.getSource())) {
					methodDeclaration = declaration;
					break;
				}
			}
			
			if (methodDeclaration != null) {
				List<SingleVariableDeclaration> parameters = methodDeclaration.parameters();
				for (int i = 0; i < parameters.size(); i++) {
					SingleVariableDeclaration variableDeclaration = parameters.get(i);
					IVariableBinding resolveBinding = variableDeclaration.resolveBinding();
					ITypeBinding binding = resolveBinding.getType();
					if (binding != null) {
						parameterTypes[i] = binding.getQualifiedName();
					}
				}
			}
		} else if(type instanceof BinaryType) {
			// Signature.toString turns a resolved signature into Java-style text, e.g.
			// Ljava.lang.String; becomes java.lang.String.
			ILocalVariable[] parameters = method.getParameters();
			for (int i = 0; i < parameterTypes.length; i++) {
				parameterTypes[i] = Signature.toString(parameters[i].getTypeSignature());
			}
		}
		return parameterTypes;
	}

	/* override method */
	
	@SuppressWarnings({ "unchecked", "deprecation", "restriction" })
	private void overrideMethod(CompilationUnit unit, ITypeBinding typeBinding, IMethodBinding overrideMethod) throws CoreException {
		// Builds an override stub for a supertype method and appends it at the end of the type
		// body. No comment is generated for the stub. CommandArgOption annotations from the
		// overridden method are copied onto it. The import changes and the member insertion are
		// merged into one MultiTextEdit and applied on the UI thread.
		log.debug("overrideMethod：【" + overrideMethod.toString() + "】");
		
		final ICompilationUnit cu = (ICompilationUnit) unit.getJavaElement();
		AST ast = unit.getAST();
		
		ASTRewrite astRewrite = ASTRewrite.create(ast);
		
		ImportRewrite importRewrite = CodeStyleConfiguration.createImportRewrite(unit, true);

		ASTNode node = unit.findDeclaringNode(typeBinding);
		ChildListPropertyDescriptor property = ((AbstractTypeDeclaration) node).getBodyDeclarationsProperty();
		
		ListRewrite memberRewriter = astRewrite.getListRewrite(node, property);
		
		CodeGenerationSettings settings = JavaPreferencesSettings.getCodeGenerationSettings(cu.getJavaProject());
		settings.createComments = false;
		// The stub is created through astRewrite and importRewrite, so the types it references are
		// recorded as imports in importRewrite.
		MethodDeclaration stub = StubUtility2.createImplementationStub(cu, astRewrite, importRewrite, null, overrideMethod, typeBinding, settings, typeBinding.isInterface(), null);

		// 添加注解
		for (IAnnotationBinding annotationBinding : overrideMethod.getAnnotations()){
			ITypeBinding annotationType = annotationBinding.getAnnotationType();
			// Only CommandArgOption annotations are copied from the overridden method; any other
			// annotation is left off the stub.
			if (annotationType != null && CommandArgOption.class.getName().equals(annotationType.getErasure().getQualifiedName())) {
				NormalAnnotation annotation = ast.newNormalAnnotation();
				// annotationBinding.getName() gives the annotation type's simple name, which is
				// why an import is added further down.
				Name name = ast.newName(annotationBinding.getName());
				annotation.setTypeName(name);
				
				for(IMemberValuePairBinding memberValuePairBinding : annotationBinding.getAllMemberValuePairs()) {
					// The exact runtime class name is compared, so instances of any subclass are
					// skipped.
					if("org.eclipse.jdt.core.dom.MemberValuePairBinding".equals(memberValuePairBinding.getClass().getName())) {
						MemberValuePair memberValuePair = ast.newMemberValuePair();
						memberValuePair.setName(ast.newSimpleName(memberValuePairBinding.getName()));
						
						Object value = memberValuePairBinding.getValue();
						IMethodBinding methodBinding = memberValuePairBinding.getMethodBinding();
						ITypeBinding returnTypeBinding = methodBinding.getReturnType();
						// Only boolean and String members are copied. A primitive return type with
						// a Boolean value becomes a boolean literal, a String return type becomes
						// a string literal escaped by setLiteralValue, and any other member is
						// logged and left out.
						if(returnTypeBinding.isPrimitive() && value instanceof Boolean) {
							BooleanLiteral booleanLiteral = ast.newBooleanLiteral((Boolean)value);
							memberValuePair.setValue(booleanLiteral);
						} else if(String.class.getName().equals(returnTypeBinding.getQualifiedName())) {
							StringLiteral stringLiteral = ast.newStringLiteral();
							stringLiteral.setLiteralValue((String)value);
							memberValuePair.setValue(stringLiteral);
						} else {
							log.warn("无法解析的MemberValuePair：" + memberValuePairBinding);
							continue;
						}
						
						annotation.values().add(memberValuePair);
					}
				}

				// add the annotation to stub
				ASTNode nextElement = null;
				// Finds the first public or protected keyword among the stub's modifiers, skipping
				// annotation nodes, so the copied annotation lands right before the visibility
				// keyword.
				for(Object obj: stub.modifiers()) {
					if(!(obj instanceof Modifier)) {
						// 略过
						continue;
					}
					
					Modifier modifier = (Modifier)obj;
					if(modifier.isPublic() || modifier.isProtected()) {
						// public/protected修饰符节点
						nextElement = (ASTNode) obj;
						break;
					}
				}
				
				// Without a public or protected keyword, e.g. on a package-private stub, the
				// annotation is placed first in the modifier list.
				if(nextElement != null) {
					// 插目标节点的前置位
					astRewrite.getListRewrite(stub, MethodDeclaration.MODIFIERS2_PROPERTY).insertBefore(annotation, nextElement, null);
				} else {
					// 插入到第一个位置
					astRewrite.getListRewrite(stub, MethodDeclaration.MODIFIERS2_PROPERTY).insertFirst(annotation, null);
				}
				
				// A simple name needs an import of the annotation type for the generated code to
				// resolve.
				if(name.isSimpleName()) {
					importRewrite.addImport(annotationType);
				}
			}
		}
		
		// The stub is appended after all existing members of the type.
		memberRewriter.insertLast(stub, null);
		
		// The import edits and the member edit are combined into one MultiTextEdit, so they are
		// applied to the unit together.
		final MultiTextEdit edit = new MultiTextEdit();
		TextEdit importEdits = importRewrite.rewriteImports(null);
		edit.addChild(importEdits);
		edit.addChild(astRewrite.rewriteAST());
		
		// Applied and saved on the UI thread; failures are only logged as warnings, and the caller
		// has already returned by then.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				try {
					JavaModelUtil.applyEdit(cu, edit, true, null);
				} catch (Exception e) {
					log.warn("覆盖方法异常", e);
				}
			}
		});
	}

	/**
	 * Generates a method from the registry template for the type's package kind and appends it to
	 * the type body. A name with no template, or a package of none of the three kinds, leaves the
	 * source unchanged. Underscore templates get the node name appended when a real node name is
	 * given.
	 */
	@SuppressWarnings("unchecked")
	private void addMethod(IType type, String methodName, String nodeName, String[] parameterTypes) throws CoreException {
		log.debug("addMethod：【name=" + methodName + " types:"+Arrays.toString(parameterTypes)+ "】");
		
		MethodDescription methodDescription = null;
		if(LayerUtil.isTablePackage(type.getPackageFragment().getElementName())) {
			methodDescription = overrideMethods.get("Table").get(methodName);
		} else if(LayerUtil.isFormPackage(type.getPackageFragment().getElementName())) {
			methodDescription = overrideMethods.get("Form").get(methodName);
		} else if(LayerUtil.isFormDataSourcePackage(type.getPackageFragment().getElementName())) {
			methodDescription = overrideMethods.get("FormDataSource").get(methodName);
		}
		
		if(methodDescription != null) {
			@SuppressWarnings("restriction")
			RefactoringASTParser parser = new RefactoringASTParser(AST.JLS14);
			CompilationUnit unit = parser.parse(type.getCompilationUnit(), true);
			ITypeBinding typeBinding = ASTNodes.getTypeBinding(unit, type);

			AST ast = unit.getAST();
			ASTRewrite astRewrite = ASTRewrite.create(ast);
			
			ASTNode node = unit.findDeclaringNode(typeBinding);
			
			MethodDeclaration methodDeclaration;
			// Created before the declaration so that the template's qualified imports can be
			// registered below; newMethodDeclaration itself writes only simple names.
			ImportRewrite importRewrite = CodeStyleConfiguration.createImportRewrite(unit, true);
			if (StringUtils.isNotBlank(nodeName) && methodName.endsWith("_") && !"null".equals(nodeName)) {
				// 动态方法名拼接节点名
				String methodFullName = methodName + nodeName;
				// In a dotted node name, the dots of the namespace become underscores and a dollar
				// sign goes before the last segment: lookup_ with a.b.Field becomes
				// lookup_a_b$Field, while buttonOK_ with Save becomes buttonOK_Save.
				if(nodeName.contains(".")) {
					String namespace = nodeName.substring(0, nodeName.lastIndexOf("."));
					String simpleName = nodeName.substring(nodeName.lastIndexOf(".") + 1);
					methodFullName = methodName + namespace.replace(".", "_") + "$" + simpleName;
				}
				methodDeclaration = methodDescription.newMethodDeclaration(ast, methodFullName);
			} else {
				// A template without a trailing underscore, or a call without a node name, keeps
				// the template name; an underscore template with no node name is written as is,
				// e.g. buttonOK_.
				methodDeclaration = methodDescription.newMethodDeclaration(ast, methodName);
			}
			
			// 添加需要导入的类型
			for(String importType : methodDescription.getImportTypes()) {
				// Every qualified name queued by setReturnType and by addParameter with isImport
				// true is added here.
				importRewrite.addImport(importType);
			}
			
			ChildListPropertyDescriptor property = ((AbstractTypeDeclaration) node).getBodyDeclarationsProperty();
			
			ListRewrite memberRewriter = astRewrite.getListRewrite(node, property);
			// The new method is appended as the last member of the type.
			memberRewriter.insertLast(methodDeclaration, null);
			
			final MultiTextEdit edit = new MultiTextEdit();
			TextEdit importEdits = importRewrite.rewriteImports(null);
			edit.addChild(importEdits);
			edit.addChild(astRewrite.rewriteAST());
			
			// The compilation unit is taken from the parsed AST inside the runnable. It is applied
			// and saved on the UI thread, with failures only logged.
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					try {
						JavaModelUtil.applyEdit((ICompilationUnit)unit.getJavaElement(), edit, true, null);
					} catch (Exception e) {
						log.warn("覆盖方法异常", e);
					}
				}
			});
		}
	}
}
