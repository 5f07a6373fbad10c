/*
 * Turns a Form element into a GOT_Form. After the base fields and the Title and FormType
 * properties, each FormDataSource under FormDataSources becomes a root or a join data source with
 * its fields and optional relation. Each FormItem anywhere under FormDesign becomes a FormItem
 * subclass chosen by its type attribute. Every inner object is created through its enclosing form,
 * data source, relation or design, so it can later resolve ids against that owner. References are
 * kept as id strings and are not resolved while parsing, so a data source may refer to one that
 * appears later in the XML.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceField;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceRelation;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItem;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItemFixed;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItemNormal;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItemParentFixed;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSourceJoin;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSourceRoot;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDesign;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDesign.FormItem;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDesign.FormItem_ButtonBase;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDesign.FormItem_Editor;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDesign.FormItem_EditorString;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDesign.FormItem_Plugin;
import dravedor.erp.gotmodel.query.QueryAggregationType;

import java.util.Arrays;
import java.util.List;

import org.dom4j.Element;

/**
 * 解析Form的数据源（无JoinSource的为根数据源）、数据源字段、数据源关联及全部FormItem
 */
public class Dom4jFormParser extends Dom4jParserBase<GOT_Form> {

	/**
	 * 根数据源链接其它数据源组的JoinType
	 */
	private static final List<String> LINK_TYPES = Arrays.asList("Active", "Delayed", "Passive");

	/**
	 * type attribute values that all become a FormItem_ButtonBase carrying only a label.
	 */
	private static final List<String> BUTTON_TYPES = Arrays.asList("Button", "MenuItemButton", "ButtonGroup", "ButtonMenu");

	@Override
	public boolean supports(Element element) {
		return element != null && "Form".equals(element.getName());
	}

	@Override
	public GOT_Form parser(Element element) {
		GOT_Form form = super.parser(element);
		form.formTitle = getPropertyValue(element, "Title");
		form.formType = getEnumProperty(element, "FormType", GOT_Property_FormType.class, GOT_Property_FormType.Normal);
		// Data sources are added in XML order, and that order is what GOT_Form.getFormDataSources
		// returns.
		List<Element> formDataSourceElements = element.selectNodes("./FormDataSources/FormDataSource");
		for (Element formDataSourceElement : formDataSourceElements) {
			form.formDataSources.add(parserFormDataSource(form, formDataSourceElement));
		}
		// The descendant axis flattens nested items: a FormItem inside a Group inside a Tab is
		// listed alongside top-level items, in document order, and the nesting itself is not kept.
		List<Element> formItemElements = element.selectNodes("./FormDesign//FormItem");
		for (Element formItemElement : formItemElements) {
			form.formDesign.formItems.add(parserFormItem(form.formDesign, formItemElement));
		}
		return form;
	}

