/*
 * Creates and deletes Eclipse problem markers for the plugin, such as the HQL check marker type.
 * Both methods do nothing for a null resource, and both log a CoreException rather than propagate
 * it, so callers need no workspace error handling.
 */
package dravedor.gdt.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * 插件的问题标记
 */
public class Dravedor {
	private static Logger log = Logger.getLogger(Dravedor.class);

	/** HQL检查错误的标记类型（plugin.xml中org.eclipse.core.resources.markers扩展的id为hqlmarker） */
	public static final String HQL_MARKER_ID = "dravedor.gdt.hqlmarker";

	/**
	 * 删除资源及其下的某类标记
	 */
	public static void deleteMarker(IResource resource, String markerId) {
		if (resource == null) {
			return;
		}
		try {
			// true includes subtypes of the marker type, and DEPTH_INFINITE reaches every
			// descendant, so deleting on a project clears the markers in all its files.
			resource.deleteMarkers(markerId, true, IResource.DEPTH_INFINITE);
		} catch (CoreException e) {
			log.error(String.format("删除%s的标记出错", resource.getFullPath()), e);
		}
	}

	/**
	 * 在资源上创建错误标记
	 * 
	 * @param start
	 *            错误在文件中的开始位置
	 * @param end
	 *            错误在文件中的结束位置（不含）
	 */
	public static void createMarker(IResource resource, String markerId, int start, int end, String message) {
		if (resource == null) {
			log.warn(String.format("没有文件，未创建标记：%s", message));
			return;
		}
		Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put(IMarker.MESSAGE, message);
		// Every marker created here has error severity, and the character range lets the editor
		// underline exactly the given span.
		attributes.put(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
		attributes.put(IMarker.CHAR_START, start);
		attributes.put(IMarker.CHAR_END, end);
		try {
			resource.createMarker(markerId, attributes);
		} catch (CoreException e) {
			log.error(String.format("在%s上创建标记出错：%s", resource.getFullPath(), message), e);
		}
	}
}
