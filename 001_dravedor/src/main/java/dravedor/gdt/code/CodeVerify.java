/*
 * Checks a parsed Java compilation unit against the layer rule. Each import whose name is a layer
 * package with a higher level than the unit's own layer gets a marker spanning that import
 * declaration. Existing markers of this type are removed first, so each run reflects only the
 * current imports.
 */
package dravedor.gdt.code;

import dravedor.gdt.util.Dravedor;
import dravedor.gdt.util.LayerUtil;

import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ImportDeclaration;

/**
 * 层级代码规范检查：层级类不允许引用比自己所在层更上层的类型（下层先于上层加载）
 */
public class CodeVerify {
	/** 代码规范错误的标记类型（plugin.xml中org.eclipse.core.resources.markers扩展的id为codemarker） */
	public static final String CODE_MARKER_ID = "dravedor.gdt.codemarker";

	/**
	 * 检查编译单元，重新标记其中违反规范的引用
	 */
	public static void verify(CompilationUnit unit) {
		// The resource is null when the AST has no Java element behind it, and it is passed on to
		// the marker helpers as is.
		IResource resource = unit.getJavaElement() == null ? null : unit.getJavaElement().getResource();
		// Clearing happens before the package checks, so a unit that is no longer in a layer
		// package still loses its old markers.
		Dravedor.deleteMarker(resource, CODE_MARKER_ID);
		if (unit.getPackage() == null) {
			return;
		}
		String packageName = unit.getPackage().getName().getFullyQualifiedName();
		if (!LayerUtil.isLayerPackage(packageName)) {
			return;
		}
		String layerName = layerName(packageName);
		int level = LayerUtil.getLayerLevel(layerName);
		for (Object object : unit.imports()) {
			ImportDeclaration declaration = (ImportDeclaration) object;
			String importName = declaration.getName().getFullyQualifiedName();
			if (LayerUtil.isLayerPackage(importName) && LayerUtil.getLayerLevel(layerName(importName)) > level) {
				Dravedor.createMarker(resource, CODE_MARKER_ID, declaration.getStartPosition(),
						declaration.getStartPosition() + declaration.getLength(),
						String.format("%s层的类不允许引用上层的类型：%s", layerName, importName));
			}
		}
	}

	private static String layerName(String name) {
		// The layer name is the three characters right after ".layers.". For example,
		// "a.layers.app.x" gives index 1 + 8 = 9 and substring(9, 12) = "app".
		int index = name.indexOf(".layers.") + ".layers.".length();
		return name.substring(index, index + 3);
	}
}
