/*
 * Filters Eclipse JDT content-assist and quick-fix proposals by layer and solution rules for code
 * in packages containing ".layers.". For content assist, handlerJavaContentAssist first drops type
 * and constructor proposals for layer classes that LayerUtil does not report as hosting the
 * highest layer. It then classifies the completion site by reading JDT's internal completion
 * context through reflection. Instance and Util sites get method-only filtering. Other sites lose
 * proposals that point to a higher layer or to another solution, and are then sorted by display
 * text. Quick fixes pass through the same import rules, and every layer or solution check compares
 * the target name with the package of the compilation unit in the active editor.
 */
package dravedor.gdt.code;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.gdt.util.Images;
import dravedor.gdt.util.LayerUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Logger;
import org.eclipse.jdt.core.CompletionContext;
import org.eclipse.jdt.core.CompletionProposal;
import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.core.dom.rewrite.ImportRewrite;
import org.eclipse.jdt.internal.codeassist.InternalCompletionContext;
import org.eclipse.jdt.internal.codeassist.InternalExtendedCompletionContext;
import org.eclipse.jdt.internal.compiler.ast.CastExpression;
import org.eclipse.jdt.internal.compiler.ast.Expression;
import org.eclipse.jdt.internal.compiler.ast.FieldReference;
import org.eclipse.jdt.internal.compiler.ast.MessageSend;
import org.eclipse.jdt.internal.compiler.ast.NameReference;
import org.eclipse.jdt.internal.compiler.ast.SingleNameReference;
import org.eclipse.jdt.internal.compiler.lookup.Binding;
import org.eclipse.jdt.internal.compiler.lookup.MethodBinding;
import org.eclipse.jdt.internal.compiler.lookup.ReferenceBinding;
import org.eclipse.jdt.internal.compiler.lookup.TypeBinding;
import org.eclipse.jdt.internal.compiler.lookup.VariableBinding;
import org.eclipse.jdt.internal.corext.template.java.SignatureUtil;
import org.eclipse.jdt.internal.ui.javaeditor.EditorUtility;
import org.eclipse.jdt.internal.ui.text.correction.proposals.AddImportCorrectionProposal;
import org.eclipse.jdt.internal.ui.text.java.AbstractJavaCompletionProposal;
import org.eclipse.jdt.internal.ui.text.java.JavaMethodCompletionProposal;
import org.eclipse.jdt.internal.ui.text.java.JavaTypeCompletionProposal;
import org.eclipse.jdt.internal.ui.text.java.LazyJavaTypeCompletionProposal;
import org.eclipse.jdt.ui.text.java.IJavaCompletionProposal;
import org.eclipse.jdt.ui.text.java.JavaContentAssistInvocationContext;
import org.eclipse.jdt.ui.text.java.correction.ASTRewriteCorrectionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;

public class JavaCompletionProposalHnadler{
	
	private static Logger log = Logger.getLogger(JavaCompletionProposalHnadler.class);
	
	private static JavaCompletionProposalHnadler defaultHandler;
	/**
	 * 获取默认handler<br>
	 * if == null{new JavaCompletionProposalHnadler()}<br>
	 * @return
	 */
	public static JavaCompletionProposalHnadler getDefaultHandler(){
		if(defaultHandler==null){
			defaultHandler = new JavaCompletionProposalHnadler();
		}
		return defaultHandler;
	}
	
