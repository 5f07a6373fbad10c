package dravedor.designer.core;

/**
 * GOT实体文件定位器（设计器仅登记，尚无成员被调用）
 */
public class GOTEntityLocatorImpl implements GOTEntityLocator {
}
