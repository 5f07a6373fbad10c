/*
 * Turns an HQL string, held in one or more Java string literals, into clause objects built from an
 * ANTLR tree. It then either offers completion proposals at the editor cursor or checks tables,
 * aliases and fields and puts error markers on the Java source. The assist constructor records the
 * cursor offset, and the check constructor stores the literal nodes in the static childNode list.
 * The third constructor builds nested subquery objects that share that list. parserHql sets
 * hqlType, which decides whether the FROM, UPDATE or DELETE clause supplies aliases and fields
 * during checking and completion. A statement must be built by one of the first two constructors
 * before syntaxCheck or getContentAssistList is called.
 */
package dravedor.gdt.hql;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTLocator;
import dravedor.gdt.hql.statement.BaseStatement;
import dravedor.gdt.hql.statement.DeleteStatement;
import dravedor.gdt.hql.statement.FromStatement;
import dravedor.gdt.hql.statement.GroupByStatement;
import dravedor.gdt.hql.statement.InsertStatement;
import dravedor.gdt.hql.statement.OrderByStatement;
import dravedor.gdt.hql.statement.SelectStatement;
import dravedor.gdt.hql.statement.SetStatement;
import dravedor.gdt.hql.statement.UpdateStatement;
import dravedor.gdt.hql.statement.WhereStatement;
import dravedor.gdt.hql.statement.unit.BaseUnitdStatement;
import dravedor.gdt.hql.statement.unit.DeleteUnitStatement;
import dravedor.gdt.hql.statement.unit.FieldUnitStatement;
import dravedor.gdt.hql.statement.unit.FromUnitStatement;
import dravedor.gdt.hql.statement.unit.GroupByUnitStatement;
import dravedor.gdt.hql.statement.unit.InsertIntoUnitStatement;
import dravedor.gdt.hql.statement.unit.InsertTableUnitStatement;
import dravedor.gdt.hql.statement.unit.OrderByUnitStatement;
import dravedor.gdt.hql.statement.unit.SelectUnitStatement;
import dravedor.gdt.hql.statement.unit.SetUnitStatement;
import dravedor.gdt.hql.statement.unit.UpdateUnitStatement;
import dravedor.gdt.util.ASTHelper;
import dravedor.gdt.util.Dravedor;
import dravedor.gdt.util.LayerUtil;
import dravedor.gdt.util.TableHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.antlr.runtime.tree.CommonTree;
import org.dom4j.Element;
import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jdt.internal.ui.javaeditor.EditorUtility;
import org.eclipse.jdt.internal.ui.text.java.JavaCompletionProposal;
import org.eclipse.jdt.ui.text.java.ContentAssistInvocationContext;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class HQLStatement extends AbstractHQL {

	/**
	 * Mode values held in operate; the check constructor stores CHECK.
	 */
	public static final int ASSIST = 0;
	public static final int CHECK = 1;

	/**
	 * Static, so one value is shared by every instance; within this class it is written only at
	 * the end of the check constructor.
	 */
	public static int operate;

	/**
	 * Compilation unit holding the HQL; getResource reads it from the root statement to attach
	 * markers.
	 */
	public ICompilationUnit unit;

	/**
	 * Starts true for every instance; setRoot is the only writer here.
	 */
	private boolean root = true;

	/**
	 * Source offset where the HQL's string literal node begins, set by both top-level
	 * constructors.
	 */
	public int docIndex;

	/**
	 * Cursor offset relative to the HQL text, set only by the assist constructor; completion and
	 * the INSERT range test read it.
	 */
	private int cursorposition;
	/**
	 * Stays 0 until parserHql meets a recognised clause; when the tree has several top-level
	 * clauses, the last one decides the type.
	 */
	private int hqlType;// 1 select,2 update,3 delete,4 insert
	/**
	 * Static list of the literal nodes that make up the HQL, replaced by each check constructor
	 * and read by getFieldInASTNodeIndex for this statement and all its subqueries alike.
	 */
	private static List<StringLiteral> childNode;

	/**
	 * Each clause field stays null when the HQL lacks that clause, so every check and assist path
	 * tests it before use.
	 */
	private SelectStatement select = null;
	private FromStatement from = null;
	private WhereStatement where = null;
	private OrderByStatement orderBy = null;
	private GroupByStatement groupBy = null;
	private UpdateStatement update = null;
	private SetStatement set = null;
	private DeleteStatement delete = null;
	private InsertStatement insert = null;

	/**
	 * Builds a statement for content assist from the literal under the invocation context; nothing
	 * is marked here.
	 */
	public HQLStatement(ContentAssistInvocationContext content, ICompilationUnit unit) throws Exception {
		this.unit = unit;
		this.setContent(ASTHelper.getHql(content, unit));
		this.setEnd(getContent().length());
		// Cursor position converted to an index inside the HQL, so it can be compared with clause
		// start and end values.
		this.cursorposition = ASTHelper.getRelativeIndex(content, unit);
		this.setDocIndex(ASTHelper.getHqlNode(content, unit).getStartPosition());
		// Parsing comes last because the clause objects receive this statement and use its content
		// and end, which must already be set.
		this.parserHql(ASTHelper.getAntlrTree(this.getContent(), 2), this.getContent());
	}

	/**
	 * Builds a statement for checking from a given string literal node and keeps its literal parts
	 * for offset mapping.
	 */
	public HQLStatement(ICompilationUnit unit, ASTNode node) throws Exception {
		this.unit = unit;
		this.setHqlStatement(this);
		this.setContent(ASTHelper.getHql(node));
		this.setDocIndex(node.getStartPosition());
		// Must happen before any marker is created, since getFieldInASTNodeIndex walks this list
		// to turn HQL offsets into source offsets.
		childNode = ASTHelper.getAllChildNode(node);
		this.parserHql(ASTHelper.getAntlrTree(this.getContent(), 1), this.getContent());
		operate = HQLStatement.CHECK;
	}

	/**
	 * Builds a nested subquery from a subtree; start and end are the subquery's offsets inside the
	 * enclosing HQL.
	 */
	@SuppressWarnings("rawtypes")
	public HQLStatement(CommonTree tree, String hql, int startIndex, int endIndex, HQLStatement hqlStatement) {
		// Start is set before parsing because a clause that ends the subquery takes its end from
		// hql.length() plus getStart().
		this.setStart(startIndex);
		this.setEnd(endIndex);
		this.setContent(hql);
		this.parserHql(tree, hql);
		this.setHqlStatement(hqlStatement);
	}

	/**
	 * Runs the check for each clause that was parsed; each check adds its own markers and does not
	 * stop the others, and WHERE and SET recurse into their subqueries.
	 */
	public void syntaxCheck() {
		if (from != null) {
			checkFrom();
		}

		if (select != null) {
			checkSelect();
		}

		if (orderBy != null) {
			checkOrderBy();
		}

		if (groupBy != null) {
			checkGroupBy();
		}

		if (update != null) {
			checkUpdate();
		}

		if (delete != null) {
			checkDelete();
		}

		if (set != null) {
			checkSet();
		}

		if (where != null) {
			checkWhere();
		}

		if (insert != null) {
			checkInsert();
		}
	}

	/**
	 * Checks every FROM table: it must exist, and the package of the active editor's source
	 * decides whether the table may be referenced under the layer and solution rules.
	 */
	private void checkFrom() {
		List<String> tableNames = TableHelper.getTableName();
		List<FromUnitStatement> fromFields = from.getFromFieldList();
		for (FromUnitStatement fromField : fromFields) {
			// Entries without a table name are skipped rather than reported.
			if (fromField.getTableName() == null) {
				continue;
			}
			// An unknown name is marked over the entry's span; the end is start plus length minus
			// 1, so the range is inclusive.
			if (!tableNames.contains(fromField.getTableName().getContent())) {
				String errinfo = from.getFlag() + "错误：" + fromField.getTableName() + "表不存在";
				int startIndex = getFieldInASTNodeIndex(fromField.getStart());
				Dravedor.createMarker(getResource(), Dravedor.HQL_MARKER_ID, startIndex, startIndex + fromField.getLength() - 1,
						errinfo);
			} else {
				// Set when the table belongs to a solution or a solution plugin; only tables that
				// match neither get the createdLayer check below.
				boolean hasSolutionTable = false;
				List<SolutionDefinition> solutions = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions();
				for (SolutionDefinition solutionDefinition : solutions) {
					String tableName = fromField.getTableName().getContent();
					// A solution named "a.b" owns tables whose names begin with "a_b_"; the
					// trailing underscore keeps "a_bc_x" from matching.
					if (tableName.startsWith(solutionDefinition.getSolutionName().replace(".", "_") + "_")) {//应用SOLUTION表引用
						hasSolutionTable = true;
						try {
							IWorkbenchWindow workbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
							// Without an active window or page this solution is skipped, although
							// hasSolutionTable is already true, so the generic check is also
							// skipped.
							if (workbenchWindow == null || workbenchWindow.getActivePage() == null) {
								continue;
							}
							IEditorPart activeEditor = workbenchWindow.getActivePage().getActiveEditor();
							// The package comes from the active editor's unit, not from the unit
							// field, so the rules follow whatever file is open in the editor.
							ICompilationUnit unit = (ICompilationUnit) EditorUtility.getEditorInputJavaElement(activeEditor, false);
							String packageName = unit.getPackageDeclarations()[0].getElementName();
							SolutionExtensionDefinitionManager solutionExtensionDefinitionManager = ObjectContainer
									.getInstance(SolutionExtensionDefinitionManager.class);
							//是应用扩展
							if (solutionExtensionDefinitionManager.solutionExtensionExists(solutionDefinition.getSolutionName())) {
								//当前层级小于6
								if (packageName.contains(".layers.") && LayerUtil.getLayerLevel(extractLayerName(packageName)) < 6) {
									// The first layer violation marks the entry and leaves the
									// solution loop, so the cross-solution test below is not
									// reached for it.
									int startIndex = getFieldInASTNodeIndex(fromField.getStart());
									Dravedor.createMarker(getResource(), Dravedor.HQL_MARKER_ID, startIndex, startIndex + fromField.getLength()
											- 1, "不允许引用上层表");
									break;
								}
							} else {
								if (packageName.contains(".layers.") && LayerUtil.getLayerLevel(extractLayerName(packageName)) < 4) {//不是应用扩展,当前层级小于4
									int startIndex = getFieldInASTNodeIndex(fromField.getStart());
									Dravedor.createMarker(getResource(), Dravedor.HQL_MARKER_ID, startIndex, startIndex + fromField.getLength()
											- 1, "不允许引用上层表");
									break;
								}
							}
							//不同应用扩展之间互相引用
							if (!packageName.contains(".layers.") || packageName.startsWith("dravedor.erp.layers.")) {
								// Packages without a layers segment, and those under the
								// framework's own layers prefix, may reference any solution table.
								continue;
							}
							String layer = packageName.substring(packageName.indexOf(".layers.") + 8,
									packageName.indexOf(".layers.") + 11);
							// Text before ".layers."; for package "x.y.layers.srv.z" this is
							// "x.y", and a table of solution "x.y" is then allowed.
							String namePrefix = packageName.substring(0, packageName.indexOf(".layers."));
							if (namePrefix.equals(solutionDefinition.getSolutionName())) {
								continue;
							}
							// A table of another solution, referenced from a layered package, is
							// marked as a cross-application reference.
							int startIndex = getFieldInASTNodeIndex(fromField.getStart());
							Dravedor.createMarker(getResource(), Dravedor.HQL_MARKER_ID, startIndex,
									startIndex + fromField.getLength() - 1, "不允许跨应用进行表引用");
						} catch (JavaModelException e1) {
							// A failure to read the package declarations skips this solution
							// without a marker.
							continue;
						}
						// Only the first solution whose prefix matches is evaluated.
						break;
					}
				}
				// Tables owned by solution plugins follow the same prefix and owner rule, without
				// the layer-level test.
				List<SolutionPluginDefinition> solutionPluginDefinitions = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
						.getSolutionPlugins();
				for (SolutionPluginDefinition solutionPluginDefinition : solutionPluginDefinitions) {
					String tableName = fromField.getTableName().getContent();
					if (tableName.startsWith(solutionPluginDefinition.getName().replace(".", "_") + "_")) {//表插件表引用
						hasSolutionTable = true;
						try {
							IWorkbenchWindow workbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
							if (workbenchWindow == null || workbenchWindow.getActivePage() == null) {
								continue;
							}
							IEditorPart activeEditor = workbenchWindow.getActivePage().getActiveEditor();
							ICompilationUnit unit = (ICompilationUnit) EditorUtility.getEditorInputJavaElement(activeEditor, false);
							String packageName = unit.getPackageDeclarations()[0].getElementName();
							//不同应用扩展之间互相引用
							if (!packageName.contains(".layers.") || packageName.startsWith("dravedor.erp.layers.")) {
								continue;
							}
							String layer = packageName.substring(packageName.indexOf(".layers.") + 8,
									packageName.indexOf(".layers.") + 11);
							String namePrefix = packageName.substring(0, packageName.indexOf(".layers."));
							// The reference is allowed when the package prefix equals the plugin's
							// name.
							if (namePrefix.equals(solutionPluginDefinition.getName())) {
								continue;
							}
							int startIndex = getFieldInASTNodeIndex(fromField.getStart());
							Dravedor.createMarker(getResource(), Dravedor.HQL_MARKER_ID, startIndex,
									startIndex + fromField.getLength() - 1, "不允许跨应用进行表引用");
						} catch (JavaModelException e1) {
							continue;
						}
						break;
					}
				}
				// For other tables, the table's entity XML gives the layer it was created in.
				if (!hasSolutionTable) {
					GOTLocator entityLocator = ObjectContainer.getInstance(GOTLocator.class);
					File tableXml = entityLocator.getEntityFile(EntityType.Table, fromField.getTableName().getContent());
					if (tableXml.exists()) {//除了SOLUTION表引用,其它表引用
						try {
							// The root element's createdLayer attribute names the layer that
							// defined the table.
							Element tableElement = FileUtils.readFileToDocument(tableXml).getRootElement();
							String createdLayer = tableElement.attributeValue("createdLayer");
							IWorkbenchWindow workbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
							if (workbenchWindow != null && workbenchWindow.getActivePage() != null) {
								IEditorPart activeEditor = workbenchWindow.getActivePage().getActiveEditor();
								ICompilationUnit unit = (ICompilationUnit) EditorUtility.getEditorInputJavaElement(activeEditor, false);
								String packageName = unit.getPackageDeclarations()[0].getElementName();
								int level = LayerUtil.getLayerLevel(extractLayerName(packageName));
								// A smaller level number means a lower layer; with the current
								// level at 3 and createdLayer at 5, the reference is marked.
								if (level < LayerUtil.getLayerLevel(createdLayer)) {//当前层级低于表的创建层级
									int startIndex = getFieldInASTNodeIndex(fromField.getStart());
									Dravedor.createMarker(getResource(), Dravedor.HQL_MARKER_ID, startIndex,
											startIndex + fromField.getLength() - 1, "不允许引用上层表");
								}
							}
						} catch (JavaModelException e) {
						}
					}
				}
			}
		}
	}

	/**
	 * Fields are checked against this statement's aliases, and each WHERE subquery then runs its
	 * own full check.
	 */
	private void checkWhere() {
		List<FieldUnitStatement> fields = where.getFields();
		List<HQLStatement> subquerys = where.getSubquerys();
		for (int i = 0; i < fields.size(); i++) {
			checkTableAliasAndField(fields.get(i), "WHERE");
		}

		for (int i = 0; i < subquerys.size(); i++) {
			subquerys.get(i).syntaxCheck();
		}
	}

	/**
	 * Every UPDATE target must be a known table with an alias; an unknown name gets the
	 * missing-table marker instead.
	 */
	private void checkUpdate() {
		List<String> tableNames = TableHelper.getTableName();
		List<UpdateUnitStatement> updateFields = update.getUpdateFieldList();
		for (UpdateUnitStatement field : updateFields) {
			if (field.getTableName() == null || tableNames.contains(field.getTableName().getContent())) {
				// An alias whose content is the empty string counts as missing.
				if ("".equals(field.getTableAlias().getContent())) {
					String errinfo = update.getFlag() + "错误：" + field.getTableName() + "表不存在表别名";
					int startIndex = getFieldInASTNodeIndex(field.getStart());
					Dravedor.createMarker(getResource(), Dravedor.HQL_MARKER_ID, startIndex, startIndex + field.getLength() - 1, errinfo);
				}
			} else {
				String errinfo = update.getFlag() + "错误：" + field.getTableName() + "表不存在";
				int startIndex = getFieldInASTNodeIndex(field.getStart());
				Dravedor.createMarker(getResource(), Dravedor.HQL_MARKER_ID, startIndex, startIndex + field.getLength() - 1, errinfo);
			}
		}
	}

	/**
	 * DELETE targets are checked only for existence; entries without a table name are skipped.
	 */
	private void checkDelete() {
		List<String> tableNames = TableHelper.getTableName();
		List<DeleteUnitStatement> deleteFields = delete.getDeleteFieldList();
		for (DeleteUnitStatement field : deleteFields) {
			if (field.getTableName() == null) {
				continue;
			}
			if (!tableNames.contains(field.getTableName().getContent())) {
				String errinfo = delete.getFlag() + "错误：" + field.getTableName() + "表不存在";
				int startIndex = getFieldInASTNodeIndex(field.getStart());
				Dravedor.createMarker(getResource(), Dravedor.HQL_MARKER_ID, startIndex, startIndex + field.getLength() - 1, errinfo);
			}
		}
	}

	/**
	 * For a function column such as an aggregate, each field inside the function is checked; any
	 * other column is checked as a field itself.
	 */
	private void checkSelect() {
		List<SelectUnitStatement> selectFields = select.getSelectFieldList();
		for (SelectUnitStatement selectField : selectFields) {
			if (selectField.isFunction()) {
				List<FieldUnitStatement> fields = selectField.getFunctionObject().getFieldList();
				for (FieldUnitStatement fieldUnitStatement : fields) {
					checkTableAliasAndField(fieldUnitStatement, select.getFlag());
				}
			} else {
				checkTableAliasAndField(selectField, select.getFlag());
			}
		}
	}

	/**
	 * The clause flag is passed as the region name that prefixes the error text.
	 */
	private void checkOrderBy() {
		List<OrderByUnitStatement> orderByFields = orderBy.getOrderByFieldList();
		for (OrderByUnitStatement orderByField : orderByFields) {
			checkTableAliasAndField(orderByField, orderBy.getFlag());
		}
	}

	private void checkGroupBy() {
		List<GroupByUnitStatement> groupByFields = groupBy.getGroupByFieldList();
		for (GroupByUnitStatement groupByField : groupByFields) {
			checkTableAliasAndField(groupByField, groupBy.getFlag());
		}
	}

	/**
	 * A SET entry can have a field, a subquery, or both, and each part is checked separately.
	 */
	private void checkSet() {
		List<SetUnitStatement> setFields = set.getSetFieldList();
		for (SetUnitStatement setField : setFields) {
			if (setField.getField() != null) {
				checkTableAliasAndField(setField.getField(), set.getFlag());
			}
			if (setField.isSubQuery()) {
				setField.getSubQueryObj().syntaxCheck();
			}
		}
	}

	/**
	 * Checks in order that there is a table, that the table exists and that there is a field list,
	 * and returns after the first of these that fails.
	 */
	private void checkInsert() {
		InsertTableUnitStatement insertTable = insert.getInsertTable();
		if (insertTable == null) {
			String errinfo = insert.getFlag() + "错误：没有表名";
			int startIndex = getFieldInASTNodeIndex(insert.getStart());
			Dravedor.createMarker(getResource(), Dravedor.HQL_MARKER_ID, startIndex, startIndex + insert.getLength() - 1, errinfo);
			return;
		}

		List<String> tableName = TableHelper.getTableName();
		if (!tableName.contains(insertTable.getTableName().getContent())) {
			String errinfo = insert.getFlag() + "错误：" + insertTable.getTableName() + "表不存在";
			int startIndex = getFieldInASTNodeIndex(insertTable.getStart());
			Dravedor.createMarker(getResource(), Dravedor.HQL_MARKER_ID, startIndex, startIndex + insertTable.getLength() - 1, errinfo);
			return;
		}

		InsertIntoUnitStatement field = insert.getFields();
		if (field == null) {
			String errinfo = insert.getFlag() + "错误：没有字段";
			int startIndex = getFieldInASTNodeIndex(insert.getStart());
			Dravedor.createMarker(getResource(), Dravedor.HQL_MARKER_ID, startIndex, startIndex + insert.getLength(), errinfo);
			return;
		}

		// Each listed column must be among the target table's fields.
		List<String> fields = TableHelper.getFields(insertTable.getTableName().getContent());
		for (int i = 0; i < field.getFields().size(); i++) {
			if (!fields.contains(field.getFields().get(i).getFieldName().getContent())) {
				String errinfo = insert.getFlag() + "错误：" + field.getFields().get(i).getFieldName() + "字段不存在";
				int startIndex = getFieldInASTNodeIndex(field.getFields().get(i).getStart());
				Dravedor.createMarker(getResource(), Dravedor.HQL_MARKER_ID, startIndex,
						startIndex + field.getFields().get(i).getLength() - 1, errinfo);
			}
		}
	}

	/**
	 * 表别名指定的表中是否包含字段<br>
	 * 
	 * 判断表中字段是否存在或表别名是否存在，不存在时创建错误标记<br>
	 * 
	 * @param field
	 *            当前字段单元
	 * @param regionName
	 *            所在区域名称
	 */
	private void checkTableAliasAndField(BaseUnitdStatement field, String regionName) {
		// These lists start empty, so if no statement branch below fills them, a given alias or
		// field will not be found and gets marked.
		List<String> fields = new ArrayList<String>();
		List<String> tableAlias = new ArrayList<String>();
		List<String> child = new ArrayList<String>();
		String errinfo = "";
		try {
			// Java groups this as (from != null && hqlType == 1) || hqlType == 4, so the INSERT
			// case enters this branch without testing from.
			if (from != null && hqlType == 1 || hqlType == 4) {// 查询语句
				// With an alias, only the aliased table's fields are valid; without one, the
				// fields of all FROM tables are.
				if (field.getTableAlias() != null) {// 指定字段的前缀标识
					fields = from.getFields(field.getTableAlias().getContent());
					// With a child table name, the field name is checked against the list
					// findDataTypeFields returns for that column of the aliased table.
					if (field.getChildTableName() != null) { // 有子表
						String tableName = from.getTableName(field.getTableAlias().getContent());
						child = TableHelper.findDataTypeFields(tableName, field.getChildTableName().getContent());
					}
				} else {
					fields = from.getFields();
				}
				tableAlias = from.getTableAlias();
			} else if (update != null && hqlType == 2) { // 更新语句
				if (field.getTableAlias() != null) {// 指定字段的前缀标识
					fields = update.getTableFields(field.getTableAlias().getContent());
					if (field.getChildTableName() != null) { // 有子表
						String tableName = update.getTableName(field.getTableAlias().getContent());
						child = TableHelper.findDataTypeFields(tableName, field.getChildTableName().getContent());
					}
				} else {
					fields = update.getUpdateAllFields();
				}
				tableAlias = update.getTableAlias();
			} else if (delete != null && hqlType == 3) {
				if (field.getTableAlias() != null) {
					fields = delete.getTableFields(field.getTableAlias().getContent());
					if (field.getChildTableName() != null) {
						String tableName = delete.getTableName(field.getTableAlias().getContent());
						child = TableHelper.findDataTypeFields(tableName, field.getChildTableName().getContent());
					}
				} else {
					fields = delete.getDeleteAllFields();
				}
				tableAlias = delete.getTableAlias();
			}
		} catch (Exception e) {
			JavaPlugin.log(e);
		}

		// An unknown alias is reported alone and ends the check, because the field lists for it
		// would be meaningless.
		if (field.getTableAlias() != null && !tableAlias.contains(field.getTableAlias().getContent())) {
			errinfo = regionName + "错误：表别名" + field.getTableAlias() + "不存在";
			int startIndex = getFieldInASTNodeIndex(field.getStart());
			Dravedor.createMarker(getResource(), Dravedor.HQL_MARKER_ID, startIndex, startIndex + field.getLength() - 1, errinfo);
			return;
		} else if (field.getChildTableName() != null) {
			int startIndex = getFieldInASTNodeIndex(field.getStart());
			if (!fields.contains(field.getChildTableName().getContent())) {
				errinfo = regionName + "错误：字段" + field.getChildTableName() + "不存在";
				Dravedor
						.createMarker(getResource(), Dravedor.HQL_MARKER_ID, startIndex, startIndex + field.getLength() - 1, errinfo);
			}

			if (!child.contains(field.getFieldName().getContent())) {
				errinfo = regionName + "错误：字段" + field.getFieldName() + "不存在";
				Dravedor
						.createMarker(getResource(), Dravedor.HQL_MARKER_ID, startIndex, startIndex + field.getLength() - 1, errinfo);
			}
		} else if (field.getFieldName() != null && !fields.contains(field.getFieldName().getContent())) {
			errinfo = regionName + "错误：字段" + field.getFieldName() + "不存在";
			int startIndex = getFieldInASTNodeIndex(field.getStart());
			Dravedor.createMarker(getResource(), Dravedor.HQL_MARKER_ID, startIndex, startIndex + field.getLength() - 1, errinfo);
		}
	}

	/**
	 * Finds the innermost subquery at the cursor and builds proposals from it; the editor's
	 * absolute offset is used for the replacement ranges.
	 */
	public List<JavaCompletionProposal> getContentAssistList(ContentAssistInvocationContext content) throws Exception {
		HQLStatement hqlObj = getSubQuery(cursorposition);
		return getAssistList(hqlObj, this.cursorposition, content.getInvocationOffset());
	}

	/**
	 * 根据光标位置生成代码提示
	 * 
	 * @return 代码提示列表
	 */
	private List<JavaCompletionProposal> getAssistList(HQLStatement hqlObj, int index, int invocationOffset) throws Exception {
		// Text scanning fills these: prefix is typed after a dot, tableAlias is the word before
		// the dot, fieldName is the middle of a two-dot path, tableName is a word in a table
		// position, and tableAlias_prefix is a word elsewhere; which of them are non-null picks
		// the branch below.
		String prefix = null;
		String prefix2 = null;
		String tableName = null;
		String tableAlias = null;
		String tableAlias_prefix = null;
		String fieldName = null;
		JavaCompletionProposal javacompletionprosal = null;
		List<JavaCompletionProposal> contextAssistList = new ArrayList<JavaCompletionProposal>();

		// When regionName is null, getBasicObject returns null and the short-circuit test returns
		// before basicObject is used.
		String regionName = hqlObj.getRegion(hqlObj, index);
		BaseStatement basicObject = hqlObj.getBasicObject(regionName);
		if (regionName == null || basicObject.checkCondition(index) == false) {
			return contextAssistList;
		}
		// 第一遍扫描，只针对于"."
		for (int i = index - hqlObj.getStart(); i > (basicObject.getStart() + basicObject.getFlag().length() - 1 - hqlObj.getStart()); i--) {
			char ch = hqlObj.getContent().charAt(i);

			if (ch == '.') {// 如果检测到".",则直接给响应的提示

				// When the cursor is past the dot, the text after it is the typed prefix; for
				// "t.na" with the dot at 18 and cursor at 20, prefix is substring(19, 21), "na".
				if (i != index - hqlObj.getStart()) {// 不等于,说明"."后面有字串
					prefix = hqlObj.getContent().substring(i + 1, index + 1 - hqlObj.getStart());
					// 在指定范围[region.begin,currentIndex)查找字符串
					for (int j = i - 1; j > basicObject.getStart() - hqlObj.getStart(); j--) {
						char ch2 = hqlObj.getContent().charAt(j);// 找前一个字符
						// 找到表名
						if (ch2 == ' ' || ch2 == ',' || ch2 == '('
								|| ch == '=' || ch2 == '=') {
							// The word between the separator and the dot is taken as the table
							// alias.
							tableAlias = hqlObj.getContent().substring(j + 1, i);
							break;
						}
						// 找到点号
						if (ch2 == '.') {
							// A second dot means a path such as alias.column.part: the middle
							// segment becomes fieldName, and the alias is searched further left.
							fieldName = hqlObj.getContent().substring(j + 1, i);// 提取字段以及前一个表名，然后再提取表别名

							// 在指定范围[region.begin,currentIndex)查找字符串
							for (int k = j - 1; k > basicObject.getStart() - hqlObj.getStart(); k--) {
								char ch3 = hqlObj.getContent().charAt(k);
								if (ch3 == ' ' || ch3 == ',' || ch3 == '('
										|| ch3 == '=') {
									tableAlias = hqlObj.getContent().substring(k + 1, j);
									break;
								}
							}
							break;
						}
					}

					// The first dot found ends the first scan in every case.
					break;
				} else {// 光标就在"."上
					// 在指定范围[region.begin,currentIndex)查找字符串
					for (int j = i - 1; j > basicObject.getStart() - hqlObj.getStart(); j--) {
						char ch2 = hqlObj.getContent().charAt(j);// 找前一个字符
						// 找到表名
						if (ch2 == ' ' || ch2 == ',' || ch2 == '('
								|| ch2 == '=') {
							tableAlias = hqlObj.getContent().substring(j + 1, i);
							break;
						}

						// 找到点号
						if (ch2 == '.') {
							fieldName = hqlObj.getContent().substring(j + 1, i);// 提取字段以及前一个表名，然后再提取表别名

							for (int k = j - 1; k > basicObject.getStart() - hqlObj.getStart(); k--) {
								char ch3 = hqlObj.getContent().charAt(k);

								if (ch3 == ' ' || ch3 == ',' || ch3 == '('
										|| ch3 == '=') {
									tableAlias = hqlObj.getContent().substring(k + 1, j);
									break;
								}
							}
							break;
						}
					}
				}
				break;
			} else if (ch == ' ' || ch == ',' || ch == '('
					|| ch == '=') {// 遇到分隔符,说明前面那个字不是 "."
				// In FROM, UPDATE and DELETE the word is a table name being typed.
				if ("FROM".equals(regionName) || "UPDATE".equals(regionName) || "DELETE".equals(regionName)) {
					tableName = hqlObj.getContent().substring(i + 1, index + 1 - hqlObj.getStart());
				} else if ("INSERT".equals(regionName)) {
					int asssitType = ((InsertStatement) basicObject).getAssistType(index);
					// For type 2, the typed word is a field prefix and the alias holds the insert
					// table's name, which the field branch uses directly; for type 1 it is a table
					// name; any other type yields no proposals.
					if (asssitType == 2) {
						prefix = hqlObj.getContent().substring(i + 1, index + 1 - hqlObj.getStart());
						tableAlias = ((InsertStatement) basicObject).getInsertTable().getTableName().getContent();
					} else if (asssitType == 1) {
						tableName = hqlObj.getContent().substring(i + 1, index + 1 - hqlObj.getStart());
					} else {
						return contextAssistList;
					}
				} else {
					// In every other clause the word is the start of a table alias.
					tableAlias_prefix = hqlObj.getContent().substring(i + 1, index + 1 - hqlObj.getStart());
				}
				break;
			}
		}
		// 第二遍扫描，用于找字段开头
		for (int i = index - hqlObj.getStart(); i > (basicObject.getStart() + basicObject.getFlag().length() - 1 - hqlObj.getStart()); i--) {
			char ch = hqlObj.getContent().charAt(i);

			if (ch == ' ' || ch == ',') {
				if (prefix2 == null) {
					prefix2 = getContent().substring(i + 1, cursorposition + 1);
					break;
				}
			} else if (ch == '.' || ch == '(' || ch == '>'
					|| ch == '<' || ch == '=' || ch == '-'
					|| ch == '+' || ch == '*' || ch == '/') {
				break;
			}
		}

		// 表名为null,并且表别名不为null，则表明是要：取得表别名指定表的全部字段
		if (tableName == null && fieldName == null && tableAlias != null) {
			// Type 0 means no statement clause was parsed.
			if (hqlType == 0) {
				return contextAssistList;
			}

			if (hqlType == 1) {
				FromStatement fromObject = hqlObj.from;
				if (from == null) {
					return contextAssistList;
				}
				tableName = fromObject.getTableName(tableAlias);
			} else if (hqlType == 2) {
				UpdateStatement updateObject = hqlObj.update;
				if (updateObject == null) {
					return contextAssistList;
				}
				tableName = updateObject.getTableName(tableAlias);
			} else if (hqlType == 3) {
				DeleteStatement deleteObject = hqlObj.delete;
				if (deleteObject == null) {
					return contextAssistList;
				}
				tableName = deleteObject.getTableName(tableAlias);
			} else if (hqlType == 4) {
				// Inside the INSERT clause the alias already holds the insert table's name, set
				// during the first scan; elsewhere it is looked up in FROM.
				if (cursorposition >= hqlObj.insert.getStart() && cursorposition <= hqlObj.insert.getEnd()) {
					tableName = tableAlias;
				} else {
					FromStatement fromObject = hqlObj.from;
					if (from == null) {
						return contextAssistList;
					}
					tableName = fromObject.getTableName(tableAlias);
				}
			}
			List<String> fields = TableHelper.getFields(tableName, prefix);
			if (fields != null) {
				for (String field : fields) {
					// The replacement starts prefix-length characters before the offset, so
					// accepting a proposal overwrites the typed text; prefix "na" at offset 120
					// replaces 118 to 120.
					if (prefix != null && !"".equals(prefix)) {
						javacompletionprosal = new JavaCompletionProposal(field, invocationOffset - prefix.length(), prefix.length(),
								null, field, 1);
					} else {
						javacompletionprosal = new JavaCompletionProposal(field, invocationOffset, 0, null, field, 1);
					}
					contextAssistList.add(javacompletionprosal);
				}
			} else {
				return contextAssistList;
			}
		} else if (tableName == null && fieldName != null && tableAlias != null) {
			String _tableName = null;
			if (hqlType == 1) {
				_tableName = hqlObj.from.getTableName(tableAlias);
			} else if (hqlType == 3) {
				_tableName = hqlObj.delete.getTableName(tableAlias);
			} else if (hqlType == 2) {
				_tableName = hqlObj.update.getTableName(tableAlias);
			}
			String dataTypeTableName = TableHelper.getDataTypeTableName(_tableName, fieldName);
			List<String> childFields = TableHelper.getDataTypeFields(dataTypeTableName, prefix);
			for (int j = 0; j < childFields.size(); j++) {
				String childField = childFields.get(j);
				// A null prefix means the cursor is on the dot, so the proposal is inserted with a
				// zero-length replacement.
				if (prefix != null) {
					javacompletionprosal = new JavaCompletionProposal(childField, invocationOffset - prefix.length(),
							prefix.length(), null, childField, 1);
				} else {
					javacompletionprosal = new JavaCompletionProposal(childField, invocationOffset, 0, null, childField,
							1);
				}

				contextAssistList.add(javacompletionprosal);
			}
		} else if (fieldName == null && tableAlias == null && tableName != null) {

			// Table-name completion: start from the tables matching the typed text, then drop
			// those the current package may not use.
			List<String> tableNames = TableHelper.getTableName(tableName);
			try {
				// from语句要根据包路径区分表的层级结构
				IWorkbenchWindow workbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				if (workbenchWindow != null) {
					if (workbenchWindow.getActivePage() != null) {
						IEditorPart activeEditor = workbenchWindow.getActivePage().getActiveEditor();
						ICompilationUnit unit = (ICompilationUnit) EditorUtility.getEditorInputJavaElement(activeEditor, false);
						String packageName = unit.getPackageDeclarations()[0].getElementName();
						// Only packages with a layers segment filter the list; others get every
						// matching table.
						if (packageName.contains(".layers.")) {//按包路径区分表的层级结构
							String layer = null;
							// Packages under the framework's own layers prefix skip the solution
							// filter but still go through the createdLayer filter below.
							if (!packageName.startsWith("dravedor.erp.layers.")) {
								// Three characters after ".layers."; for "x.y.layers.plg.z" the
								// layer is "plg".
								layer = packageName.substring(packageName.indexOf(".layers.") + 8, packageName.indexOf(".layers.") + 11);
								String namePrefix = packageName.substring(0, packageName.indexOf(".layers."));
								ListIterator<String> iterator = tableNames.listIterator();
								List<SolutionDefinition> solutions = ObjectContainer.getInstance(SolutionDefinitionManager.class)
										.getSolutions();
								while (iterator.hasNext()) {
									String _tableName = iterator.next();
									boolean removed = false;
									for (SolutionDefinition solutionDefinition : solutions) {
										if (_tableName.startsWith(solutionDefinition.getSolutionName().replace(".", "_"))) {//应用SOLUTION表引用
											// Inside a plugin package, only tables of the solution
											// the plugin belongs to are kept.
											if ("plg".equals(layer)) {//当前处于插件中
												SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(
														SolutionPluginDefinitionManager.class).getSolutionPlugin(namePrefix);
												if (!solutionPluginDefinition.getSolutionName().equals(
														solutionDefinition.getSolutionName())) {
													iterator.remove();
													removed = true;
												}
											} else {
												if (!namePrefix.equals(solutionDefinition.getSolutionName())) {
													iterator.remove();
													removed = true;
												}
											}
											// The first solution whose name prefix matches decides
											// for this table.
											break;
										}
									}
									List<SolutionPluginDefinition> solutionPlugins = ObjectContainer.getInstance(
											SolutionPluginDefinitionManager.class).getSolutionPlugins();
									for (SolutionPluginDefinition solutionPluginDefinition : solutionPlugins) {
										if (_tableName.startsWith(solutionPluginDefinition.getName().replace(".", "_"))) {//表插件表引用
											// The removed flag stops a second remove on the same
											// element, which ListIterator would reject with
											// IllegalStateException.
											if (!removed && !namePrefix.equals(solutionPluginDefinition.getName())) {
												iterator.remove();
											}
											break;
										}
									}
								}
							}

							// Second pass: drop tables created in a higher layer than the current
							// package's layer.
							List<SolutionDefinition> solutionDefinitions = ObjectContainer.getInstance(SolutionDefinitionManager.class)
									.getSolutions();
							ListIterator<String> iterator = tableNames.listIterator();
							while (iterator.hasNext()) {
								String _tableName = iterator.next();
								String tableEntityName = null;
								for (SolutionDefinition solutionDefinition : solutionDefinitions) {
									if (_tableName.startsWith(solutionDefinition.getSolutionName().replace(".", "_"))) {//应用SOLUTION表引用
										// Turns a table name back into an entity name; for
										// solution "a.b" and table "a_b_orders", substring(4) is
										// "orders", giving "a.b.orders".
										String tableEntitySimpleName = _tableName.substring(solutionDefinition.getSolutionName().length() + 1);
										tableEntityName = solutionDefinition.getSolutionName() + "." + tableEntitySimpleName;
										break;
									}
								}
								if (tableEntityName == null) {
									tableEntityName = _tableName;
								}
								GOTLocator entityLocator = ObjectContainer.getInstance(GOTLocator.class);
								File tableXml = entityLocator.getEntityFile(EntityType.Table, tableEntityName);
								if (tableXml != null && tableXml.exists()) {
									Element tableElement = FileUtils.readFileToDocument(tableXml).getRootElement();
									String createdLayer = tableElement.attributeValue("createdLayer");
									int level = LayerUtil.getLayerLevel(extractLayerName(packageName));
									// A table whose createdLayer level is above the current level
									// is removed.
									if (level < LayerUtil.getLayerLevel(createdLayer)) {
										iterator.remove();
									}
								}
							}
						}
					}
				}
			} catch (JavaModelException e) {
			}

			for (String table : tableNames) {
				// The typed table name, found by the first scan, is replaced by the chosen table.
				javacompletionprosal = new JavaCompletionProposal(table, invocationOffset - tableName.length(), tableName.length(), null,
						table, 1);
				contextAssistList.add(javacompletionprosal);
			}

		} else if (fieldName == null && tableAlias == null && tableName == null) {
			List<String> tableAliasList = new ArrayList<String>();
			try {
				if (hqlType == 2) {
					tableAliasList = hqlObj.update.findTableAlias(tableAlias_prefix);
				} else if (hqlType == 1 || hqlType == 4) {
					tableAliasList = hqlObj.from.findTableAlias(tableAlias_prefix);
				} else if (hqlType == 3) {
					tableAliasList = hqlObj.delete.findTableAlias(tableAlias_prefix);
				} else {
					throw new Exception("获取表别名失败");
				}
			} catch (NullPointerException npe) {
				throw new Exception("获取表别名失败", npe);
			}

			for (String _tableAlias : tableAliasList) {
				if (tableAlias_prefix != null && !"".equals(tableAlias_prefix)) {
					javacompletionprosal = new JavaCompletionProposal(_tableAlias, invocationOffset - tableAlias_prefix.length(),
							tableAlias_prefix.length(), null, _tableAlias, 1);
				} else {
					javacompletionprosal = new JavaCompletionProposal(_tableAlias, invocationOffset, 0, null, _tableAlias, 1);
				}

				contextAssistList.add(javacompletionprosal);
			}
		}

		return contextAssistList;
	}

	/**
	 * Maps a region name from getRegion to its clause object; null or any other name yields null.
	 */
	private BaseStatement getBasicObject(String regionName) {
		// 获取当前SQL块所在区域对象
		if ("SELECT".equals(regionName)) {
			return select;
		} else if ("FROM".equals(regionName)) {
			return from;
		} else if ("WHERE".equals(regionName)) {
			return where;
		} else if ("ORDER BY".equals(regionName)) {
			return orderBy;
		} else if ("GROUP BY".equals(regionName)) {
			return groupBy;
		} else if ("UPDATE".equals(regionName)) {
			return update;
		} else if ("SET".equals(regionName)) {
			return set;
		} else if ("DELETE".equals(regionName)) {
			return delete;
		} else if ("INSERT".equals(regionName)) {
			return insert;
		} else {
			return null;
		}
	}

	/**
	 * 获取当前光标所在代码区域
	 * 
	 * @param hqlObj
	 *            当前代码对象
	 * @param index
	 *            当前光标位置
	 * @return 代码区域名称
	 */
	private String getRegion(HQLStatement hqlObj, int index) {
		// 获取当前光标所在代码区域
		if (index <= 0) {
			return null;
		}

		// Clause ranges are inclusive at both ends and are tested in this order, so the first
		// clause whose range holds the index wins.
		if ((hqlObj.select != null) && (hqlObj.select.getStart() <= index && hqlObj.select.getEnd() >= index)) {
			return "SELECT";
		}

		if ((hqlObj.from != null) && (hqlObj.from.getStart() <= index && hqlObj.from.getEnd() >= index)) {
			return "FROM";
		}

		if ((hqlObj.where != null) && (hqlObj.where.getStart() <= index && hqlObj.where.getEnd() >= index)) {
			return "WHERE";
		}

		if ((hqlObj.groupBy != null) && (hqlObj.groupBy.getStart() <= index && hqlObj.groupBy.getEnd() >= index)) {
			return "GROUP BY";
		}

		if ((hqlObj.orderBy != null) && (hqlObj.orderBy.getStart() <= index && hqlObj.orderBy.getEnd() >= index)) {
			return "ORDER BY";
		}

		if ((hqlObj.update != null) && (hqlObj.update.getStart() <= index && hqlObj.update.getEnd() >= index)) {
			return "UPDATE";
		}

		if ((hqlObj.set != null) && (hqlObj.set.getStart() <= index && hqlObj.set.getEnd() >= index)) {
			return "SET";
		}

		if ((hqlObj.delete != null) && (hqlObj.delete.getStart() <= index && hqlObj.delete.getEnd() >= index)) {
			return "DELETE";
		}

		if ((hqlObj.insert != null) && (hqlObj.insert.getStart() <= index && hqlObj.insert.getEnd() >= index)) {
			return "INSERT";
		}

		return null;
	}

	/**
	 * 通过HQL中的字符位置获取原java中的节点位置
	 * 
	 * HQL由多个字符串字面量拼接而成，按各字面量的长度换算出java源代码中的具体位置<br>
	 * 
	 * @param position
	 *            HQL中的字符位置
	 * @return java源代码中的字符位置
	 */
	private int getFieldInASTNodeIndex(int position) {
		// Walks the literals while adding up their lengths; with literals of length 9 and 6,
		// position 11 is in the second, offset 2, giving its start plus 3, where the extra 1 skips
		// the opening quote; a position past all literals gives -1.
		String str = "";
		for (int i = 0; i < childNode.size(); i++) {
			if (position >= str.length() && position < str.length() + childNode.get(i).getLiteralValue().length()) {
				return childNode.get(i).getStartPosition() + (position - str.length()) + 1;
			}
			str = str.concat(childNode.get(i).getLiteralValue());
		}
		return -1;
	}

	private void parserHql(CommonTree tree, String hql) {
		// 整个sql细化到从句分析
		if ((!("HQL".equals(tree.getText())) && !("SUBQUERYCLAUSE".equals(tree.getText()))) || (tree.getChildCount() == 0)) {
			return;
		}

		List<CommonTree> child = tree.getChildren();
		for (int i = 0; i < child.size(); i++) {
			CommonTree s_tree = child.get(i);
			if ("QUERYCLAUSE".equals(s_tree.getText())) {
				parserQueryClause(s_tree, hql);
				hqlType = 1;
			} else if ("UPDATESTATEMENT".equals(s_tree.getText())) {
				parserUpdateClause(s_tree, hql);
				hqlType = 2;
			} else if ("DELETECLAUSE".equals(s_tree.getText())) {
				parserDeleteClause(s_tree, hql);
				hqlType = 3;
			} else if ("INSERTCLAUSE".equals(s_tree.getText())) {
				parserInsertClause(s_tree, hql);
				hqlType = 4;
			} else {
				// Any other top-level node aborts parsing with a RuntimeException.
				throw new RuntimeException("解析错误");
			}
		}
	}

	@SuppressWarnings({ "rawtypes" })
	private void parserQueryClause(CommonTree tree, String hql) {
		// Each clause ends one before the column of the next sibling node; the last clause ends at
		// the content length plus this statement's start, so a subquery's end is relative to the
		// enclosing HQL.
		List<CommonTree> child = tree.getChildren();
		for (int i = 0; i < child.size(); i++) {
			CommonTree s_tree = child.get(i);
			if ("SELECTCLAUSE".equals(s_tree.getText())) {
				if (i < child.size() - 1) {
					this.select = new SelectStatement(s_tree, child.get(i + 1).getCharPositionInLine() - 1, this);
				} else {
					this.select = new SelectStatement(s_tree, hql.length() + this.getStart(), this);
				}

			} else if ("FROMCLAUSE".equals(s_tree.getText())) {
				if (i < child.size() - 1) {
					this.from = new FromStatement(s_tree, child.get(i + 1).getCharPositionInLine() - 1, this);
				} else {
					this.from = new FromStatement(s_tree, hql.length() + this.getStart(), this);
				}

			} else if ("WHERECLAUSE".equals(s_tree.getText())) {
				if (i < child.size() - 1) {
					this.where = new WhereStatement(s_tree, child.get(i + 1).getCharPositionInLine() - 1, this.getContent(), this);
				} else {
					this.where = new WhereStatement(s_tree, hql.length() + this.getStart(), this.getContent(), this);
				}

			} else if ("GROUPCLAUSE".equals(s_tree.getText())) {
				if (i < child.size() - 1) {
					this.groupBy = new GroupByStatement(s_tree, child.get(i + 1).getCharPositionInLine() - 1, this.getContent(), this);
				} else {
					this.groupBy = new GroupByStatement(s_tree, hql.length() + this.getStart(), this.getContent(), this);
				}

			} else if ("ORDERCLAUSE".equals(s_tree.getText())) {
				if (i < child.size() - 1) {
					this.orderBy = new OrderByStatement(s_tree, child.get(i + 1).getCharPositionInLine() - 1, this);
				} else {
					this.orderBy = new OrderByStatement(s_tree, hql.length() + this.getStart(), this);
				}
			}
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void parserUpdateClause(CommonTree tree, String hql) {
		// Children are told apart by numeric token types from the grammar; here the end of a part
		// is the next sibling's column without subtracting 1.
		List<CommonTree> list = (List<CommonTree>) tree.getChildren();

		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getType() == 86) {// update的表部分
				if (i < list.size() - 1) {
					this.update = new UpdateStatement(list.get(i), list.get(i + 1).getCharPositionInLine(), this);
				} else {
					this.update = new UpdateStatement(list.get(i), hql.length() + this.getStart(), this);
				}

			} else if (list.get(i).getType() == 77) {// set部分 column=value
														// 用“,”隔开
				if (i < list.size() - 1) {
					this.set = new SetStatement(list.get(i), list.get(i + 1).getCharPositionInLine(), this.getContent(), this);
				} else {
					this.set = new SetStatement(list.get(i), hql.length() + this.getStart(), this.getContent(), this);
				}

			} else if (list.get(i).getType() == 89) {// 条件

				if (i < list.size() - 1) {
					this.where = new WhereStatement(list.get(i), list.get(i).getCharPositionInLine(), this.getContent(), this);
				} else {
					this.where = new WhereStatement(list.get(i), hql.length() + this.getStart(), this.getContent(), this);
				}

			}
		}
	}

	@SuppressWarnings("rawtypes")
	private void parserDeleteClause(CommonTree tree, String hql) {
		// Same pattern as the query clause: the end is one before the next sibling's column, or
		// the content end for the last part.
		List<CommonTree> list = (List<CommonTree>) tree.getChildren();

		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getType() == 18) {// from
				if (i < list.size() - 1) {
					this.delete = new DeleteStatement(list.get(i), list.get(i + 1).getCharPositionInLine() - 1, this);
				} else {
					this.delete = new DeleteStatement(list.get(i), hql.length() + this.getStart(), this);
				}

			} else if (list.get(i).getType() == 89) {// 条件
				if (i < list.size() - 1) {
					this.where = new WhereStatement(list.get(i), list.get(i + 1).getCharPositionInLine() - 1, this.getContent(), this);
				} else {
					this.where = new WhereStatement(list.get(i), hql.length() + this.getStart(), this.getContent(), this);
				}

			}
		}
	}

	@SuppressWarnings({ "rawtypes" })
	private void parserInsertClause(CommonTree tree, String hql) {
		// The query part of an INSERT fills select, from and the other query clauses of this
		// object, which is why hqlType 4 reads its aliases from the FROM clause.
		List<CommonTree> list = (List<CommonTree>) tree.getChildren();
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getType() == 43) {// into
				if (i < list.size() - 1) {
					this.insert = new InsertStatement(list.get(i), list.get(i + 1).getCharPositionInLine() - 1, this);
				} else {
					this.insert = new InsertStatement(list.get(i), hql.length() + this.getStart(), this);
				}
			} else if (list.get(i).getType() == 72) {// 查询子句
				parserQueryClause(list.get(i), hql);
			}
		}
	}

	/**
	 * 获取index所在的子查询
	 * 
	 * @param index
	 *            当前光标位置
	 * @return 子查询，不在子查询中时返回当前对象
	 */
	private HQLStatement getSubQuery(int index) {
		// Uses this statement's own region at the index; the clause decides which of its
		// subqueries holds the index.
		BaseStatement basicObject = this.getBasicObject(this.getRegion(this, index)); // 取得当前HQL的区域位置

		// 再取得当前的区域的子查询
		if (basicObject != null && basicObject.inSubQuery(index)) {
			return basicObject.getSubQuery(index);
		} else {
			return this;
		}
	}

	/**
	 * 初始化当前对象所有分支
	 */
	public void instialize() {
		// Forwards initialisation to each clause that was parsed, in a fixed order.
		if (select != null) {
			select.instialize();
		}
		if (from != null) {
			from.instialize();
		}
		if (where != null) {
			where.instialize();
		}
		if (orderBy != null) {
			orderBy.instialize();
		}
		if (groupBy != null) {
			groupBy.instialize();
		}
		if (update != null) {
			update.instialize();
		}
		if (set != null) {
			set.instialize();
		}
		if (delete != null) {
			delete.instialize();
		}
		if (insert != null) {
			insert.instialize();
		}
	}

	/**
	 * 获取当前HQL对应的java源文件
	 * 
	 * @return IResource
	 */
	public IResource getResource() {
		// Markers go on the root's unit, so a subquery places its markers on the file of the
		// statement it belongs to.
		if (getRoot().unit == null) {
			return null;
		}
		return getRoot().unit.getResource();
	}

	/**
	 * 判断当前HQL是否为根对象（最顶层的）
	 * 
	 * @return boolean,true表明是根对象
	 */
	public boolean isRoot() {
		return this.root;
	}

	/**
	 * 设置当前HQL是否为根对象
	 * 
	 * @param root
	 */
	public void setRoot(boolean root) {
		this.root = root;
	}

	public int getDocIndex() {
		return docIndex;
	}

	public void setDocIndex(int docIndex) {
		this.docIndex = docIndex;
	}

	/**
	 * 获取当前HQL字段集合
	 * 
	 * @return 字段列表
	 */
	public List<BaseUnitdStatement> getBaseUnitdStatements() {
		// Collects the unit statements of every clause and of the WHERE subqueries, recursively;
		// SET subqueries are not included.
		List<BaseUnitdStatement> list = new ArrayList<BaseUnitdStatement>();

		if (select != null) {
			list.addAll(this.select.getSelectFieldList());
		}

		if (from != null) {
			list.addAll(this.from.getFromFieldList());
		}

		if (where != null) {
			list.addAll(this.where.getFields());// where中的字段列表
			if (where.isSubQuery()) {
				List<HQLStatement> subList = where.getSubquerys();
				for (HQLStatement hqlStatement : subList) {
					list.addAll(hqlStatement.getBaseUnitdStatements());
				}
			}
		}

		if (orderBy != null) {
			list.addAll(this.orderBy.getOrderByFieldList());
		}

		if (groupBy != null) {
			list.addAll(this.groupBy.getGroupByFieldList());
		}

		if (update != null) {
			list.addAll(update.getUpdateFieldList());
		}

		if (set != null) {
			list.addAll(set.getSetFieldList());
		}

		if (delete != null) {
			list.addAll(delete.getDeleteFieldList());
		}

		if (insert != null) {
			// The insert table and field list are added as they are, so either entry can be null
			// when the INSERT lacks it.
			list.add(insert.getInsertTable());
			list.add(insert.getFields());
		}

		return list;
	}

	/**
	 * 解析包路径中的层级结构（com.dravedor.com.layers.srv.springmvc.controller.construction->srv）
	 * 
	 * @param packageName
	 *            包路径字符串
	 * @return 层级名称
	 */
	private String extractLayerName(String packageName) {
		// Takes the text after ".layers." up to the next dot; for "a.layers.plg" there is no
		// further dot, so the result is "plg".
		String temp = packageName.substring(packageName.indexOf(".layers.") + ".layers.".length());
		int dot = temp.indexOf(".");
		return dot == -1 ? temp : temp.substring(0, dot);
	}

}
