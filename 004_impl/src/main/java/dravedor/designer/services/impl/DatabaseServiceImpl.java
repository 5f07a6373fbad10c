/*
 * Brings physical database tables in line with the table entities held in the GOTLocator entity
 * document map. A nested datadictionary subclass resolves table, data type and enum elements first
 * through its parent class. When the parent returns null, it parses the locator's XML documents
 * instead. syncTables picks locator entries by id and hands each parsed element to syncTable,
 * which either creates the table or reconciles its name case, columns, component array-item
 * columns and indexes, then drops surplus indexes and columns. cleanSplithTable drops tables that
 * no entity describes, and cleanSplithColumnIndex only drops surplus indexes and columns of one
 * table.
 */
package dravedor.designer.services.impl;

import dravedor.designer.core.DesignerDatadictionaryImpl;
import dravedor.designer.core.LayerChainContext;
import dravedor.designer.got.vtd.EntityNode;
import dravedor.designer.services.DatabaseService;
import dravedor.designer.utils.Dom4jUtils;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.license.DravedorLicense;
import dravedor.erp.framework.license.LicenseManager;
import dravedor.erp.framework.license.LicenseType;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTLocator;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableField.ArrayItem;
import info.dravedor.got.TableIndex;
import info.dravedor.got.database.Database;
import info.dravedor.got.datadictionary.Datadictionary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class DatabaseServiceImpl implements DatabaseService
{
	/**
	 * Datadictionary whose lookups fall back to the locator's raw entity XML when the inherited
	 * lookup finds nothing, so syncing and cleaning can parse entities the parent does not
	 * resolve.
	 */
	private class ElasticDatadictionary extends DesignerDatadictionaryImpl
	{
		@Override
		public Element getTableElement(String tableName)
		{
			Element tableElement = super.getTableElement(tableName);
			if (tableElement == null)
			{
				// Only map keys whose dotted form matches the requested name are scanned: a name
				// like "a.b" is compared only with dotted keys, and a plain name only with
				// undotted keys. Each candidate XML is parsed in turn until one matches.
				List<String> tableXmls = ObjectContainer.getInstance(GOTLocator.class).getEntityDocumentMap(EntityType.Table).entrySet().stream()
						.filter(entry -> {
							if (tableName.contains(".") && entry.getKey().contains("."))
							{
								return true;
							}
							else if (!tableName.contains(".") && !entry.getKey().contains("."))
							{
								return true;
							}
							else
							{
								return false;
							}
						}).map(entry -> entry.getValue())
						.collect(Collectors.toList());
				for (String enumXml : tableXmls)
				{
					Element element = Dom4jUtils.parserElement(enumXml);
					// The match is on the element's name attribute, not the map key; the first
					// match wins, and the result stays null if none matches.
					if (tableName.equals(element.attributeValue("name")))
					{
						tableElement = element;
						break;
					}
				}
			}
			return tableElement;
		}

		@Override
		public Element getDataTypeElement(String dataTypeName)
		{
			Element dataTypeElement = super.getDataTypeElement(dataTypeName);
			if (dataTypeElement == null)
			{
				// Same dotted or undotted key filter and name-attribute scan as the table lookup,
				// over data type documents.
				List<String> dataTypeXmls = ObjectContainer.getInstance(GOTLocator.class).getEntityDocumentMap(EntityType.DataType).entrySet().stream()
						.filter(entry -> {
							if (dataTypeName.contains(".") && entry.getKey().contains("."))
							{
								return true;
							}
							else if (!dataTypeName.contains(".") && !entry.getKey().contains("."))
							{
								return true;
							}
							else
							{
								return false;
							}
						}).map(entry -> entry.getValue())
						.collect(Collectors.toList());
				for (String enumXml : dataTypeXmls)
				{
					Element element = Dom4jUtils.parserElement(enumXml);
					if (dataTypeName.equals(element.attributeValue("name")))
					{
						dataTypeElement = element;
						break;
					}
				}
			}
			return dataTypeElement;
		}

		@Override
		public Element getDataTypeElementById(String dataTypeId)
		{
			Element dataTypeElement = super.getDataTypeElementById(dataTypeId);
			if (dataTypeElement == null)
			{
				// Direct map lookup by key, so the given id must equal the locator key. A missing
				// or blank document leaves the result null.
				String dataTypeXml = ObjectContainer.getInstance(GOTLocator.class).getEntityDocumentMap(EntityType.DataType).get(dataTypeId);
				if (StringUtils.isNotBlank(dataTypeXml))
				{
					Element element = Dom4jUtils.parserElement(dataTypeXml);
					dataTypeElement = element;
				}
			}

			return dataTypeElement;
		}

		@Override
		public Element getEnumElement(String enumName)
		{
			Element enumElement = super.getEnumElement(enumName);
			if (enumElement == null)
			{
				// Same dotted or undotted key filter and name-attribute scan as the table lookup,
				// over enum documents.
				List<String> enumXmls = ObjectContainer.getInstance(GOTLocator.class).getEntityDocumentMap(EntityType.Enum).entrySet().stream()
						.filter(entry -> {
							if (enumName.contains(".") && entry.getKey().contains("."))
							{
								return true;
							}
							else if (!enumName.contains(".") && !entry.getKey().contains("."))
							{
								return true;
							}
							else
							{
								return false;
							}
						}).map(entry -> entry.getValue())
						.collect(Collectors.toList());
				for (String enumXml : enumXmls)
				{
					Element element = Dom4jUtils.parserElement(enumXml);
					if (enumName.equals(element.attributeValue("name")))
					{
						enumElement = element;
						break;
					}
				}
			}
			return enumElement;
		}
	}
	/**
	 * 清理多余的表
	 * */
	@Override
	public List<String> cleanSplithTable()
	{
		DravedorLicense frameworkLicense = LicenseManager.getFrameworkLicense();
		// Any license type other than Dev throws before any table is read or dropped.
		if (frameworkLicense.getLicenseType() != LicenseType.Dev)
		{
			throw new ERPException(ERPExceptionType.ERROR, "当前环境License非开发类型，不允许使用清除多余表功能");
		}
		List<String> listSplith = new ArrayList<>();
		Collection<Table> tables = ObjectContainer.getInstance(Database.class).readerTables();
		// Every table entity document is parsed only to collect its entity name; these names are
		// what the database tables' GOT names are checked against.
		Set<String> tableEntityNameSet = ObjectContainer.getInstance(GOTLocator.class).getEntityDocumentMap(EntityType.Table).values().parallelStream()
				.map(EntityNode::parse)
				.map(entityNode -> entityNode.getName())
				.collect(Collectors.toSet());
		for (Table table : tables)
		{
			// Tables whose database name starts with "act_" are always kept. Any other table whose
			// GOT name is not an entity name is recorded and dropped, and the recorded names are
			// returned.
			if (!table.getDBTableName().startsWith("act_") && !tableEntityNameSet.contains(table.getGOTTableName()))
			{
				listSplith.add(table.getDBTableName());
				ObjectContainer.getInstance(Database.class).dropTable(table.getDBTableName());
			}
		}
		return listSplith;
	}
	
	/**
	 * 清理多余的字段索引
	 * */
	@Override
	public void cleanSplithColumnIndex(String tableEntityName)
	{
		ElasticDatadictionary datadictionary = new ElasticDatadictionary();
		// Resolves the entity through the fallback lookups, then compares the parsed definition
		// with the table as read live from the database; nothing is created or altered, only
		// dropped.
		Element tableElement = datadictionary.getTableElement(tableEntityName);
		Table gotTable = datadictionary.parseTable(tableElement);
		Database database = ObjectContainer.getInstance(Database.class);
		Table dbTable = database.readerTable(gotTable.getDBTableName());
		//清理多余的索引
		List<TableIndex> tableIndexs = dbTable.getTableIndexs();
		for (TableIndex tableIndex : tableIndexs)
		{
			// An index survives only if the definition has an index with the same name.
			if (gotTable.getTableIndexByName(tableIndex.getIndexName()) == null)
			{
				database.dropIndex(tableIndex);
			}
		}
		//清理多余的字段
		List<TableField> tableFields = dbTable.getTableFields();
		for (TableField tableField : tableFields)
		{
			TableField gotField = gotTable.getTableFieldByName(tableField.getFieldName());
			if (gotField == null)
			{
				// A column without an underscore cannot be an array-item column, so having no
				// field of the same name is enough to drop it.
				if (!tableField.getFieldName().contains("_"))
				{
					database.dropColumn(tableField);
					continue;
				}
				//判断是否组件数组Item字段名称
				boolean exit = false;
				// Tries every underscore position as a split point. For "addr_city", the prefix
				// "addr" is checked, and if it is a Component field with an item "city", then
				// "addr_city" matches and the column is kept. "a_b_c" tries "a" and then "a_b".
				for (int index = -1; (index = tableField.getFieldName().indexOf("_", index + 1)) != -1;)
				{
					String prefix = tableField.getFieldName().substring(0, index);
					gotField = gotTable.getTableFieldByName(prefix);
					if (gotField != null && gotField.getDataType() == GOTDataType.Component)
					{
						List<ArrayItem> arrayItems = gotField.getArrayItems();
						for (ArrayItem arrayItem : arrayItems)
						{
							if (String.format("%s_%s", gotField.getFieldName(), arrayItem.getItemName()).equals(tableField.getFieldName()))
							{
								exit = true;
								break;
							}
						}
					}
				}				
				if (!exit)
				{
					database.dropColumn(tableField);
				}
			}
		}
	}
	
	/**
	 * 同步表
	 * @param tableEntityIds 同步表实体id
	 * */
	@Override
	public void syncTables(Set<String> tableEntityIds)
	{
		// Locator keys are compared against the given ids, and ids with no entry are silently
		// ignored. Tables are synced one after another, so an exception from one stops the rest.
		ObjectContainer.getInstance(GOTLocator.class).getEntityDocumentMap(EntityType.Table).entrySet().stream()
				.filter(entry -> tableEntityIds.contains(entry.getKey()))
				.map(entry -> Dom4jUtils.parserElement(entry.getValue()))
				.forEach(this::syncTable);
	}
	
	@Override
	public void syncTable(Element tableElement)
	{
		if (tableElement == null)
		{
			throw new NullPointerException("table element is null");
		}
		
		// The fallback datadictionary lets parseTable resolve data types and enums the parent
		// lookup does not find.
		Datadictionary datadictionary = new ElasticDatadictionary();
		Table gotTable = datadictionary.parseTable(tableElement);
		Database database = ObjectContainer.getInstance(Database.class);
		// A definition that parses to null means nothing is synced.
		if (gotTable == null)
		{
			return;
		}
		if (!database.exitTable(gotTable.getDBTableName()))
		{
			// A missing table is created from the full definition, and the column, index and
			// cleanup steps below are skipped.
			database.createTable(gotTable);
			return;
		}
		
		Table databaseTable = database.readerTable(gotTable.getDBTableName());
		//表名仅大小写不一致时，经临时名称重命名
		if (!gotTable.getGOTTableName().equals(databaseTable.getGOTTableName()) && gotTable.getGOTTableName().equalsIgnoreCase(databaseTable.getGOTTableName()))
		{
			String tempName = new StringBuilder(String.valueOf(databaseTable.getDBTableName())).append(System.currentTimeMillis()).toString();
			database.renameTable(databaseTable.getDBTableName(), tempName);
			database.renameTable(tempName, gotTable.getDBTableName());
		}
	
		//同步字段
		for (TableField gotField : gotTable.getTableFields())
		{
			//插件情况
			if ("plg".equals(LayerChainContext.getCurrentLayer()) 
					&& "app".equals(GOTDom4jUtils.getCreatedLayer(tableElement))
					&& "plg".equals(GOTDom4jUtils.getModifiedLayer(tableElement)))
			{
				// Applies in the plugin layer to a table created in app and modified in plg. A
				// field whose own element was modified in plg and whose id contains a dot is
				// synced only when its id, up to the last dot, equals the current solution plugin
				// name. For example, id "p.x.f" belongs to "p.x", and fields of other plugins are
				// left alone.
				Element tableFieldElement = (Element) tableElement .selectSingleNode(String.format("./TableFields/TableField[@id='%s']", gotField.getFieldId()));
				if ("plg".equals(GOTDom4jUtils.getModifiedLayer(tableFieldElement)) && gotField.getFieldId().contains("."))
				{
					String solutionPluginName = gotField.getFieldId().substring(0, gotField.getFieldId().lastIndexOf("."));
					if (!LayerChainContext.getCurrentSolutionPluginName().equals(solutionPluginName))
					{
						continue;
					}
				}
			}
			//如果是组件数组
			if (gotField.getDataType() == GOTDataType.Component)
			{
				// A Component field has no column of its own; each array item is its own column,
				// named as the field's database name, an underscore, and the item name.
				List<ArrayItem> gotArrayItems = gotField.getArrayItems();
				for (ArrayItem gotArrayItem : gotArrayItems)
				{
					if (database.exitColumn(gotArrayItem))
					{
						TableField databaseFieldItem = databaseTable.getTableFieldByName(String.format("%s_%s", gotArrayItem.getTableField().getDBFieldName(), gotArrayItem.getItemName()));
						// An existing item column is altered only when its max length differs;
						// other attributes are not compared here.
						if (gotArrayItem.getMax_length() != databaseFieldItem.getMax_length())
						{
							database.changeColumn(gotArrayItem);
						}
					}
					else
					{
						// A missing item column is created next to the item returned by
						// getFirstArrayItem when that column already exists; otherwise no anchor
						// item is passed.
						ArrayItem firstArrayItem = gotField.getFirstArrayItem(gotArrayItem);
						if (firstArrayItem != null)
						{
							if (database.exitColumn(firstArrayItem))
							{
								database.createColumn(gotArrayItem, firstArrayItem);
							}
							else
							{
								database.createColumn(gotArrayItem, (ArrayItem) null);
							}
						}
						else
						{
							// With no anchor item, the table field from getFirstTableField is
							// passed as the position reference.
							TableField firstTableField = gotTable.getFirstTableField(gotField);
							if (firstTableField != null && database.exitColumn(firstTableField))
							{
								database.createColumn(gotArrayItem, firstTableField);
							}
							else
							{
								database.createColumn(gotArrayItem, firstTableField);
							}
						}
					}
				}
			}
			else
			{
				if (database.exitColumn(gotField))
				{
					// Looks up the column by database field name first, then falls back to a
					// case-insensitive match on the GOT field name.
					TableField databaseField = databaseTable.getTableFieldByName(gotField.getDBFieldName());
					if (databaseField == null)
					{
						for (TableField tableField : databaseTable.getTableFields())
						{
							if (gotField.getGOTFieldName().equalsIgnoreCase(tableField.getGOTFieldName()))
							{
								databaseField = tableField;
								break;
							}
						}
					}
					// A data type mismatch throws a WARN exception, which stops the sync of this
					// table's remaining fields and indexes.
					if (gotField.getDataType() != databaseField.getDataType())
					{
						throw new ERPException(ERPExceptionType.WARN,  String.format("got与database【%s %s】表字段数据类型不一致", gotTable.getTableName(), gotField.getGOTFieldName()));
					}
					// An alter is needed when a String's max length differs, a Decimal's scale
					// differs, or the GOT field name differs only by case.
					if (gotField.getDataType() == GOTDataType.String && gotField.getMax_length() != databaseField.getMax_length()
							|| gotField.getDataType() == GOTDataType.Decimal && gotField.getScale() != databaseField.getScale()
							|| !gotField.getGOTFieldName().equals(databaseField.getGOTFieldName()) && gotField.getGOTFieldName().equalsIgnoreCase(databaseField.getGOTFieldName()))
					{
						if (gotField.getDataType() == GOTDataType.String)
						{
							// Before altering a String column, the longest stored value is
							// measured. With max_length 50 and a stored value of 80 characters,
							// the method throws and nothing is altered; the check also runs when
							// the length grows, where it cannot fail.
							int maximumLength = database.maximumLength(databaseTable.getDBTableName(), gotField.getDBFieldName());
							if (maximumLength > gotField.getMax_length())
							{
								throw new ERPException(String.format("表【%s】字段【%s】数据库数据长度大于%s导致数据溢出，无法同步", gotTable.getTableName(), gotField.getGOTFieldName(), gotField.getMax_length()));
							}
						}
						else if (gotField.getDataType() == GOTDataType.Decimal)
						{
							// Same guard for Decimal columns, using the largest stored scale
							// against the defined scale.
							int maximumScale = database.maximumScale(databaseTable.getDBTableName(), gotField.getDBFieldName());
							if (maximumScale > gotField.getScale())
							{
								throw new ERPException(String.format("表【%s】字段【%s】数据库数据精度长度大于%s导致数据溢出，无法同步", gotTable.getTableName(), gotField.getGOTFieldName(), gotField.getScale()));
							}
						}
						database.changeColumn(gotField);
					}
					else if (gotField.getDataType() == GOTDataType.Date || gotField.getDataType() == GOTDataType.Time || gotField.getDataType() == GOTDataType.DateTime)
					{
						// Date, Time and DateTime columns are altered only when their nullability
						// differs.
						if (gotField.isAllowNull() != databaseField.isAllowNull())
						{
							database.changeColumn(gotField);
						}
					}
				}
				else
				{
					// A missing column is created with the field from getFirstTableField passed as
					// its position reference.
					TableField firstTableField = gotTable.getFirstTableField(gotField);
					if (firstTableField != null && database.exitColumn(firstTableField))
					{
						database.createColumn(gotField, firstTableField);
					}
					else
					{
						database.createColumn(gotField, firstTableField);
					}
				}
			}
		}
		
		// 同步索引
		List<TableIndex> gotIndexs = gotTable.getTableIndexs();
		
		for (TableIndex gotIndex : gotIndexs)
		{
			// Same plugin ownership filter as for fields, applied to each index id and its
			// TableIndex element.
			if ("plg".equals(LayerChainContext.getCurrentLayer()) 
					&& "app".equals(GOTDom4jUtils.getCreatedLayer(tableElement))
					&& "plg".equals(GOTDom4jUtils.getModifiedLayer(tableElement)))
			{
				Element tableIndexElement = (Element) tableElement .selectSingleNode(String.format("./TableIndexes/TableIndex[@id='%s']", gotIndex.getIndexId()));
				if ("plg".equals(GOTDom4jUtils.getModifiedLayer(tableIndexElement)) && gotIndex.getIndexId().contains("."))
				{
					String solutionPluginName = gotIndex.getIndexId().substring(0, gotIndex.getIndexId().lastIndexOf("."));
					if (!LayerChainContext.getCurrentSolutionPluginName().equals(solutionPluginName))
					{
						continue;
					}
				}
			}
			
			if (database.exitIndex(gotIndex))
			{
				// The index exists, but the table read earlier has no index under this database
				// name, so it is dropped by table and name and then recreated.
				TableIndex databaseIndex = databaseTable.getTableIndexByName(gotIndex.getDBIndexName());
				if (databaseIndex == null)
				{
					database.dropIndex(databaseTable.getDBTableName(), gotIndex.getDBIndexName());
					database.createIndex(gotIndex);
				}
				else
				{
					// The index is recreated when uniqueness or field count differs; otherwise
					// fields are compared position by position, so (a, b) against (b, a) also
					// triggers a recreate.
					if (gotIndex.isUnique() != databaseIndex.isUnique() || gotIndex.getIndexFields().size() != databaseIndex.getIndexFields().size())
					{
						database.dropIndex(databaseIndex);
						database.createIndex(gotIndex);
					}
					else
					{
						List<String> gotIndexFields = gotIndex.getIndexFields();
						for (int i = 0; i < gotIndexFields.size(); i++)
						{
							if (!gotIndexFields.get(i).equals(databaseIndex.getIndexFields().get(i)))
							{
								database.dropIndex(databaseIndex);
								database.createIndex(gotIndex);
								break;
							}
						}
					}
				}
			}
			else
			{
				database.createIndex(gotIndex);
			}
		}
		//清理多余的索引,避免修改结构后需要删除索引无法删除
		List<TableIndex> tableIndexs = databaseTable.getTableIndexs();
		for (TableIndex tableIndex : tableIndexs)
		{
			// In the plugin case, a database index name containing "$" carries its owner. The part
			// before the last "$", with underscores turned into dots, is the plugin name, so
			// "p_x$i" belongs to "p.x". Indexes of other plugins are not dropped.
			if ("plg".equals(LayerChainContext.getCurrentLayer()) 
					&& "app".equals(GOTDom4jUtils.getCreatedLayer(tableElement))
					&& "plg".equals(GOTDom4jUtils.getModifiedLayer(tableElement)) 
					&& tableIndex.getDBIndexName().contains("$"))
			{
				String solutionPluginName = tableIndex.getDBIndexName().substring(0, tableIndex.getDBIndexName().lastIndexOf("$")).replace("_", ".");
				if (!LayerChainContext.getCurrentSolutionPluginName().equals(solutionPluginName))
				{
					continue;
				}
			}
			
			// Surplus indexes are those whose name has no index in the definition; they are
			// dropped after the defined indexes have been synced.
			if (gotTable.getTableIndexByName(tableIndex.getIndexName()) == null)
			{
				database.dropIndex(tableIndex);
			}
		}
		//清理多余的字段,避免修改结构后需要删除的字段无法删除
		List<TableField> tableFields = databaseTable.getTableFields();
		for (TableField tableField : tableFields)
		{
			// Same "$" ownership rule as for indexes: a column is skipped when its name prefix
			// maps to another solution plugin.
			if ("plg".equals(LayerChainContext.getCurrentLayer()) 
					&& "app".equals(GOTDom4jUtils.getCreatedLayer(tableElement))
					&& "plg".equals(GOTDom4jUtils.getModifiedLayer(tableElement))
					&& tableField.getDBFieldName().contains("$"))
			{
				String solutionPluginName = tableField.getDBFieldName().substring(0, tableField.getDBFieldName().lastIndexOf("$")).replace("_", ".");
				if (!LayerChainContext.getCurrentSolutionPluginName().equals(solutionPluginName))
				{
					continue;
				}
			}
			
			// Columns are checked against the read taken before any column was created, so columns
			// added above are not visited here.
			TableField gotField = gotTable.getTableFieldByName(tableField.getFieldName());
			if (gotField == null)
			{
				if (!tableField.getFieldName().contains("_"))
				{
					database.dropColumn(tableField);
					continue;
				}
				
				//判断是否组件数组Item字段名称
				boolean exit = false;
				// Same underscore-split check as in cleanSplithColumnIndex: the column is kept
				// only if some prefix is a Component field with an item whose name completes it.
				for (int index = -1; (index = tableField.getFieldName().indexOf("_", index + 1)) != -1;)
				{
					String prefix = tableField.getFieldName().substring(0, index);
					gotField = gotTable.getTableFieldByName(prefix);
					if (gotField != null && gotField.getDataType() == GOTDataType.Component)
					{
						List<ArrayItem> arrayItems = gotField.getArrayItems();
						for (ArrayItem arrayItem : arrayItems)
						{
							if (String.format("%s_%s", gotField.getFieldName(), arrayItem.getItemName()).equals(tableField.getFieldName()))
							{
								exit = true;
								break;
							}
						}
					}
				}				
				if (!exit)
				{
					database.dropColumn(tableField);
				}
			}
		}
	}
}