	/****
	 * 处理完成建议的集合
	 * @param javaContext
	 * @param completionProposals
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	public List<ICompletionProposal> handlerJavaContentAssist(JavaContentAssistInvocationContext javaContext, List<ICompletionProposal> completionProposals){
		// The Instance and Util branches return early, so their lists are neither filtered for
		// layer or solution references nor sorted. Only Other sites reach the in-place filter and
		// sort below.
		try {
			completionProposals = handlerLayerClass(completionProposals);
			InvokeType invokeType = this.getInvokeType(javaContext);
			if (invokeType == InvokeType.Instance) {
				return handlerInstanceCompletionProposals(completionProposals);
			} else if (invokeType == InvokeType.Util) {
				return handlerUtilCompletionProposals(completionProposals);
			} 
			this.filterCompletionProposal(completionProposals);
			this.sortCompletionProposal(completionProposals);
		} catch (Exception e) {
			log.error("\u5904\u7406ICompletionProposal\u5f02\u5e38",e);
		}
		// After a caught failure this returns the list as far as it was processed: the
		// layer-filtered copy if handlerLayerClass has already run.
		return completionProposals;
	}

	/**
	 * For an instance receiver, non-method proposals pass through. Of the method proposals, only
	 * non-static ones that LayerUtil does not classify as util methods are kept.
	 */
	private List<ICompletionProposal> handlerInstanceCompletionProposals(List<ICompletionProposal> completionProposals) throws JavaModelException {
		List<ICompletionProposal> _completionProposals = new ArrayList<ICompletionProposal>();
		for (ICompletionProposal proposal : completionProposals) {
			if (!(proposal instanceof JavaMethodCompletionProposal)) {
				_completionProposals.add(proposal);
				continue;
			}
			final JavaMethodCompletionProposal methodProposal = (JavaMethodCompletionProposal) proposal;
			final IMethod method = (IMethod) methodProposal.getJavaElement();
			//不显示静态方法
			if (Flags.isStatic(method.getFlags())) {
			} else if (LayerUtil.isUtilMethod(method)) {
			} else {
				_completionProposals.add(proposal);
			}
		}
		return _completionProposals;
	}
	
	/**
	 * For a util receiver, every non-method proposal is dropped, unlike the instance case. A
	 * method survives only if it is non-static and a util method, and each survivor gets the icon
	 * Images picks for that method.
	 */
	private List<ICompletionProposal> handlerUtilCompletionProposals(List<ICompletionProposal> completionProposals) throws JavaModelException {
		
		List<ICompletionProposal> _completionProposals = new ArrayList<ICompletionProposal>();
		
		for (ICompletionProposal completionProposal : completionProposals) {
			if (!(completionProposal instanceof JavaMethodCompletionProposal)) {
				continue;
			}
			
			final JavaMethodCompletionProposal methodProposal = (JavaMethodCompletionProposal) completionProposal;
			final IMethod method = (IMethod) methodProposal.getJavaElement();
			
			//不显示静态方法
			if (Flags.isStatic(method.getFlags())) {
				continue;
			}
			
			//剔除非Utils方法
			if (!LayerUtil.isUtilMethod(method)) {
				continue;
			}
			
			methodProposal.setImage(Images.getIcon(method));
			_completionProposals.add(completionProposal);
		}
		return _completionProposals;
	}
	
