/*
 * Models a table node in the designer as a dom4j XML element held in the inherited xml field, and
 * keeps its fields, indexes and field groups consistent as the user edits it. Before insertion it
 * copies the shared template fields, index and group items from GOTXMLHelper, stamping the current
 * layer on the templates first so the copies carry it. After insertion it makes the name unique,
 * offsets ids by the layer level and marks the node unsaved. Property edits to RecordDTB,
 * RecordSession and LineNumFilter add or remove the matching fields, group items and index items.
 * The validate methods return "true" or a message beginning with "false".
 */
package dravedor.gdt.designer.core.got.node.table;

import dravedor.designer.core.LayerLevelManager;
import dravedor.designer.services.LayerService;
import dravedor.designer.utils.Dom4jUtils;
import dravedor.designer.utils.GOTHelper;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.gdt.designer.core.got.node.Entity;
import dravedor.gdt.designer.core.toolsgot.GOTXMLHelper;
import dravedor.gdt.designer.core.toolsgot.Macros;

import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.tool.FormDataSyn;
import info.dravedor.got.tool.GOTHelp;
import info.dravedor.got.util.NumCore;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The templates in GOTXMLHelper are shared static elements; several methods here set layer
 * attributes on them in place and then insert copies, so the stamping must come before each
 * createCopy.
 */
public class Table extends Entity {
	
	/**
	 * Space-separated reserved words; validateOther rejects a table or field name when its trimmed
	 * text is found in this string with String.contains.
	 */
	private static String maySqlKeys="ADD ALL ALTER ANALYZE AND AS ASC ASENSITIVE BEFORE BETWEEN BIGINT BINARY BLOB "
			+ "BOTH BY CALL CASCADE CASE CHANGE CHAR CHARACTER CHECK COLLATE COLUMN CONDITION CONNECTION CONSTRAINT "
			+ "CONTINUE CONVERT CREATE CROSS CURRENT_DATE CURRENT_TIME CURRENT_TIMESTAMP CURRENT_USER CURSOR DATABASE "
			+ "DATABASES DAY_HOUR DAY_MICROSECOND DAY_MINUTE DAY_SECOND DEC DECIMAL DECLARE DEFAULT DELAYED DELETEDESC "
			+ "DESCRIBE DETERMINISTIC DISTINCT DISTINCTROW DIV DOUBLE DROP DUAL EACH ELSE ELSEIF ENCLOSED ESCAPED EXISTS"
			+ " EXIT EXPLAIN FALSE FETCH FLOAT FLOAT4 FLOAT8 FOR FORCE FOREIGN FROM FULLTEXT GOTO GRANT GROUP HAVING "
			+ "HIGH_PRIORITY HOUR_MICROSECOND HOUR_MINUTE HOUR_SECOND IF IGNORE IN INDEX INFILE INNER INOUT INSENSITIVE"
			+ " INSERT INT INT1 INT2 INT3 INT4 INT8 INTEGER INTERVAL INTO IS ITERATE JOIN KEY KEYS KILL LABEL LEADING "
			+ "LEAVE LEFT LIKE LIMIT LINEARLINES LOAD LOCALTIME LOCALTIMESTAMP LOCK LONG LONGBLOB LONGTEXT LOOP "
			+ "LOW_PRIORITY MATCH MEDIUMBLOB MEDIUMINT MEDIUMTEXT MIDDLEINT MINUTE_MICROSECOND MINUTE_SECOND MOD "
			+ "MODIFIES NATURAL NOT NO_WRITE_TO_BINLOG NULL NUMERIC ON OPTIMIZE OPTION OPTIONALLY OR ORDER OUT OUTER "
			+ "OUTFILE PRECISION PRIMARY PROCEDURE PURGE RAID0 RANGE READ READS REAL REFERENCES REGEXP RELEASE RENAME "
			+ "REPEAT REPLACE REQUIRE RESTRICT RETURN REVOKE RIGHT RLIKE SCHEMA SCHEMAS SECOND_MICROSECOND SELECT "
			+ "SENSITIVE SEPARATOR SET SHOW SMALLINT SPATIAL SPECIFIC SQL SQLEXCEPTION SQLSTATE SQLWARNING "
			+ "SQL_BIG_RESULT SQL_CALC_FOUND_ROWS SQL_SMALL_RESULTSSL STARTING STRAIGHT_JOIN TABLE TERMINATED THEN "
			+ "TINYBLOB TINYINT TINYTEXT TO TRAILING TRIGGER TRUE UNDO UNION UNIQUE UNLOCK UNSIGNED UPDATE USAGE USE "
			+ "USING UTC_DATE UTC_TIME UTC_TIMESTAMP VALUES VARBINARY VARCHAR VARCHARACTER VARYING WHEN WHERE WHILE "
			+ "WITH WRITE X59 XOR YEAR_MONTH ZEROFILL UID ABSTRACT";
	/**
	 * 在插入之前修改insertXML
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void doBeforeInsert() {
		// These three lookups assume the table XML already has TableFields, TableIndexes and
		// TableFieldGroups; a missing child makes the later add calls fail with a
		// NullPointerException.
		Element tableFields = xml.element("TableFields");
		Element tableIndexs = xml.element("TableIndexes");
		// Takes the second TableFieldGroup (index 1), so at least two groups must exist or get(1)
		// throws IndexOutOfBoundsException.
		Element tableGroupRecordCM = (Element) xml.element("TableFieldGroups").elements("TableFieldGroup").get(1);
		// 在这里完成自动生成的拷贝工作
		addLayerForAutoTableItems();
		// createCopy gives a deep copy whose TableField children still belong to the copy, so each
		// one is detached before being added, as dom4j refuses to add a node that already has a
		// parent.
		List<Element> elements = GOTXMLHelper.autoTableFields.createCopy().elements("TableField");
		for(Element element : elements){
			tableFields.add(element.detach());
		}
		// Only one index template is copied, and it goes at the end of TableIndexes.
		tableIndexs.add(GOTXMLHelper.autoRecIdxTableIndex.createCopy().detach());
		elements = GOTXMLHelper.autoTableFieldGroupItems.createCopy().elements("TableFieldGroupItem");
		for(Element element : elements){
			tableGroupRecordCM.add(element.detach());
		}
		// The base class runs last so it sees the table with all automatic fields, the index and
		// the group items already in place.
		super.doBeforeInsert();
	}
	
	/**
	 * 为默认拷贝的TableField和TableFieldGroupItem添加layer信息
	 */
	@SuppressWarnings("unchecked")
	private void addLayerForAutoTableItems(){
		// Works on the shared templates themselves; addAttribute replaces an existing attribute of
		// the same name, so each insert overwrites the previous layer rather than piling up
		// attributes.
		List<Element> elements = GOTXMLHelper.autoTableFields.elements("TableField");
		String lay = ObjectContainer.getInstance(LayerService.class).getCurrentLayer();
		for(Element child : elements){
			child.addAttribute("createdLayer", lay);
			child.addAttribute("modifiedLayer", lay);
		}
		GOTXMLHelper.autoRecIdxTableIndex.addAttribute("createdLayer", lay);
		GOTXMLHelper.autoRecIdxTableIndex.addAttribute("modifiedLayer", lay);
		GOTXMLHelper.autoRecIdxTableIndex.element("TableIndexItem").addAttribute("createdLayer", lay);
		GOTXMLHelper.autoRecIdxTableIndex.element("TableIndexItem").addAttribute("modifiedLayer", lay);
		List<Element> groupItems = GOTXMLHelper.autoTableFieldGroupItems.elements("TableFieldGroupItem");
		for(Element child : groupItems){
			child.addAttribute("createdLayer", lay);
			child.addAttribute("modifiedLayer", lay);
		}
	}

