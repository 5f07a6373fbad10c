package info.dravedor.command;

/**
 * 插件命令类型，每种类型由{@link CommandDispatcher}中登记的一个处理器处理
 */
public enum CommandType {
	/** 新建层：参数layerName */
	CreateLayer,
	/** 删除实体：参数entityType、entityName */
	DeleteEntity,
	/** 销毁层：参数layerName */
	DestroyLayer,
	/** 提升实体：参数entityType、entityName、hostingLayer（提升前实体所在的层） */
	PromoteEntity,
	/** 回退实体：参数entityType、entityName、hostingLayer（回退后实体所在的层） */
	ReverEntity,
	/** 保存实体：参数entityType、entityName */
	SaveEntity,
	/** 覆盖方法：参数className、methodName、nodeName、parameterTypes（以@分隔的参数类型） */
	OverrideMethod
}
