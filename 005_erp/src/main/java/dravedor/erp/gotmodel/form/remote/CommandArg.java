/*
 * Holds what the client submits with a form method call: the method argument, the caller info, the
 * control values and, for each group alias, the group's current query table. getGroupInfo is the
 * checked lookup into that group map.
 */
package dravedor.erp.gotmodel.form.remote;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.query.QueryTable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 客户端调用Form方法时提交的上下文：方法参数、控件值（mapEditors）及各数据源组的当前查询
 */
public class CommandArg implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * 数据源组的客户端状态
	 */
	public static class GroupInfo implements Serializable {
		private static final long serialVersionUID = 1L;

		public QueryTable formQuery;

		public QueryTable getFormQuery() {
			return formQuery;
		}
	}

	public Object argObject;
	public FormParam formParam;
	public Map<String, Object> mapEditors = new HashMap<>();
	/** 按组别名 */
	public Map<String, GroupInfo> groups = new HashMap<>();

	public GroupInfo getGroupInfo(String groupAlias) {
		// A null groups map is treated like a missing entry, so an absent group always raises
		// ERPException and never returns null.
		GroupInfo groupInfo = groups == null ? null : groups.get(groupAlias);
		if (groupInfo == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("未提交数据源组【%s】的信息", groupAlias));
		}
		return groupInfo;
	}
}