	/**
	 * 在插入节点后，处理名称唯一性、设置id及layer信息
	 */
	@Override
	public void doAfterInsert() {
		// Read here because the same current layer is written as createdLayer on the table root at
		// the end.
		String lay = ObjectContainer.getInstance(LayerService.class).getCurrentLayer();
		// The Unique setting of rNode picks how the name is made unique: "brother" and "inner"
		// each call their own helper, and any other value leaves the name as it is.
		String unique = rNode.getAttributeValue("name", "Unique");
		if (unique.equals("brother")) {
			setBrotherUniqueName(xml);
		} else if (unique.equals("inner")) {
			setInnerUniqueName(xml);
		}
		// 加入后处理一些 innerId的问题
		// 设置id
		setInnerId();
		xml.remove(xml.attribute("saved"));
		setUnsaved();
		// Only createdLayer is set on the root here; child nodes got their layer attributes from
		// the templates.
		xml.addAttribute("createdLayer", lay);
	}

	/**
	 * 设置entity下的各个节点id：TableFieldGroup（以26为基数递增）；
	 * TableFieldGroupItem、TableField、TableIndex、TableIndexItem及其属性的innerid加上层级基数；
	 * 最后设置Entity的nextInnerId属性
	 */
	@SuppressWarnings("unchecked")
	private void setInnerId() {
		// Group ids are assigned from 26 upward in document order instead of being offset from
		// their old values.
		List<Element> tableFieldGroups = xml.element("TableFieldGroups").elements("TableFieldGroup");
		int nextInnerId = 26;
		// The layer level times 10000 gives each layer its own id range: level 2 gives base 20000,
		// so a field with id 5 becomes 20005 and the first group becomes 20026.
		int base = ObjectContainer.getInstance(LayerLevelManager.class)
				.getLayerLevel(ObjectContainer.getInstance(LayerService.class).getCurrentLayer()) * 10000; 
		for (Element tableFieldGroup : tableFieldGroups) {
			// With base 20000 and three groups, the groups get 20026, 20027 and 20028, and
			// nextInnerId ends at 29.
			tableFieldGroup.addAttribute("id", String.valueOf(base + nextInnerId));
			nextInnerId++;
			List<Element> tableFieldGroupItems = tableFieldGroup.elements("TableFieldGroupItem");
			for (Element tableFieldGroupItem : tableFieldGroupItems) {
				String idStr = tableFieldGroupItem.attributeValue("id");
				// Every group item must carry a numeric id; a missing or non-numeric value makes
				// parseInt throw NumberFormatException.
				int oldId = Integer.parseInt(idStr);
				tableFieldGroupItem.attribute("id").setValue(String.valueOf(base + oldId));

				// Each group item must have a Properties child, otherwise element("Properties") is
				// null and this line throws.
				List<Element> properties = tableFieldGroupItem.element("Properties").elements("Property");
				for (Element property : properties) {
					Attribute attr = property.attribute("innerid");
					// Only properties that reference another node carry innerid; the others are
					// left alone.
					if (attr != null) {
						String innerId = attr.getValue();
						int iid = Integer.parseInt(innerId);
						attr.setValue(String.valueOf(base + iid));
					}
				}
			}
		}
		// 层级基数为0时其它节点的ID不用改
		if(base>0){
			List<Element> tableFields = xml.element("TableFields").elements("TableField");
			for (Element tableField : tableFields) {
				String idStr = tableField.attributeValue("id");
				int oldId = Integer.parseInt(idStr);
				tableField.attribute("id").setValue(String.valueOf(base + oldId));
			}
			
			List<Element> tableIndexes = xml.element("TableIndexes").elements("TableIndex");
			for (Element tableIndex : tableIndexes) {
				String idStr = tableIndex.attributeValue("id");
				int oldId = Integer.parseInt(idStr);
				tableIndex.attribute("id").setValue(String.valueOf(base + oldId));

				List<Element> tableIndexItems = tableIndex.elements("TableIndexItem");
				for (Element tableIndexItem : tableIndexItems) {
					String itemIdStr = tableIndexItem.attributeValue("id");
					int oldItemId = Integer.parseInt(itemIdStr);
					tableIndexItem.attribute("id").setValue(String.valueOf(base + oldItemId));
					// As with group items, each index item must have a Properties child.
					List<Element> properties = tableIndexItem.element("Properties").elements("Property");
					for (Element property : properties) {
						Attribute attr = property.attribute("innerid");
						if (attr != null) {
							String innerId = attr.getValue();
							int iid = Integer.parseInt(innerId);
							attr.setValue(String.valueOf(base + iid));
						}
					}
				}
			}
		}

		// The table XML must already have a nextInnerId attribute, or attr is null here. With base
		// 20000 and three groups the stored value is 20029, the first id free for new nodes.
		Attribute attr = xml.attribute("nextInnerId");
		attr.setValue(String.valueOf(base + nextInnerId));
	}

