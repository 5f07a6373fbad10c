/*
 * Eclipse incremental project builder that, on each build of an accessible project, wraps it as a
 * Java project and collects the compilation units of its source package roots, then prints the
 * elapsed time. Two further passes work on such a list of units. One clears the HQL markers of
 * each unit outside a set of excluded packages, syntax-checks each non-blank HQL string found in
 * it, and marks each failing string with the exception message. The other parses each unit to a
 * DOM tree and passes it to CodeVerify.
 */
package dravedor.gdt.builder;

import dravedor.gdt.code.CodeVerify;
import dravedor.gdt.hql.HQLStatement;
import dravedor.gdt.util.ASTHelper;
import dravedor.gdt.util.Dravedor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;

@SuppressWarnings("rawtypes")
public class DravedorBuilder extends  IncrementalProjectBuilder {
	private IProject currentProject;
	/**
	 * Java view of currentProject. scanSources reads this field, so it must be assigned before any
	 * scan.
	 */
	private IJavaProject javaProject;

	@Override
	protected IProject[] build(int kind, Map<String, String> args,
			IProgressMonitor monitor) throws CoreException {
		this.currentProject = this.getProject();
		// A closed or missing project returns an empty array, so the builder asks for no project
		// deltas on the next build.
		if (currentProject != null && currentProject.isAccessible()) {
			this.getDelta(currentProject);
			long start = System.currentTimeMillis();
			this.javaProject = JavaCore.create(this.currentProject);
			
			scanSources();
			// Integer division reports whole seconds, so 2500 ms prints 2.
			System.out.println("DravedorBuilder " + (System.currentTimeMillis() - start) / 1000);
			
			return new IProject[]{this.currentProject};
		} else {
			return new IProject[0];
		}
	}
	
	private void validateHqlSyntax() {
		List<ICompilationUnit> compilationUnits = this.scanSources();
		// 包过滤表达式
		String pkgFilterRegex = "^gongqi\\.erp\\.layers\\.[a-zA-z]{3}\\.%s";
		long s = 0;
		for (ICompilationUnit compilationUnit : compilationUnits) {
			// 过滤方法块
			IPackageFragment fragment = (IPackageFragment)compilationUnit.getPrimaryElement().getParent();
			String pkgName = fragment.getElementName();
			if (pkgName.matches(String.format(pkgFilterRegex, "classes\\.base"))) continue;
			if (pkgName.matches(String.format(pkgFilterRegex, "datatypes"))) continue;
			if (pkgName.matches(String.format(pkgFilterRegex, "enums"))) continue;
			if (pkgName.matches(String.format(pkgFilterRegex, "forms\\.[a-zA-Z0-9_]+\\.base"))) continue;
			if (pkgName.matches(String.format(pkgFilterRegex, "forms\\.[a-zA-Z0-9_]+\\.datasource\\.base"))) continue;
			if (pkgName.matches(String.format(pkgFilterRegex, "menuitems"))) continue;
			if (pkgName.matches(String.format(pkgFilterRegex, "tables\\.base"))) continue;
			
			// 删除当前编译单元下的所有错误标示
			Dravedor.deleteMarker(compilationUnit.getResource(), Dravedor.HQL_MARKER_ID);
			
			long ss = System.currentTimeMillis();
			List<ASTNode> nodes = ASTHelper.findCheckHqlNode(compilationUnit);
			// Only the node search is timed. s adds up milliseconds over all units and is printed
			// in milliseconds, not seconds.
			s += System.currentTimeMillis() - ss;
			for (ASTNode node : nodes) {
				ASTNode hqlNode = ASTHelper.findHqlNode(node);
				if (hqlNode == null) continue;
				
				// 用户可能没有输入HQL语句
				String hql = ASTHelper.getHql(hqlNode);
				if ("".equals(hql.trim())) continue;
				
				try {
					// Any exception from building or checking the statement becomes one marker.
					// The marker spans the HQL node from its start offset to start plus length and
					// carries the exception message.
					HQLStatement hqls = new HQLStatement(compilationUnit, hqlNode);
					hqls.syntaxCheck();
				}catch (Exception e) {
					Dravedor.createMarker(compilationUnit.getResource(), Dravedor.HQL_MARKER_ID, hqlNode.getStartPosition(), hqlNode.getStartPosition() + hqlNode.getLength(), e.getMessage());
				}
			}
		}
		System.out.println("searchTime " + s);
	}
	
	private void validateCodeSpec(List<ICompilationUnit> compilationUnits) {
		for (ICompilationUnit compilationUnit : compilationUnits) {
			CompilationUnit node = ASTHelper.parseDomCompilationUnit(compilationUnit);
			CodeVerify.verify(node);
		}
	}
	
	/**
	 * Errors are swallowed. A failure inside one source root drops the rest of that root's
	 * packages, and a failure listing the roots returns whatever was gathered, possibly nothing.
	 * Only K_SOURCE roots are read, so binary roots add no units.
	 */
	private List<ICompilationUnit> scanSources() {
		List<ICompilationUnit> compilationUnits = new ArrayList<ICompilationUnit>();
		try {
			//遍历代码目录下的所有子目录
			IPackageFragmentRoot[] roots = javaProject.getPackageFragmentRoots();
			for (int i = 0; i < roots.length; i++) {
				IPackageFragmentRoot root = roots[i];
				if (root.getKind() == IPackageFragmentRoot.K_SOURCE) {
					try {
						IJavaElement[] packages = root.getChildren();
						for (int j = 0; j < packages.length; j++) {
							IPackageFragment pack = (IPackageFragment) packages[j];
							// 遍历所有java源代码
							ICompilationUnit[] cus = pack.getCompilationUnits();
							compilationUnits.addAll(Arrays.asList(cus));
						}
					} catch (JavaModelException e) {
					}
				}
			}
		} catch (JavaModelException e) {
		}
		return compilationUnits;
	}
}
