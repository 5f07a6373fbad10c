package dravedor.designer.services;

/**
 * 解析服务（设计器仅登记，尚无成员被调用）
 */
public interface ResolverService {
}