	/****
	 * 得到分层的类
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	private List<ICompletionProposal> handlerLayerClass(List<ICompletionProposal> completionProposals) {
		// Builds a new list rather than editing the input. A type proposal is kept only when its
		// element is an IType outside a layer package or hosting the highest layer; a type
		// proposal with any other element is dropped. Method proposals are kept unless they are
		// constructors of a non-hosting layer class, and all other proposals pass through.
		List<ICompletionProposal> _completionProposals = new ArrayList<ICompletionProposal>();
		
		try {
			for (ICompletionProposal proposal : completionProposals) {
				if ((proposal instanceof JavaTypeCompletionProposal) || (proposal instanceof LazyJavaTypeCompletionProposal)) {
					AbstractJavaCompletionProposal typeProposal = (AbstractJavaCompletionProposal) proposal;
					IJavaElement javaElement = typeProposal.getJavaElement();
					if(javaElement instanceof IType){
						final IType type = (IType) javaElement;
						if (type.getPackageFragment()!=null && LayerUtil.isLayerPackage(type.getPackageFragment().getElementName()) && !LayerUtil.isHostingHighestLayer(type.getFullyQualifiedName())) {
							continue;
						}
						_completionProposals.add(proposal);
					}
				} else if (proposal instanceof JavaMethodCompletionProposal) {
					final JavaMethodCompletionProposal methodProposal = (JavaMethodCompletionProposal) proposal;
					// fProposal is a private field declared on the superclass of
					// JavaMethodCompletionProposal. The superclass is passed because
					// getDeclaredField finds fields of the exact class given only.
					final CompletionProposal completionProposal = (CompletionProposal) reflectFieldValue(methodProposal, JavaMethodCompletionProposal.class.getSuperclass(), "fProposal");
					if (!completionProposal.isConstructor()) {
						_completionProposals.add(proposal);
						continue;
					}
					String methodPro = methodProposal.toString();
					
					String declaringType = null;
					char[] declaringTypeSignature = completionProposal.getDeclarationSignature();
					// With no declaring signature, the constructor is treated as belonging to
					// java.lang.Object, which is not in a layer package, so the proposal is kept.
					if (declaringTypeSignature == null) {
						declaringType = "java.lang.Object";
					} else {
						declaringType = SignatureUtil.stripSignatureToFQN(String.valueOf(declaringTypeSignature));
					}
					// getQualifier strips the simple name, so "a.layers.app.Foo" gives
					// "a.layers.app", the package tested below.
					String declaringTypePackage = Signature.getQualifier(declaringType);
					if (LayerUtil.isLayerPackage(declaringTypePackage)) {
						if (LayerUtil.isHostingHighestLayer(declaringType)) {
							_completionProposals.add(proposal);
						}
					} else {
						_completionProposals.add(proposal);
					}
				}else{
					_completionProposals.add(proposal);
					
				}
			}
		} catch (Exception e) {
			log.error("\u5904\u7406ICompletionProposal\u9519\u8bef", e);
			// If anything fails, including the reflective read, the untouched input list is
			// returned so that assist still shows proposals.
			return completionProposals;
		}
		
		return _completionProposals;
	}
	
	/**
	 * Runs in two passes. The first keeps an add-import fix for a layer-package type only when
	 * LayerUtil reports it as hosting the highest layer; it keeps names with no dot and all other
	 * kinds of proposal. The second removes any remaining fix that imports from a higher layer or
	 * from another solution.
	 */
	@SuppressWarnings("rawtypes")
	public IJavaCompletionProposal[] handlerQuickFixProcessor(IJavaCompletionProposal[] javaCompletionProposals) {
		List<IJavaCompletionProposal> completionProposals = new ArrayList<IJavaCompletionProposal>();
		
		for(IJavaCompletionProposal javaCompletionProposal : javaCompletionProposals) {
			if (javaCompletionProposal instanceof AddImportCorrectionProposal) {
				AddImportCorrectionProposal importCorrectionProposal = (AddImportCorrectionProposal) javaCompletionProposal;
				String qualifiedTypeName = importCorrectionProposal.getQualifiedTypeName();
				// The package is the text before the last dot, so "x.layers.app.Foo" is checked as
				// "x.layers.app".
				if ((qualifiedTypeName.lastIndexOf('.') != -1)
					&& (LayerUtil.isLayerPackage(qualifiedTypeName.substring(0, qualifiedTypeName.lastIndexOf('.'))))) {
					if (LayerUtil.isHostingHighestLayer(qualifiedTypeName)) {
						completionProposals.add(importCorrectionProposal);
					}
				} else {
					completionProposals.add(importCorrectionProposal);
				}
			} else {
				completionProposals.add(javaCompletionProposal);
			}
		}

		for (ListIterator iterator = completionProposals.listIterator(); iterator.hasNext();) {
			IJavaCompletionProposal javaCompletionProposal = (IJavaCompletionProposal) iterator.next();
			if (upLayerPackage(javaCompletionProposal) || acrossSolutionRef(javaCompletionProposal)) {
				iterator.remove();
			}
		}

		return completionProposals.toArray(new IJavaCompletionProposal[completionProposals.size()]);
	}
	