	/**
	 * Chooses the subclass first, then fills the fields common to both kinds, the field list and
	 * the relation. Each helper reads one Property child by name.
	 */
	private FormDataSource parserFormDataSource(GOT_Form form, Element element) {
		FormDataSource formDataSource;
		String joinSourceId = getPropertyInnerId(element, "JoinSource");
		String joinType = getPropertyValue(element, "JoinType");
		// Root when there is no JoinSource, or when JoinType names a link between data source
		// groups. For example, JoinSource ds1 with JoinType Delayed gives a root linked to ds1,
		// while JoinSource ds1 with a blank JoinType gives a join defaulting to InnerJoin. The
		// contains test is case-sensitive, unlike getEnumProperty.
		if (joinSourceId == null || LINK_TYPES.contains(joinType)) {
			FormDataSourceRoot formDataSourceRoot = form.new FormDataSourceRoot();
			formDataSourceRoot.reverse = getBooleanProperty(element, "Reverse", false);
			formDataSourceRoot.defaultOrderBy_refid = getPropertyRefInnerId(element, "DefaultOrderBy");
			// Link fields are set only for a linked root, so an unlinked root keeps
			// linkSource_refid null and linkType "".
			if (joinSourceId != null) {
				formDataSourceRoot.linkSource_refid = joinSourceId;
				formDataSourceRoot.linkType = joinType;
			}
			formDataSourceRoot.pivotColumn = getPropertyValue(element, "PivotColumn");
			formDataSourceRoot.pivotAggregatedColumn = getPropertyValue(element, "PivotAggregatedColumn");
			// A blank PivotAggregatedType stays null, and text matching no QueryAggregationType
			// constant throws ERPException.
			formDataSourceRoot.pivotAggregatedType = getEnumProperty(element, "PivotAggregatedType",
					QueryAggregationType.class, null);
			formDataSource = formDataSourceRoot;
		} else {
			FormDataSourceJoin formDataSourceJoin = form.new FormDataSourceJoin();
			formDataSourceJoin.joinSource_refid = joinSourceId;
			// Only reached when JoinSource is set and JoinType is not a link type. A value that is
			// no GOT_Property_JoinType constant aborts the whole form parse.
			formDataSourceJoin.joinType = getEnumProperty(element, "JoinType", GOT_Property_JoinType.class,
					GOT_Property_JoinType.InnerJoin);
			formDataSource = formDataSourceJoin;
		}
		formDataSource.id = getIdAttribute(element);
		formDataSource.name = getNameAttribute(element);
		// Read straight from the attribute without trimming, unlike the property helpers.
		formDataSource.createdLayer = element.attributeValue("createdLayer");
		// Table is stored by its entity id and resolved through GOTManager only when
		// GOT_Form.getRefTable is called.
		formDataSource.table_refid = getPropertyRefEntityId(element, "Table");
		formDataSource.formDataSourceType = getEnumProperty(element, "FormDataSourceType",
				GOT_Property_FormDataSourceType.class, GOT_Property_FormDataSourceType.Normal);

		List<Element> fieldElements = element.selectNodes("./FormDataSourceFields/FormDataSourceField");
		for (Element fieldElement : fieldElements) {
			FormDataSourceField field = formDataSource.new FormDataSourceField();
			field.id = getIdAttribute(fieldElement);
			field.name = getNameAttribute(fieldElement);
			field.createdLayer = fieldElement.attributeValue("createdLayer");
			// Both the refinnerid of Field and its text are kept. The text is the field name, or
			// "field.arrayItem" for a component array item, which FormDataSourceField.getDataType
			// splits.
			field.field_refid = getPropertyRefInnerId(fieldElement, "Field");
			field.fieldValue = getPropertyValue(fieldElement, "Field");
			field.label = getLabelProperty(fieldElement);
			// Fetch defaults to true when blank, so fields are queried unless turned off
			// explicitly.
			field.fetch = getBooleanProperty(fieldElement, "Fetch", true);
			field.aggregateType = getEnumProperty(fieldElement, "AggregateType", QueryAggregationType.class, null);
			formDataSource.dataSourceFields.add(field);
		}

		// Only the first direct FormDataSourceRelation child is read. Without one the relation
		// stays null, and getFormDataSourceRelationItems then returns an empty list.
		Element relationElement = element.element("FormDataSourceRelation");
		if (relationElement != null) {
			FormDataSourceRelation relation = formDataSource.new FormDataSourceRelation();
			relation.id = getIdAttribute(relationElement);
			relation.name = getNameAttribute(relationElement);
			List<Element> relationItemElements = relationElement.elements("FormDataSourceRelationItem");
			for (Element relationItemElement : relationItemElements) {
				relation.items.add(parserRelationItem(relation, relationItemElement));
			}
			formDataSource.formDataSourceRelation = relation;
		}
		return formDataSource;
	}

