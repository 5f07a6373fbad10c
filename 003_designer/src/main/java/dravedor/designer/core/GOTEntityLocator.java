package dravedor.designer.core;

/**
 * GOT实体文件定位器
 */
public interface GOTEntityLocator {
}
