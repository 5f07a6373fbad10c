package dravedor.designer.compare.result;

/**
 * 实体比较的结果，由{@link dravedor.designer.compare.ICompare}的实现给出
 */
public class EntityResult {
}
