package dravedor.designer.services;

/**
 * 组件数据类型服务（设计器仅登记，尚无成员被调用）
 */
public interface ComponentDataTypeService {
}