	/**
	 * 增加TableGroup--RecordCM相关数据
	 * 
	 * @param tableGroupRecordCM
	 */
	private void addRecordCMDTB(Element tableGroupRecordCM, String isSessionExist) {
		// Stamps the six shared group-item templates in place and then appends copies, so the
		// copies carry the current layer.
		String lay = ObjectContainer.getInstance(LayerService.class).getCurrentLayer();
		GOTXMLHelper.autoCreatedByTableFieldGroupItem.addAttribute("createdLayer", lay);
		GOTXMLHelper.autoCreatedByTableFieldGroupItem.addAttribute("modifiedLayer", lay);
		GOTXMLHelper.autoCreatedTimeTableFieldGroupItem.addAttribute("createdLayer", lay);
		GOTXMLHelper.autoCreatedTimeTableFieldGroupItem.addAttribute("modifiedLayer", lay);
		GOTXMLHelper.autoCreatedDateTableFieldGroupItem.addAttribute("createdLayer", lay);
		GOTXMLHelper.autoCreatedDateTableFieldGroupItem.addAttribute("modifiedLayer", lay);
		GOTXMLHelper.autoModifiedByTableFieldGroupItem.addAttribute("createdLayer", lay);
		GOTXMLHelper.autoModifiedByTableFieldGroupItem.addAttribute("modifiedLayer", lay);
		GOTXMLHelper.autoModifiedTimeTableFieldGroupItem.addAttribute("createdLayer", lay);
		GOTXMLHelper.autoModifiedTimeTableFieldGroupItem.addAttribute("modifiedLayer", lay);
		GOTXMLHelper.autoModifiedDateTableFieldGroupItem.addAttribute("createdLayer", lay);
		GOTXMLHelper.autoModifiedDateTableFieldGroupItem.addAttribute("modifiedLayer", lay);
		// The copies are appended at the end of the group in the order CreatedDate, CreatedTime,
		// CreatedBy, ModifiedDate, ModifiedTime, ModifiedBy.
		tableGroupRecordCM.add(GOTXMLHelper.autoCreatedDateTableFieldGroupItem.createCopy().detach());
		tableGroupRecordCM.add(GOTXMLHelper.autoCreatedTimeTableFieldGroupItem.createCopy().detach());
		tableGroupRecordCM.add(GOTXMLHelper.autoCreatedByTableFieldGroupItem.createCopy().detach());
		tableGroupRecordCM.add(GOTXMLHelper.autoModifiedDateTableFieldGroupItem.createCopy().detach());
		tableGroupRecordCM.add(GOTXMLHelper.autoModifiedTimeTableFieldGroupItem.createCopy().detach());
		tableGroupRecordCM.add(GOTXMLHelper.autoModifiedByTableFieldGroupItem.createCopy().detach());
	}

