/*
 * Represents the UPDATE target of a parsed HQL tree. It builds an UpdateUnitStatement for every
 * child of type 26 and answers alias, table-name, field and offset queries used for editor
 * assistance. Unlike the DELETE and FROM handling, parser keeps every matching child, and it does
 * not check whether an alias repeats. All accessors go through getUpdateFieldList, which calls
 * instialize() first. checkCondition uses the same table-name window rule as the FROM statement.
 */
package dravedor.gdt.hql.statement;

import dravedor.gdt.hql.HQLStatement;
import dravedor.gdt.hql.statement.unit.BaseUnit;
import dravedor.gdt.hql.statement.unit.UpdateUnitStatement;
import dravedor.gdt.util.TableHelper;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.tree.CommonTree;

public class UpdateStatement extends BaseStatement {

	private List<UpdateUnitStatement> updateFieldList = new ArrayList<UpdateUnitStatement>();

	public UpdateStatement(CommonTree tree, int documentIndex, HQLStatement root) {
		super(tree, "UPDATE", documentIndex, root);
	}

	public boolean checkCondition(int documentIndex) {
		// Returns false before the end of the flag text. Inside a unit, it returns true only while
		// the cursor is within the table name's length from the unit start. For example, start 7
		// with table "users" (5) gives true at 11 and false at 12.
		if (documentIndex < getStart() + getFlag().length())
			return false;
		UpdateUnitStatement u = getUpdateField(documentIndex);
		if (u != null) {
			if (u.getStart() + u.getTableName().getContent().length() > documentIndex)
				return true;
			return false;
		}
		return true;
	}

	@Override
	public void parser() {
		List<CommonTree> list = getTree().getChildren();
		// There is no break, so multiple children of type 26 each become a unit.
		for (int i = 0; i < list.size(); i++)
			if (list.get(i).getType() == 26) {
				// 例如：update sample_table a set aa=3
				updateFieldList.add(new UpdateUnitStatement(list.get(i), getHqlStatement()));
			}
	}

	/**
	 * 根据表的别名获取表名
	 * 
	 * @param tableAlias
	 * @return
	 */
	public String getTableName(String tableAlias) {
		if (null == tableAlias || "".equals(tableAlias))
			return null;
		for (int i = 0; i < getUpdateFieldList().size(); i++) {
			UpdateUnitStatement ff = getUpdateFieldList().get(i);
			// Units with no alias are skipped here. A unit without an alias would still throw in
			// findTableAlias and getTableAlias, which call getContent directly.
			BaseUnit alias = ff.getTableAlias();
			if (null != tableAlias && null != alias && alias.getContent().equals(tableAlias)) {
				return ff.getTableName().getContent();
			}
		}
		// A null or empty alias returns null, and an unmatched alias returns "".
		return "";
	}

	/**
	 * 查找所有invaildAlias符合前缀的别名列表 主意invaildAlias为空时，返回所有别名列表
	 * 
	 * @param invaildAlias
	 *            别名前缀
	 * @return 所有符合invaildAlias前缀的别名
	 */
	public List<String> findTableAlias(String invaildAlias) {
		List<String> tableAliasList = new ArrayList<String>();
		for (int i = 0; i < getUpdateFieldList().size(); i++) {
			UpdateUnitStatement ff = getUpdateFieldList().get(i);
			// A null or empty prefix returns every alias. Otherwise prefix matching ignores case
			// but keeps the original spelling.
			if (null == invaildAlias || "".equals(invaildAlias)) {
				tableAliasList.add(ff.getTableAlias().getContent());
			} else {
				if (ff.getTableAlias().getContent().toLowerCase().startsWith(invaildAlias.toLowerCase()))
					tableAliasList.add(ff.getTableAlias().getContent());
			}
		}
		return tableAliasList;
	}

	/**
	 * 获取某个表别名对应的表的所有字段列表
	 * 
	 * @param tableAlias
	 *            表别名
	 * @return 表字段列表
	 */
	public List<String> getTableFields(String tableAlias) {
		List<String> fields = new ArrayList<String>();
		String tablename = getTableName(tableAlias);
		if (!"".equals(tablename))
			fields = TableHelper.getFields(tablename);
		return fields;
	}

	/**
	 * 获取对应表的所有字段列表
	 * 
	 * @return 表字段列表
	 */
	public List<String> getUpdateAllFields() {
		List<String> fields = new ArrayList<String>();
		// Fields of all target tables are concatenated in list order, and duplicates are kept.
		for (UpdateUnitStatement field : getUpdateFieldList()) {
			fields.addAll(TableHelper.getFields(field.getTableName().getContent()));
		}
		return fields;
	}

	/**
	 * 获取所有表别名
	 * 
	 * @return 表别名列表
	 */
	public List<String> getTableAlias() {
		List<String> tablealias = new ArrayList<String>();
		for (UpdateUnitStatement field : getUpdateFieldList()) {
			tablealias.add(field.getTableAlias().getContent());
		}
		return tablealias;
	}

	/**
	 * @return the updateFieldList
	 */
	public List<UpdateUnitStatement> getUpdateFieldList() {
		// Every query reads the list through here, so instialize() is called before each access.
		this.instialize();
		return updateFieldList;
	}

	public UpdateUnitStatement getUpdateField(int documentIndex) {
		for (int i = 0; i < getUpdateFieldList().size(); i++) {
			UpdateUnitStatement ff = getUpdateFieldList().get(i);
			// The start is inclusive and the end exclusive, matching FromStatement.getFromField.
			if (ff.getStart() <= documentIndex && ff.getEnd() > documentIndex)
				return ff;
		}
		return null;
	}
}
