/*
 * Recognizes layered-class packages by regular expressions and finds which layer hosts an entity
 * class. The package checks share LAYER_PACKAGE: a dotted namespace, then .layers., then a
 * three-letter lower-case layer name. getEntityHostingLayerDefination turns a class name into a
 * template with its layer left open, then walks from the current layer down through the lower
 * layers until the layer project contains that class. isHostingHighestLayer compares that layer
 * with the class's own. Layer data comes from the LayerDefinationManager held in the
 * ObjectContainer.
 */
package dravedor.gdt.util;

import dravedor.erp.framework.core.LayerConstants;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.Util;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import org.apache.log4j.Logger;
import org.eclipse.jdt.core.IAnnotation;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;

/**
 * 层级辅助类：层级类的包为&lt;命名空间&gt;.layers.&lt;层名&gt;.*，
 * 同一实体在各层生成同名的类，只是包中的层名不同
 */
public class LayerUtil {
	private static Logger log = Logger.getLogger(LayerUtil.class);

	/**
	 * There is no end anchor here because each check adds its own suffix and $; e.g.
	 * com.x.layers.abc.tables passes isTablePackage.
	 */
	private static final String LAYER_PACKAGE = "^\\w+(\\.\\w+)*\\.layers\\.[a-z]{3}";

	/**
	 * @return 层级在层链中的级别：最下层为0，方案层、方案插件层、方案扩展层为4、5、6
	 */
	public static int getLayerLevel(String layerName) {
		return ObjectContainer.getInstance(LayerDefinationManager.class).getLayerLevel(layerName);
	}

	/**
	 * @return 是否为层级类的包
	 */
	public static boolean isLayerPackage(String packageName) {
		// Accepts the layer package itself or any subpackage; a null name returns false.
		return packageName != null && packageName.matches(LAYER_PACKAGE + "(\\..+)?$");
	}

	/**
	 * @return 是否为表类的包（&lt;命名空间&gt;.layers.&lt;层名&gt;.tables）
	 */
	public static boolean isTablePackage(String packageName) {
		return packageName.matches(LAYER_PACKAGE + "\\.tables$");
	}

	/**
	 * @return 是否为窗体类的包（&lt;命名空间&gt;.layers.&lt;层名&gt;.forms.&lt;窗体名&gt;）
	 */
	public static boolean isFormPackage(String packageName) {
		// A form package named base is excluded, e.g. com.x.layers.abc.forms.base.
		return packageName.matches(LAYER_PACKAGE + "\\.forms\\.\\w+$") && !packageName.endsWith(".base");
	}

	/**
	 * @return 是否为窗体数据源类的包（&lt;命名空间&gt;.layers.&lt;层名&gt;.forms.&lt;窗体名&gt;.datasource）
	 */
	public static boolean isFormDataSourcePackage(String packageName) {
		return packageName.matches(LAYER_PACKAGE + "\\.forms\\.\\w+\\.datasource$");
	}

	/**
	 * @return 方法是否为工具方法（带{@link Util}注解，通过util()取得的对象调用）
	 */
	public static boolean isUtilMethod(IMethod method) throws JavaModelException {
		for (IAnnotation annotation : method.getAnnotations()) {
			String name = annotation.getElementName();
			// Both the simple and the qualified annotation name are accepted, since source may
			// write either.
			if (name.equals(Util.class.getSimpleName()) || name.equals(Util.class.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return 层级类中取得工具对象的静态方法名
	 */
	public static String getUtilsMethodName() {
		return "util";
	}

	/**
	 * @return 层级类中创建实例的静态方法名
	 */
	public static String getInstanceMthodName() {
		return "newInstance";
	}

	/**
	 * 从当前层向下查找层源码项目中有该实体类的最上一层
	 * 
	 * @param fullyQualifiedName
	 *            某层中实体类的全名
	 * @return 实体类所在的最上一层
	 */
	public static LayerDefination getEntityHostingLayerDefination(String fullyQualifiedName) throws JavaModelException {
		int index = fullyQualifiedName.indexOf(".layers.");
		if (index == -1) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("%s不是层级类", fullyQualifiedName));
		}
		// Puts %s in place of the three characters after .layers.; e.g. a.layers.sys.tables.T
		// gives a.layers.%s.tables.T, which fits only three-letter layer names.
		String format = fullyQualifiedName.substring(0, index + ".layers.".length()) + "%s"
				+ fullyQualifiedName.substring(index + ".layers.xxx".length());
		IJavaProject project = JavaElementHelp.getLayerProject();
		LayerDefinationManager definationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layer = definationManager.getCurrentLayer();
		while (layer != null) {
			IType type = project.findType(String.format(format, layer.getLayerName()));
			if (type != null && type.exists()) {
				return layer;
			}
			// NO_MORE_LAYER marks the bottom of the chain and ends the walk; reaching it without a
			// match leads to the exception below.
			layer = LayerConstants.NO_MORE_LAYER.equals(layer.getLowerLayer()) ? null : definationManager.getLayer(layer.getLowerLayer());
		}
		throw new ERPException(ERPExceptionType.ERROR, String.format("层源码项目中不存在%s", fullyQualifiedName));
	}

	/**
	 * @return 类型是否在其实体所在的最上一层（下层被覆盖的类不再提示）
	 */
	public static boolean isHostingHighestLayer(String fullyQualifiedName) {
		try {
			String layerName = getEntityHostingLayerDefination(fullyQualifiedName).getLayerName();
			// The dots around the layer name keep it from matching part of a longer segment.
			return fullyQualifiedName.contains(".layers." + layerName + ".");
		} catch (Exception e) {
			log.debug(String.format("无法确定%s所在的最上层", fullyQualifiedName), e);
			// Any failure, such as a class outside .layers. or one found in no layer, counts as
			// highest, so the type is not treated as overridden.
			return true;
		}
	}
}