	/**
	 * Decides from the node JDT is completing on. A field access is judged by its receiver
	 * expression. A bare name is Instance when it is a variable of a reference type from a layer
	 * package, and Other otherwise. Any other node, a non-internal context or any failure gives
	 * Other.
	 */
	private InvokeType getInvokeType(JavaContentAssistInvocationContext javaContext){
		final CompletionContext coreContext = javaContext.getCoreContext();
		if (coreContext instanceof InternalCompletionContext) {
			try {
				Expression expression = null;
				Object obj = getAssistNode((InternalCompletionContext) coreContext);
				if (obj instanceof FieldReference) {
					FieldReference fieldReference = (FieldReference) obj;
					expression = fieldReference.receiver;
				} else if (obj instanceof NameReference) {
					NameReference nameReference = (NameReference) obj;
					Binding binding = nameReference.binding;
					if (binding instanceof VariableBinding) {
						VariableBinding variableBinding = (VariableBinding) binding;
						TypeBinding typeBinding = variableBinding.type;
						if ((typeBinding instanceof ReferenceBinding)) {
							String packageName = String.valueOf(typeBinding.getPackage().readableName());
							if (LayerUtil.isLayerPackage(packageName)) {
								return InvokeType.Instance;
							}
						}
					}
					return InvokeType.Other;
				}
				
				// Casts are unwrapped, so ((T) Foo.get()).| is judged by the call inside the cast.
				while (expression instanceof CastExpression) {
					final CastExpression castExpression = (CastExpression) expression;
					expression = castExpression.expression;
				}
				if (expression instanceof MessageSend) {
					final MessageSend messageSend = (MessageSend) expression;
					// A receiver that is not a simple name makes this cast throw. The catch below
					// logs it and the result is Other.
					final SingleNameReference singleName = (SingleNameReference) messageSend.receiver;
					final MethodBinding singletonMethod = messageSend.binding;
					// The call must be a no-argument method on a layer type that returns that same
					// type, for example Foo.x() returning Foo. Its name then picks Util or
					// Instance by matching LayerUtil's util or instance method name, and any other
					// call gives Other.
					if (LayerUtil.isLayerPackage(String.valueOf(singleName.resolvedType.getPackage().readableName()))
							&& singleName.resolvedType.debugName().equals(singletonMethod.returnType.debugName())) {
						if (singletonMethod.parameters.length == 0) {
							if (LayerUtil.getUtilsMethodName().equals(new String(singletonMethod.constantPoolName()))) {
								return InvokeType.Util;
							} else if (LayerUtil.getInstanceMthodName().equals(new String(singletonMethod.constantPoolName()))) {
								return InvokeType.Instance;
							}
						}
					}
				}
			} catch (Exception e) {
				log.error(e);
			}
		}
		return InvokeType.Other;
	}
	
	/**
	 * Makes two reflective hops through private JDT fields: the context's extendedContext, then
	 * its assistNode, the AST node being completed. If either field is missing this throws, and
	 * getInvokeType catches the exception.
	 */
	private Object getAssistNode(final InternalCompletionContext internalCompletionContext) throws Exception {
		final InternalExtendedCompletionContext extendedContext = (InternalExtendedCompletionContext) reflectFieldValue(internalCompletionContext,InternalCompletionContext.class, "extendedContext");
		return reflectFieldValue(extendedContext,InternalExtendedCompletionContext.class, "assistNode");
	}
	
	/**
	 * clazz must be the class that declares the field, because getDeclaredField ignores inherited
	 * fields. setAccessible lets private fields be read.
	 */
	private static Object reflectFieldValue(Object obj, Class clazz, String name) throws Exception {
		Field f = clazz.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(obj);
	}
	