	/**
	 * Dispatches on the exact, case-sensitive type attribute to one of three relation item kinds,
	 * then sets the shared id and name.
	 */
	private FormDataSourceRelationItem parserRelationItem(FormDataSourceRelation relation, Element element) {
		FormDataSourceRelationItem relationItem;
		String type = element.attributeValue("type");
		if ("Normal".equals(type)) {
			FormDataSourceRelationItemNormal itemNormal = relation.new FormDataSourceRelationItemNormal();
			itemNormal.field_refid = getPropertyRefInnerId(element, "Field");
			itemNormal.fieldName = getPropertyValue(element, "Field");
			// ParentField carries both the parent table's entity id and the field's inner id, so
			// the parent field can be found in a table other than this data source's.
			itemNormal.parentTable_refid = getPropertyRefEntityId(element, "ParentField");
			itemNormal.parentField_refid = getPropertyRefInnerId(element, "ParentField");
			itemNormal.parentFieldName = getPropertyValue(element, "ParentField");
			relationItem = itemNormal;
		} else if ("Fixed".equals(type)) {
			FormDataSourceRelationItemFixed itemFixed = relation.new FormDataSourceRelationItemFixed();
			itemFixed.field_refid = getPropertyRefInnerId(element, "Field");
			itemFixed.value = getPropertyValue(element, "Value");
			relationItem = itemFixed;
		} else if ("ParentFixed".equals(type)) {
			FormDataSourceRelationItemParentFixed itemParentFixed = relation.new FormDataSourceRelationItemParentFixed();
			itemParentFixed.parentTable_refid = getPropertyRefEntityId(element, "ParentField");
			itemParentFixed.parentField_refid = getPropertyRefInnerId(element, "ParentField");
			itemParentFixed.value = getPropertyValue(element, "Value");
			relationItem = itemParentFixed;
		} else {
			// A missing or unknown type aborts parsing of the whole form with an ERPException
			// naming the item id and the offending value.
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("FormDataSourceRelationItem【%s】type属性值无效：%s", getIdAttribute(element), type));
		}
		relationItem.id = getIdAttribute(element);
		relationItem.name = getNameAttribute(element);
		return relationItem;
	}

	/**
	 * Picks the FormItem subclass by type attribute. The order matters: String is tested before
	 * the general data type check so string editors get validateLookup. Common fields are set
	 * after the branch, so every kind gets them.
	 */
	private FormItem parserFormItem(FormDesign formDesign, Element element) {
		FormItem formItem;
		String type = element.attributeValue("type");
		if ("String".equals(type)) {
			FormItem_EditorString editorString = formDesign.new FormItem_EditorString();
			// A blank ValidateLookup becomes GOT_Property_Boolean.Default rather than false.
			editorString.validateLookup = getEnumProperty(element, "ValidateLookup", GOT_Property_Boolean.class,
					GOT_Property_Boolean.Default);
			formItem = parserEditor(editorString, element);
		} else if (DravedorDataType.getEnum(type) != null) {
			formItem = parserEditor(formDesign.new FormItem_Editor(), element);
		} else if (BUTTON_TYPES.contains(type)) {
			FormItem_ButtonBase button = formDesign.new FormItem_ButtonBase();
			button.label = getLabelProperty(element);
			formItem = button;
		} else if ("Plugin".equals(type)) {
			FormItem_Plugin plugin = formDesign.new FormItem_Plugin();
			// A blank PluginType stays null. DataSource is a data source id inside this form, read
			// from innerid, while DataColumn is a field inner id in that data source's table.
			plugin.pluginType = getEnumProperty(element, "PluginType", GOT_Property_PluginType.class, null);
			plugin.dataSource_refid = getPropertyInnerId(element, "DataSource");
			plugin.dataColumn_refinnerid = getPropertyRefInnerId(element, "DataColumn");
			formItem = plugin;
		} else {
			// Containers, Text, Image, DataGrid and any unrecognised type fall back to a bare
			// FormItem with only the common fields.
			formItem = formDesign.new FormItem();
		}
		formItem.id = getIdAttribute(element);
		formItem.name = getNameAttribute(element);
		// The raw type string is kept, so FormItem_Editor.getDataType can map it back to a
		// DravedorDataType.
		formItem.type = type;
		formItem.createdLayer = element.attributeValue("createdLayer");
		return formItem;
	}

	/**
	 * Shared by both editor branches. It fills the passed instance and returns it so the caller
	 * can assign it directly.
	 */
	private FormItem_Editor parserEditor(FormItem_Editor editor, Element element) {
		editor.label = getLabelProperty(element);
		editor.dataSource_refid = getPropertyInnerId(element, "DataSource");
		// Extends may point at a table (refentityid) plus a field (refinnerid), or at a data type
		// entity alone. FormItem_Editor.getLabel and getRefTableField tell the two apart by
		// whether refinnerid is null.
		editor.extends_refentityid = getExtendsRefEntityId(element);
		editor.extends_refinnerid = getPropertyRefInnerId(element, "Extends");
		return editor;
	}
}