	/**
	 * 删除TableGroup-RecordCM相关数据
	 * 
	 * @param tableGroupRecordCM
	 */
	@SuppressWarnings("unchecked")
	private void removeRecordCMDTB(Element tableGroupRecordCM) {
		// Each of the six items must be present; if one is missing, get(0) throws
		// IndexOutOfBoundsException partway through and leaves the items before it already
		// removed.
		String xpath = "TableFieldGroupItem[@name='CreatedDate']";
		Element element = (Element) tableGroupRecordCM.selectNodes(xpath).get(0);
		tableGroupRecordCM.remove(element);
		xpath = "TableFieldGroupItem[@name='CreatedTime']";
		element = (Element) tableGroupRecordCM.selectNodes(xpath).get(0);
		tableGroupRecordCM.remove(element);
		xpath = "TableFieldGroupItem[@name='CreatedBy']";
		element = (Element) tableGroupRecordCM.selectNodes(xpath).get(0);
		tableGroupRecordCM.remove(element);
		xpath = "TableFieldGroupItem[@name='ModifiedDate']";
		element = (Element) tableGroupRecordCM.selectNodes(xpath).get(0);
		tableGroupRecordCM.remove(element);
		xpath = "TableFieldGroupItem[@name='ModifiedTime']";
		element = (Element) tableGroupRecordCM.selectNodes(xpath).get(0);
		tableGroupRecordCM.remove(element);
		xpath = "TableFieldGroupItem[@name='ModifiedBy']";
		element = (Element) tableGroupRecordCM.selectNodes(xpath).get(0);
		tableGroupRecordCM.remove(element);
	}

	/**
	 * 增加TableFields下的RecordDTB相关数据
	 * 
	 * @param tableFields
	 */
	@SuppressWarnings("unchecked")
	private void addRecordDTB(Element tableFields, String isSessionExist) {
		// 需要在复制之前就测试是否存在"session" 若存在 则将其插入在“session”之后
		// 若不存在，则插入在“RecVersion”之后
		addExtendIdAndLayerForRecordDTB();
		String xpath = "";
		// isSessionExist must be non-null. Only the exact text "true" chooses the session anchors;
		// any other value anchors on RecVersion.
		if (isSessionExist.equals("true")) {
			xpath = "TableField[@name='CreatedSessionId']";
			// The CreatedSessionId and ModifiedSessionId fields must exist when the flag says
			// "true", otherwise get(0) throws.
			Element createdSessionId = (Element) tableFields.selectNodes(xpath).get(0);
			GOTHelp.insertChildAfter(tableFields, GOTXMLHelper.autoCreatedByTableField.createCopy(), createdSessionId);
			GOTHelp.insertChildAfter(tableFields, GOTXMLHelper.autoCreatedTimeTableField.createCopy(), createdSessionId);
			GOTHelp.insertChildAfter(tableFields, GOTXMLHelper.autoCreatedDateTableField.createCopy(), createdSessionId);
			xpath = "TableField[@name='ModifiedSessionId']";
			Element modifiedSessionId = (Element) tableFields.selectNodes(xpath).get(0);
			GOTHelp.insertChildAfter(tableFields, GOTXMLHelper.autoModifiedByTableField.createCopy(), modifiedSessionId);
			GOTHelp.insertChildAfter(tableFields, GOTXMLHelper.autoModifiedTimeField.createCopy(), modifiedSessionId);
			GOTHelp.insertChildAfter(tableFields, GOTXMLHelper.autoModifiedDateTableField.createCopy(),
					modifiedSessionId);
		} else {
			xpath = "TableField[@name='RecVersion']";
			// RecVersion must exist in TableFields; all six new fields are placed relative to this
			// one anchor.
			Element recVersion = (Element) tableFields.selectNodes(xpath).get(0);
			GOTHelp.insertChildAfter(tableFields, GOTXMLHelper.autoCreatedDateTableField.createCopy(), recVersion);
			GOTHelp.insertChildAfter(tableFields, GOTXMLHelper.autoCreatedTimeTableField.createCopy(), recVersion);
			GOTHelp.insertChildAfter(tableFields, GOTXMLHelper.autoCreatedByTableField.createCopy(), recVersion);
			GOTHelp.insertChildAfter(tableFields, GOTXMLHelper.autoModifiedDateTableField.createCopy(), recVersion);
			GOTHelp.insertChildAfter(tableFields, GOTXMLHelper.autoModifiedTimeField.createCopy(), recVersion);
			GOTHelp.insertChildAfter(tableFields, GOTXMLHelper.autoModifiedByTableField.createCopy(), recVersion);
		}
	}

	/**
	 * 删除TableFields下的RecordDTB相关数据
	 * 
	 * @param tableFields
	 */
	@SuppressWarnings("unchecked")
	private void removeRecordDTB(Element tableFields) {
		String xpath = "TableField[@name='CreatedDate']";
		// Like removeRecordCMDTB, this expects all six fields to be present and stops with an
		// exception at the first missing one.
		Element element = (Element) tableFields.selectNodes(xpath).get(0);
		tableFields.remove(element);
		xpath = "TableField[@name='CreatedTime']";
		element = (Element) tableFields.selectNodes(xpath).get(0);
		tableFields.remove(element);
		xpath = "TableField[@name='CreatedBy']";
		element = (Element) tableFields.selectNodes(xpath).get(0);
		tableFields.remove(element);
		xpath = "TableField[@name='ModifiedDate']";
		element = (Element) tableFields.selectNodes(xpath).get(0);
		tableFields.remove(element);
		xpath = "TableField[@name='ModifiedTime']";
		element = (Element) tableFields.selectNodes(xpath).get(0);
		tableFields.remove(element);
		xpath = "TableField[@name='ModifiedBy']";
		element = (Element) tableFields.selectNodes(xpath).get(0);
		tableFields.remove(element);
	}

