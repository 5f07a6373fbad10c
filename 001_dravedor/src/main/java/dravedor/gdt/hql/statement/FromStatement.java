/*
 * Represents the FROM clause of a parsed HQL tree. It collects one FromUnitStatement per distinct
 * table alias and answers alias, table-name and field queries used for editor assistance. parser
 * reads children of type 26 or 28. When an alias repeats, the outcome depends on the shared
 * HQLStatement.operate value: 1 throws, 2 places a problem marker on the root resource, and any
 * other value drops the duplicate silently. Every accessor reads the list through
 * getFromFieldList, which calls instialize() before returning it.
 */
package dravedor.gdt.hql.statement;

import dravedor.gdt.hql.HQLStatement;
import dravedor.gdt.hql.statement.unit.FromUnitStatement;
import dravedor.gdt.util.Dravedor;
import dravedor.gdt.util.TableHelper;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.tree.CommonTree;

public class FromStatement extends BaseStatement {

	private List<FromUnitStatement> fromFieldList = new ArrayList<FromUnitStatement>();

	public FromStatement(CommonTree tree, int documentIndex, HQLStatement root) {
		super(tree, "FROM", documentIndex, root);
	}

	@Override
	public void parser() {
		List<CommonTree> list = getTree().getChildren();
		// Aliases seen in this pass, compared exactly and case-sensitively. The first unit with a
		// given alias is kept and later ones are rejected.
		List<String> tableAliasList = new ArrayList<String>();
		for (int i = 0; i < list.size(); i++)
			if (list.get(i).getType() == 26 || list.get(i).getType() == 28) {
				FromUnitStatement fromField = new FromUnitStatement(list.get(i), getHqlStatement());
				if (!tableAliasList.contains(fromField.getTableAlias().getContent())) {
					fromFieldList.add(fromField);
					tableAliasList.add(fromField.getTableAlias().getContent());
				} else {
					String errinfo = fromField.getTableAlias() + "表别名重复";
					if (HQLStatement.operate == 1) {
						throw new RuntimeException(errinfo);
					} else if (HQLStatement.operate == 2) {
						// Marker positions are the root's document index plus this statement's
						// start and end, giving absolute offsets. For example, doc index 100,
						// start 5 and end 40 mark 105 to 140. The whole FROM statement is marked,
						// not just the repeated alias.
						Dravedor.createMarker(
								getRoot().getResource(), // 创建标记为该文件或目录错误
								Dravedor.HQL_MARKER_ID, // 创建标记的ID标识
								// 标记出错文档中错误的开始位置和结束位置
								getRoot().getDocIndex() + getStart(), getRoot().getDocIndex() + getEnd(), errinfo);
					}
				}

			}
	}

	/**
	 * @return the fromFieldList
	 */
	public List<FromUnitStatement> getFromFieldList() {
		// Every query below goes through this method, so instialize() runs before any read of the
		// list.
		this.instialize();
		return fromFieldList;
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
		for (int i = 0; i < getFromFieldList().size(); i++) {
			FromUnitStatement ff = getFromFieldList().get(i);
			// The match is exact and case-sensitive, and the first unit with the alias wins. A
			// null or empty alias returns null, and no match returns "".
			if (null != tableAlias && ff.getTableAlias().getContent().equals(tableAlias)) {
				return ff.getTableName().getContent();
			}
		}
		return "";
	}

	/**
	 * 查找所有invaildName符合前缀的别名列表 主意invaildName为空时，返回所有别名列表
	 * 
	 * @param invaildName
	 *            别名前缀
	 * @return 所有符合invaildName前缀的别名
	 */
	public List<String> findTableAlias(String invaildName) {
		List<String> tableAliasList = new ArrayList<String>();
		for (int i = 0; i < getFromFieldList().size(); i++) {
			FromUnitStatement ff = getFromFieldList().get(i);
			// A null or empty prefix returns every alias. Otherwise prefix matching ignores case.
			if (null == invaildName || "".equals(invaildName)) {
				tableAliasList.add(ff.getTableAlias().getContent());
			} else {
				if (ff.getTableAlias().getContent().toLowerCase().startsWith(invaildName.toLowerCase()))
					tableAliasList.add(ff.getTableAlias().getContent());
			}
		}
		return tableAliasList;
	}

	/**
	 * 获取所有表对应的字段列表
	 * 
	 * @return 表字段列表
	 */
	public List<String> getFields() {
		List<String> fields = new ArrayList<String>();
		// Field lists of all tables are concatenated, and duplicate names across tables are kept.
		for (FromUnitStatement field : getFromFieldList()) {

			fields.addAll(TableHelper.getFields(field.getTableName().getContent()));
		}
		return fields;
	}

	/**
	 * 获取某个表别名对应的表的所有字段列表
	 * 
	 * @param tableAlias
	 *            表别名
	 * @return 表字段列表
	 */
	public List<String> getFields(String tableAlias) {
		List<String> fields = new ArrayList<String>();
		String tablename = getTableName(tableAlias);
		// Only "" is tested, so a null from getTableName is still passed on to TableHelper.
		if (!"".equals(tablename))
			fields = TableHelper.getFields(tablename);
		return fields;
	}

	/**
	 * 获取所有表别名
	 * 
	 * @return 表别名列表
	 */
	public List<String> getTableAlias() {
		List<String> tablealias = new ArrayList<String>();
		for (FromUnitStatement field : getFromFieldList()) {
			tablealias.add(field.getTableAlias().getContent());
		}
		return tablealias;
	}

	public boolean checkCondition(int documentIndex) {
		// Returns false before the end of the flag text. Inside a unit, it returns true only while
		// the cursor is within the table name's length from the unit start. For example, start 20
		// with table "orders" gives true at 25 and false at 26. Outside any unit it returns true.
		if (documentIndex < getStart() + getFlag().length())
			return false;
		FromUnitStatement f = getFromField(documentIndex);
		if (f != null) {
			if (f.getStart() + f.getTableName().getContent().length() > documentIndex)
				return true;
			return false;
		}
		return true;
	}

	/**
	 * 根据文档索引获取对应的FromUnitStatement
	 * 
	 * @param documentIndex
	 * @return
	 */
	public FromUnitStatement getFromField(int documentIndex) {
		for (int i = 0; i < getFromFieldList().size(); i++) {
			FromUnitStatement ff = getFromFieldList().get(i);
			// The end is exclusive here, unlike DeleteStatement where both ends are inclusive.
			if (ff.getStart() <= documentIndex && ff.getEnd() > documentIndex)
				return ff;
		}
		return null;
	}

}
