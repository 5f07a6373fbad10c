/*
 * Wraps the DELETE part of a parsed HQL tree for editor assistance. It builds DeleteUnitStatement
 * entries lazily from the tree's children. It answers questions from a document offset or alias:
 * the table name for an alias, aliases matching a prefix, table fields looked up through
 * TableHelper, and the unit covering an offset. Every list accessor re-runs parser while the list
 * is empty, so a tree with no matching child is scanned again on each call.
 */
package dravedor.gdt.hql.statement;

import dravedor.gdt.hql.HQLStatement;
import dravedor.gdt.hql.statement.unit.DeleteUnitStatement;
import dravedor.gdt.util.TableHelper;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.tree.CommonTree;

public class DeleteStatement extends BaseStatement {

	private List<DeleteUnitStatement> deleteFieldList = new ArrayList<DeleteUnitStatement>();

	public DeleteStatement(CommonTree tree, int documentIndex, HQLStatement root) {
		super(tree, "DELETE", documentIndex, root);
	}

	public boolean checkCondition(int documentIndex) {
		// Converts the absolute index to an offset inside this statement and returns false while
		// that offset is still within the flag text. For example, start 10 and index 13 give
		// offset 3, which is false for any flag longer than 3.
		documentIndex = documentIndex - getStart();
		if (documentIndex < getFlag().length())
			return false;
		return true;
	}

	public void parser() {
		List<CommonTree> list = getTree().getChildren();
		for (int i = 0; i < list.size(); i++)
			if (list.get(i).getType() == 26) {
				// 例如：delete from sample_table a where a.*
				deleteFieldList.add(new DeleteUnitStatement(list.get(i), getHqlStatement()));
				break;
			}
	}

	/**
	 * 根据表的别名获取表名
	 * 
	 * @param tableAlias
	 * @return
	 */
	public String getTableName(String tableAlias) {
		// Returns null for a null or empty alias and "" when no unit has that alias, so callers
		// see two different "not found" values.
		if (null == tableAlias || "".equals(tableAlias))
			return null;
		if (deleteFieldList.isEmpty())
			parser();
		for (int i = 0; i < deleteFieldList.size(); i++) {
			DeleteUnitStatement ff = deleteFieldList.get(i);
			// An exception from a unit whose alias or name cannot be read is swallowed, and the
			// loop moves on to the next unit.
			try {
				if (null != tableAlias && ff.getTableAlias().getContent().equals(tableAlias)) {
					return ff.getTableName().getContent();
				}
			} catch (Exception e) {
			}

		}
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
		for (int i = 0; i < getDeleteFieldList().size(); i++) {
			DeleteUnitStatement ff = getDeleteFieldList().get(i);
			// A null or empty prefix returns every alias. Otherwise matching ignores case but
			// returns the alias as written, so prefix "A" returns "ab".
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
	 * 获取所有表对应的字段列表
	 * 
	 * @return 表字段列表
	 */
	public List<String> getDeleteAllFields() {
		List<String> fields = new ArrayList<String>();
		// Fields of every unit's table are concatenated in list order, and duplicates are kept.
		for (DeleteUnitStatement field : getDeleteFieldList()) {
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
		for (DeleteUnitStatement field : getDeleteFieldList()) {
			tablealias.add(field.getTableAlias().getContent());
		}
		return tablealias;
	}

	/**
	 * 根据文档索引获取对应的DeleteUnitStatement
	 * 
	 * @param documentIndex
	 * @return
	 */
	public DeleteUnitStatement getDeleteField(int documentIndex) {
		for (int i = 0; i < getDeleteFieldList().size(); i++) {
			DeleteUnitStatement ff = getDeleteFieldList().get(i);
			// Both ends are inclusive here, so an index equal to getEnd still matches.
			if (ff.getStart() <= documentIndex && ff.getEnd() >= documentIndex) {
				return ff;
			}
		}
		return null;
	}

	/**
	 * 
	 * @return the deleteFieldList
	 */
	public List<DeleteUnitStatement> getDeleteFieldList() {
		// Parsing happens on first access rather than in the constructor.
		if (deleteFieldList.isEmpty())
			this.parser();
		return deleteFieldList;
	}

}