	/**
	 * 增加TableFields下的RecordSession相关数据
	 * 
	 * @param tableFields
	 */
	@SuppressWarnings("unchecked")
	private void addRecordSession(Element tableFields, String isDTBExist) {
		// Stamps the two session templates before copying, for the same reason as in addRecordDTB.
		addExtendIdAndLayerForRecordSession();
		String xpath = "";
		// When the date/time/by fields exist, each session field goes just before its CreatedDate
		// or ModifiedDate counterpart; otherwise both go before RecVersion.
		if (isDTBExist.equals("true")) {
			xpath = "TableField[@name='CreatedDate']";
			Element createdDate = (Element) tableFields.selectNodes(xpath).get(0);
			GOTHelp.insertChildBefore(tableFields, GOTXMLHelper.autoCreatedSessionIdTableField.createCopy(),
					createdDate);
			xpath = "TableField[@name='ModifiedDate']";
			Element modifiedDate = (Element) tableFields.selectNodes(xpath).get(0);
			GOTHelp.insertChildBefore(tableFields, GOTXMLHelper.autoModifiedSessionIdTableField.createCopy(),
					modifiedDate);
		} else {
			xpath = "TableField[@name='RecVersion']";
			Element recVersion = (Element) tableFields.selectNodes(xpath).get(0);
			GOTHelp.insertChildBefore(tableFields, GOTXMLHelper.autoCreatedSessionIdTableField.createCopy(), recVersion);
			GOTHelp.insertChildBefore(tableFields, GOTXMLHelper.autoModifiedSessionIdTableField.createCopy(),
					recVersion);
		}
	}

	/**
	 * 删除TableFields下的RecordSession相关数据
	 * 
	 * @param tableFields
	 */
	@SuppressWarnings("unchecked")
	private void removeRecordSession(Element tableFields) {
		String xpath = "TableField[@name='CreatedSessionId']";
		// Both session fields must be present; get(0) throws if either one is missing.
		Element element = (Element) tableFields.selectNodes(xpath).get(0);
		tableFields.remove(element);
		xpath = "TableField[@name='ModifiedSessionId']";
		element = (Element) tableFields.selectNodes(xpath).get(0);
		tableFields.remove(element);
	}

	/**
	 * 为RecordDTB相关的TableField添加对应DataType的refentityid及layer信息
	 */
	@SuppressWarnings("unchecked")
	private void addExtendIdAndLayerForRecordDTB() {
		// The six RecordDTB templates are processed the same way, so they are collected in one
		// list.
		List<Element> array = new ArrayList<Element>();
		array.add(GOTXMLHelper.autoCreatedByTableField);
		array.add(GOTXMLHelper.autoCreatedDateTableField);
		array.add(GOTXMLHelper.autoCreatedTimeTableField);
		array.add(GOTXMLHelper.autoModifiedByTableField);
		array.add(GOTXMLHelper.autoModifiedDateTableField);
		array.add(GOTXMLHelper.autoModifiedTimeField);
		Element property, dataType;
		String dataTypeValue, id;
		String lay = ObjectContainer.getInstance(LayerService.class).getCurrentLayer();
		for (Element tableField : array) {
			// The Extends property's Value holds a DataType name; the id of the first DataTypes
			// entity with that name becomes its refentityid. The lookup must find at least one
			// match, or get(0) throws.
			property = GOTHelp.getPPAttElement(tableField, "Name", "Extends");
			dataTypeValue = property.elementText("Value");
			dataType = (Element) GotXmlDto.getInstance().currentElements("DataTypes", "name", dataTypeValue).get(0);
			id = dataType.attributeValue("id");
			property.addAttribute("refentityid", id);
			tableField.addAttribute("createdLayer", lay);
			tableField.addAttribute("modifiedLayer", lay);
		}
	}

	/**
	 * Does for the two session-id field templates what addExtendIdAndLayerForRecordDTB does for
	 * the six audit fields, looking up the DataTypes named CreatedSessionId and ModifiedSessionId
	 * by name.
	 */
	@SuppressWarnings("unchecked")
	private void addExtendIdAndLayerForRecordSession() {
		Element property, dataType;
		property = GOTHelp.getPPAttElement(GOTXMLHelper.autoCreatedSessionIdTableField, "Name", "Extends");
		dataType = (Element) GotXmlDto.getInstance().currentElements("DataTypes", "name", "CreatedSessionId").get(0);
		property.addAttribute("refentityid", dataType.attributeValue("id"));
		property = GOTHelp.getPPAttElement(GOTXMLHelper.autoModifiedSessionIdTableField, "Name", "Extends");
		dataType = (Element) GotXmlDto.getInstance().currentElements("DataTypes", "name", "ModifiedSessionId").get(0);
		property.addAttribute("refentityid", dataType.attributeValue("id"));
		String lay = ObjectContainer.getInstance(LayerService.class).getCurrentLayer();
		GOTXMLHelper.autoCreatedSessionIdTableField.addAttribute("createdLayer", lay);
		GOTXMLHelper.autoCreatedSessionIdTableField.addAttribute("modifiedLayer", lay);
		GOTXMLHelper.autoModifiedSessionIdTableField.addAttribute("createdLayer", lay);
		GOTXMLHelper.autoModifiedSessionIdTableField.addAttribute("modifiedLayer", lay);
	}

