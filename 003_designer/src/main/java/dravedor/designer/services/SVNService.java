package dravedor.designer.services;

/**
 * SVN版本管理服务（设计器仅登记，尚无成员被调用）
 */
public interface SVNService {
}
