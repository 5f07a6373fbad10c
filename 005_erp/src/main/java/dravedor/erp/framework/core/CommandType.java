package dravedor.erp.framework.core;

/**
 * 远程调用命令的类型
 */
public enum CommandType {
	/** 登录，尚无用户会话 */
	Login,
	/** 获取数据区列表，尚无用户会话和数据区 */
	GetDataAreas,
	/** 客户端日志，不验证环境 */
	ClientLogging,
	/** 普通服务调用，需要用户会话 */
	Service
}