	/**
	 * Reacts to an edited property after the base class has handled it: RecordDTB and
	 * RecordSession add or remove the matching fields, and LineNumFilter swaps the field held in
	 * the SysLineNumIdx index. For LineNumFilter, args[0] carries the value from before the edit.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void doAfterPropertyModified(Element property, String... args) {
		
		super.doAfterPropertyModified(property, args);//still need call it
		
		if (property.elementText("Name").equals("RecordDTB")) {
			String isSessionExist = GOTHelp.getPPAttValue(xml, "Name", "RecordSession");
			// Only the exact values "true" and "false" act; any other value leaves the fields
			// unchanged.
			if (property.elementText("Value").equals("true")) {
				addRecordDTB(xml.element("TableFields"), isSessionExist);
				// The RecordCM items go in the third TableFieldGroup (index 2), so at least three
				// groups must exist when RecordDTB is toggled.
				Element element = (Element) xml.element("TableFieldGroups").elements("TableFieldGroup").get(2);
				addRecordCMDTB(element, isSessionExist);
			} else if (property.elementText("Value").equals("false")) {
				removeRecordDTB(xml.element("TableFields"));
				Element element = (Element) xml.element("TableFieldGroups").elements("TableFieldGroup").get(2);
				removeRecordCMDTB(element);
			}
		} else if (property.elementText("Name").equals("RecordSession")) {
			if (property.elementText("Value").equals("true")) {
				// The RecordDTB flag is read only when adding, because addRecordSession needs it
				// to choose the anchor; removal finds the fields by name.
				String isDTBExist = GOTHelp.getPPAttValue(xml, "Name", "RecordDTB");
				addRecordSession(xml.element("TableFields"), isDTBExist);
			} else if (property.elementText("Value").equals("false")) {
				removeRecordSession(xml.element("TableFields"));
			}
		} else if (property.elementText("Name").equals("LineNumFilter")) {
			// The new value is either the marker SysLineNum, an empty string for no field, or a
			// TableField name.
			String value = property.elementText("Value");
			if (value.equals("SysLineNum")) {//系统生成
				return;
			}
			
			//不是系统生成。对于临时表，不需要做索引处理
			Element tablePP=GOTHelp.getProperty(xml, "Temporary");
			if(tablePP.elementText("Value").equals("true")){
				return;
			}
			
			//不是系统生成，也不是临时表,修改类型为自动生成的索引
			String lineNumIndexName="SysLineNumIdx";
			// The index is found by its fixed name SysLineNumIdx; a table without it is left
			// unchanged.
			Element linNumIndexElement=(Element)xml.selectSingleNode(String.format("./TableIndexes/TableIndex[@name='%s']", lineNumIndexName));
			
			if(linNumIndexElement==null){//不存在，则不处理；
				return;
			}
			

			//先删除原来指定的flied，如果存在
			if(StringUtils.isNotBlank(args[0])){//before modified
				String xpath="./TableIndexItem[@name='"+args[0]+"']";
				Element item=(Element)linNumIndexElement.selectSingleNode(xpath);
				if(item!=null){
					//1、删除xml
					TreeItem itemTreeItem=FormDataSyn.getTreeItrmByElement(item, FormDataSyn.currentTreeUi);
					linNumIndexElement.remove(item);
					//2、删除ui
					if(itemTreeItem!=null){
						FormDataSyn.deleteOneTreeItem(itemTreeItem);
					}
				
				}
			}
			
			//再添加指定的field
			if(value.equals("")){
				return;
			}
			// A TableField named after the new value must exist; if it does not, tarField is null
			// and reading its id below throws.
			Element tarField=(Element)xml.selectSingleNode(String.format("./TableFields/TableField[@name='%s']", value));
			
			// The new index item takes the table's next free inner id, and the counter is written
			// back below. Example: nextInnerId "20030" gives the item id 20030 and stores 20031.
			long nextInnerId=Long.parseLong(xml.attributeValue("nextInnerId"));
			// The new item's layers come from the table's modifiedLayer attribute, not from
			// LayerService.
			String layerName=xml.attributeValue("modifiedLayer");
			
			// A blank TableIndexItem with Field, ArrayItem and SortOrder properties; name, id, the
			// layers and the Field reference are filled in below, and SortOrder defaults to ASC.
			String tableIndexItemXml="<TableIndexItem name=\"\" id=\"\" createdLayer=\"\" modifiedLayer=\"\"><Properties><Property innerid=\"\"><Name>Field</Name><Value/></Property><Property><Name>ArrayItem</Name><Value/></Property><Property><Name>SortOrder</Name><Value>ASC</Value></Property></Properties></TableIndexItem>";
			Element tableIndexItemElement=Dom4jUtils.parserElement(tableIndexItemXml);
			
			long currentId=nextInnerId++;//increment
			tableIndexItemElement.addAttribute("id", Long.toString(currentId));
			tableIndexItemElement.addAttribute("name",value);//name
			tableIndexItemElement.addAttribute("createdLayer", layerName);
			tableIndexItemElement.addAttribute("modifiedLayer", layerName);
			
			Element fieldProperty=GOTHelp.getProperty(tableIndexItemElement, "Field");
			// The Field property records both the target field's id as innerid and its name as
			// Value; validateProperties later requires these two to match the same TableField.
			fieldProperty.addAttribute("innerid", tarField.attributeValue("id"));//innerId
			fieldProperty.element("Value").setText(tarField.attributeValue("name"));
			
			// Written back before insertion so the counter stays ahead of the id just used.
			xml.addAttribute("nextInnerId", Long.toString(nextInnerId));
			
			//与索引的第一个子节点一起插入
			GOTHelp.insertChildBefore(linNumIndexElement, (Element)linNumIndexElement.elements().get(0), tableIndexItemElement);
			//再对UI进行更新
			TreeItem treeItem=FormDataSyn.getTreeItrmByElement(linNumIndexElement, FormDataSyn.currentTreeUi);
			FormDataSyn.actionSyn(treeItem, NumCore.getId(), tableIndexItemElement, null, 0, "new", true);
		}
	}

	/**
	 * 校验其它节点, index、TableField item name
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected String validateOther() {
		// The first message returned ends validation, so only the first problem found is reported.
		List<Element> indexList = xml.element("TableIndexes").elements("TableIndex");
		for (Element index : indexList) {
			if (index.elements("TableIndexItem").size() == 0) {
				return "false" + index.attributeValue("name") + ":" + index.getName() + "  应该至少有一个Item";
			}
			// 检测ArrayItem不能为空的约束
			List<Element> elements = index.elements("TableIndexItem");
			for (Element tableIndexItem : elements) {
				String arrayItemProperty = GOTHelper.getPropertyValue(tableIndexItem, "ArrayItem");
				// An index item with a non-empty ArrayItem passes. Otherwise it fails only if its
				// Field innerid points to a TableField of type Component; items without innerid,
				// or whose innerid matches no field, are skipped.
				if(arrayItemProperty!=null && !arrayItemProperty.equals("")){
					continue;
				}
				Element fieldPro = GOTHelper.getProperty(tableIndexItem, "Field");
				if(fieldPro.attribute("innerid")==null){
					continue;
				}
				String innerId=fieldPro.attributeValue("innerid");
				// innerid is placed unquoted in the XPath, so the match is a numeric comparison
				// against the id attribute.
				String xpath="TableFields/TableField[@id="+innerId+"]";
				List<Element> selectNodes = xml.selectNodes(xpath);
				if(selectNodes.size()==0){
					continue;
				}
				Element tableField=selectNodes.get(0);
				if(tableField.attributeValue("type").equals("Component")){
					return "false:"+tableIndexItem.attributeValue("name")+"-->由于其引用了Component字段 所以ArrayItem属性一定要有值";
				}
			}

			// 对系统节点（TableIndex）加入layer信息
			if (index.attributeValue("id").equals("14")) {
				String lay = ObjectContainer.getInstance(LayerService.class).getCurrentLayer();
				Element recIdIndex = GOTXMLHelper.recIdTableIndex;
				recIdIndex.addAttribute("createdLayer", lay);
				recIdIndex.addAttribute("modifiedLayer", lay);
				recIdIndex.element("TableIndexItem").addAttribute("createdLayer", lay);
				recIdIndex.element("TableIndexItem").addAttribute("modifiedLayer", lay);
				Element recIdHelperIndex = GOTXMLHelper.recIdTableIndexHelper;
				recIdHelperIndex.addAttribute("createdLayer", lay);
				recIdHelperIndex.addAttribute("modifiedLayer", lay);
				recIdHelperIndex.element("TableIndexItem").addAttribute("createdLayer", lay);
				recIdHelperIndex.element("TableIndexItem").addAttribute("modifiedLayer", lay);
			}
		}
		// 对sql关键字的校验
		String name=xml.attributeValue("name");//表名(英文名称)的校验
		// Only the part after the last dot is checked. Example: "sys.Order" becomes "Order", which
		// passes the uppercase-first-letter rule.
		if(name !=null && name.indexOf(".")!=-1 )
        {
			int lastIndex = name.lastIndexOf(".");      
            name = name.substring(lastIndex+1);
		}
		if(maySqlKeys.contains(name.trim())){
			String message="false:"+name+"为关键字";
			return message;
		}
		char firstChar = name.charAt(0);
		// Only ASCII 'A' to 'Z' is accepted as the first character; a lowercase letter, digit or
		// underscore fails.
		if(firstChar < 'A' || firstChar > 'Z') { 
			return "false:"+name+"-->字段名必须以大写字母开头";		   
		}
		
		List<Element> tableFields = xml.element("TableFields").elements("TableField");
		for(Element tableField :tableFields){
			name=tableField.attributeValue("name");
			// Field names over 64 characters fail before the keyword and first-letter checks run.
			if(name!=null && name.length() > 64 ) {   //字段名称长度不得大于64
				return "false:字段名长度不得大于64："+name.substring(20);
			}
			//字段名称校验同上
			if(name !=null && name.indexOf(".")!=-1 ) {
				int lastIndex = name.lastIndexOf(".");	 
				name = name.substring(lastIndex+1);
			}
			if(maySqlKeys.contains(name.trim())){
				String message="false:"+name+"为关键字";
				return message;
			}
			firstChar = name.charAt(0);
		
			if(firstChar < 'A' || firstChar > 'Z') { 
				return "false:"+name+"-->字段名必须以大写字母开头";
			}
		}
		return "true";
	}

	/**
	 * 校验attribute值 TableField editOnCreate, Time类型字段名称, Component类型字段
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected String validateAttributes() {
		// compTableFields collects Component fields on the first pass so their expanded names can
		// be checked against every field on the second.
		List<Element> tableFields = xml.element("TableFields").elements("TableField");
		List<Element> compTableFields = new ArrayList<Element>();
		for (Element tableField : tableFields) {
			// 去除editOnCreate属性
			if(tableField.attribute("editOnCreate")!=null){
				// Removes editOnCreate from every field, so this check also changes the XML it
				// inspects.
				tableField.remove(tableField.attribute("editOnCreate"));
			} 

			// Time类型的TableField其名称必须包含Time
			String fieldType = tableField.attributeValue("type");
			// Every TableField must have a type attribute, since equals is called on its value. A
			// Time field named "StartTime" passes and one named "Start" fails.
			if (fieldType.equals("Time")) {
				String fieldName = tableField.attributeValue("name");
				if (fieldName.indexOf(fieldType) == -1) {
					return "false:" + fieldName + "必须包含Time（Time类型的TableField其名称必须包含Time）";
				}
			}
			
			//包含Component类型的TableField。保存到list。
			if(tableField.attribute("type")!=null && "Component".equals(tableField.attributeValue("type"))){
				compTableFields.add(tableField);
			}
		}
		//校验Component类型的TableField中的引用的DataTypeArrayItem和当前表的所有类型TableField不重名
		for (Element compTableField : compTableFields) {
			Element extendsPro=GOTHelper.getProperty(compTableField, "Extends");
			// The Extends property's refentityid must point to an existing DataType; otherwise the
			// method returns the null-property error message.
			String entityId = extendsPro.attributeValue("refentityid");
			Element extendsCompDataType = GotXmlDto.getInstance().currentEntityByTypeAndId("DataType", entityId);
			if(extendsCompDataType ==null){
				return "false:"+xml.attributeValue("name")+"."+compTableField.attributeValue("name")+" 为"+"Component类型，其Extends"+Macros.ERROR_PROPERTIES_NULL;
			}
			List<Element> datatypearrayitems=extendsCompDataType.selectNodes(".//DataTypeArrayItem");
			for (Element item : datatypearrayitems) {
				// Each array item expands to field name, underscore, item name. Example: field
				// "Addr" with item "City" gives "Addr_City", which clashes with an existing field
				// "ADDR_CITY" because the comparison ignores case.
				String candidateName=compTableField.attributeValue("name")+"_"+item.attributeValue("name");
				for (Element otherField : tableFields) {
					if(otherField.attributeValue("name").toLowerCase().equals(candidateName.toLowerCase())){// not unique
						return "false:"+Macros.ERROR_VALUE_NONUNIQUE;
					}
				}
			}
		}

		
		return "true";
	}

	/**
	 * 校验节点的Properties
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected String validateProperties(Element nodeBeValidated) {
		// 校验所有带有“innerid”的Properties（必须在TableIndexItem之前）
		String xpath = "TableFields/TableField/Properties/Property[@innerid]";
		List<Element> allInnerIdProperties = nodeBeValidated.selectNodes(xpath);
		for (Element innerIdProperty : allInnerIdProperties) {
			String innerId = innerIdProperty.attributeValue("innerid");
			// 根据带有“innerid”的Properties的innerid的值找出相应的TableField
			// 如同时还满足此TableField的name=此Properties的Value的值，则校验通过
			String valueName = innerIdProperty.elementText("Value");
			// A reference is valid only when one TableField has both the stored id and the stored
			// name, so renaming a field without updating the Value makes this fail.
			xpath = "TableFields/TableField[@id='" + innerId + "'][@name='" + valueName + "']";
			List<Element> tableFields = nodeBeValidated.selectNodes(xpath);
			// 若不存在，则返回“false”信息
			if (tableFields.size() <= 0) {
				return "false属性" + innerIdProperty.elementText("Name") + "关联的字段不存在";
			}
		}
		// 校验TableIndex
		xpath = "TableIndexes/TableIndex";
		List<Element> tableIndexes = nodeBeValidated.selectNodes(xpath);
		for (Element tableIndex : tableIndexes) {
			// 同一TableIndex下不存在同名的TableIndexItem
			List<Element> tableIndexItems = tableIndex.elements("TableIndexItem");
			for (Element tableIndexItem : tableIndexItems) {
				String itemName = tableIndexItem.attributeValue("name");
				// Each item name is counted among its siblings; any count above 1 means a
				// duplicate within that index.
				List<Element> results = tableIndex.selectNodes("TableIndexItem[@name='" + itemName + "']");
				if (results.size() > 1) {
					return "false" + tableIndex.attributeValue("name") + "下有多个名称为:" + itemName + "的TableIndexItem";
				}
			}
		}

		return "true";

	}

	/**
	 * Decides whether a property may be edited: RecordSession and RecordDTB only in the layer that
	 * created the table, PrimaryIndex never, and everything else is left to the base class.
	 */
	@Override
	public String allowPropertyEdit(String propertyName) {
		String lay = ObjectContainer.getInstance(LayerService.class).getCurrentLayer();
		// 判断其是否可编辑的标准：当layer符合要求，而且不是PrimaryIndex的时候
		if ((propertyName.equals("RecordSession") || propertyName.equals("RecordDTB"))
				&& !(xml.attributeValue("createdLayer").equals(lay))) {
			return Macros.INFO_FALSE;
		}
		if (propertyName.equals("PrimaryIndex")) {
			return Macros.INFO_FALSE;
		}
		return super.allowPropertyEdit(propertyName);
	}
}
