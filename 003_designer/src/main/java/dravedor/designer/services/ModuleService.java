package dravedor.designer.services;

/**
 * 模块服务（设计器仅登记，尚无成员被调用）
 */
public interface ModuleService {
}
