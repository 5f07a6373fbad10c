package dravedor.designer.core;

/**
 * 层的编辑权限管理
 */
public interface LayerAuthorizationManager {
	/**
	 * @return 能否编辑指定层
	 */
	boolean canEdit(String layerName);
}