	/**
	 * 按字母排序
	 * @param completionProposals
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	private List<ICompletionProposal> sortCompletionProposal(List<ICompletionProposal> completionProposals ){
		// Sorts the caller's list in place by case-sensitive String order, so "Zeta" comes before
		// "alpha". The returned list is that same list.
		Comparator<ICompletionProposal> cmp= new Comparator<ICompletionProposal>(){
			@Override
			public int compare(ICompletionProposal o1, ICompletionProposal o2) {
				return o1.getDisplayString().compareTo(o2.getDisplayString());
			}
		};
		Collections.sort(completionProposals, cmp);
		return completionProposals;
	}
	
	/**
	 * Removes matching proposals in place through the iterator, so the list must be modifiable.
	 * Proposals that are not IJavaCompletionProposal are never removed.
	 */
	@SuppressWarnings("rawtypes")
	private List<ICompletionProposal> filterCompletionProposal(List<ICompletionProposal> completionProposals ){
		/****
		 * 过滤
		 */
		for (ListIterator iterator = completionProposals.listIterator(); iterator.hasNext();){
			ICompletionProposal proposal = (ICompletionProposal) iterator.next();
			if (proposal instanceof IJavaCompletionProposal) {
				IJavaCompletionProposal javaCompletionProposal = (IJavaCompletionProposal) proposal;
				if (upLayerPackage(javaCompletionProposal) || acrossSolutionRef(javaCompletionProposal)) {
					iterator.remove();
				}
			}
		}
		return completionProposals;
	}
	
	/**
	 * Returns true when the proposal would bring in a type from a higher layer than the editor's.
	 * Lazy type and add-import proposals supply their qualified type name, and an AST rewrite
	 * proposal supplies only its first added import. Other proposals, and rewrites that add no
	 * import, give false.
	 */
	@SuppressWarnings("rawtypes")
	private boolean upLayerPackage(IJavaCompletionProposal completionProposal) {
		if (completionProposal instanceof LazyJavaTypeCompletionProposal) {
			LazyJavaTypeCompletionProposal lazyJavaTypeCompletionProposal = (LazyJavaTypeCompletionProposal) completionProposal;
			String qualifiedTypeName = lazyJavaTypeCompletionProposal.getQualifiedTypeName();
			return upLayerPackage(qualifiedTypeName);
		} else if (completionProposal instanceof AddImportCorrectionProposal) {
			final AddImportCorrectionProposal addImportCorrectionProposal = (AddImportCorrectionProposal) completionProposal;
			String qualifiedTypeName = addImportCorrectionProposal.getQualifiedTypeName();
			return upLayerPackage(qualifiedTypeName);
		} else if (completionProposal instanceof ASTRewriteCorrectionProposal) {
			final ASTRewriteCorrectionProposal rewriteCorrectionProposal = (ASTRewriteCorrectionProposal) completionProposal;
			ImportRewrite importRewrite = rewriteCorrectionProposal.getImportRewrite();
			if (importRewrite != null) {
				String[] importNames = importRewrite.getAddedImports();
				if (importNames.length != 0) {
					String addImport = importNames[0];
					return upLayerPackage(addImport);
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Callers pass a qualified type name or import here; only the ".layers." segment and the name
	 * after it are read. For example, an editor in "p.layers.app.x" and a type "p.layers.ext.Y"
	 * compare getLayerLevel("app") with getLayerLevel("ext"). The result is true only when the
	 * editor's level is lower. A missing ".layers." on either side gives false.
	 */
	private boolean upLayerPackage(String typeBindingPackageName) {
		try {
			IEditorPart activeEditor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
			ICompilationUnit cu = (ICompilationUnit) EditorUtility.getEditorInputJavaElement(activeEditor, false);
			String packageName = cu.getPackageDeclarations()[0].getElementName();
			if ((packageName.indexOf(".layers.") == -1) || (typeBindingPackageName.indexOf(".layers.") == -1)) {
				return false;
			}
			int level = LayerUtil.getLayerLevel(extractLayerName(packageName));
			int typeBindingLevel = LayerUtil.getLayerLevel(extractLayerName(typeBindingPackageName));
			if (level < typeBindingLevel) {
				return true;
			}
		} catch (JavaModelException e) {
			return false;
		}
		return false;
	}
	
	/**
	 * 提取层名称
	 * @param packageName
	 * @return
	 */
	private String extractLayerName(String packageName) {
		// Takes the segment right after ".layers.", so "p.layers.plg.forms" gives "plg" and
		// "p.layers.ext" gives "ext". Callers check that ".layers." is present first.
		String temp = packageName.substring(packageName.indexOf(".layers.") + ".layers.".length());
		int dot = temp.indexOf(".");
		return dot == -1 ? temp : temp.substring(0, dot);
	}

	/**
	 * Only lazy type and add-import proposals are checked for a cross-solution reference; every
	 * other kind gives false.
	 */
	@SuppressWarnings("rawtypes")
	private boolean acrossSolutionRef(IJavaCompletionProposal completionProposal) {
		String qualifiedTypeName = "";
		if (completionProposal instanceof LazyJavaTypeCompletionProposal) {
			LazyJavaTypeCompletionProposal lazyJavaTypeCompletionProposal = (LazyJavaTypeCompletionProposal) completionProposal;
			qualifiedTypeName = lazyJavaTypeCompletionProposal.getQualifiedTypeName();
			return acrossSolutionRef(qualifiedTypeName);
		} else if (completionProposal instanceof AddImportCorrectionProposal) {
			AddImportCorrectionProposal addImportCorrectionProposal = (AddImportCorrectionProposal) completionProposal;
			qualifiedTypeName = addImportCorrectionProposal.getQualifiedTypeName();
			return acrossSolutionRef(qualifiedTypeName);
		}
		return false;
	}
	
	/**
	 * True means the reference crosses solutions and the proposal is removed. The result is false
	 * when either name lacks ".layers.", when either starts with "dravedor.erp.layers.", and when
	 * both share a namespace. A plg source may reach an app target only when the plugin definition
	 * for the source namespace names the target as its solution. An ext source may reach a plg
	 * target only when the target's definition names the source. Every other cross-namespace pair
	 * gives true.
	 */
	private static boolean acrossSolutionRef(String typeBindingPackageName) {
		final IEditorPart activeEditor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		final ICompilationUnit cu = (ICompilationUnit) EditorUtility.getEditorInputJavaElement(activeEditor, false);
		try {
			final String packageName = cu.getPackageDeclarations()[0].getElementName();
			if ((packageName.indexOf(".layers.") == -1) || (typeBindingPackageName.indexOf(".layers.") == -1)) {
				return false;
			}
			
			if (packageName.startsWith("dravedor.erp.layers.") || typeBindingPackageName.startsWith("dravedor.erp.layers.")) {
				return false;
			}
	
			//获取来源方案命名空间
			final String sourceNamespace = packageName.substring(0, packageName.indexOf(".layers."));
			//获取来源层名称
			final String sourceLayerName = packageName.substring(sourceNamespace.length() + 8, sourceNamespace.length()+ 11);
			//获取目标方案命名空间
			final String targetNamespace = typeBindingPackageName.substring(0,typeBindingPackageName.indexOf(".layers."));
			//获取目标层名称
			final String targetLayerName = typeBindingPackageName.substring(targetNamespace.length() + 8,	targetNamespace.length() + 11);
			
			if(sourceNamespace.equals(targetNamespace)){
				return false;
			}
			
			if (("plg".equals(sourceLayerName)) && ("app".equals(targetLayerName))) {
				final SolutionPluginDefinitionManager solutionPluginDefinitionManager = (SolutionPluginDefinitionManager) ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
				final SolutionPluginDefinition solutionPluginDefinition = solutionPluginDefinitionManager.getSolutionPlugin(sourceNamespace);
				if ((solutionPluginDefinition != null) && (solutionPluginDefinition.getSolutionName().equals(targetNamespace))) {
					return false;
				}
				return true;
			}
			
			if (("ext".equals(sourceLayerName)) && ("plg".equals(targetLayerName))) {
				final SolutionPluginDefinitionManager solutionPluginDefinitionManager = (SolutionPluginDefinitionManager) ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
				final SolutionPluginDefinition solutionPluginDefinition = solutionPluginDefinitionManager.getSolutionPlugin(targetNamespace);
				if ((solutionPluginDefinition != null) && (solutionPluginDefinition.getSolutionName().equals(sourceNamespace))) {
					return false;
				}
				return true;
			}
			return true;
		} catch (JavaModelException e) {}
		
		return false;
	}
}
