/*
 * Shared state of a dynamically defined form item: the owning form, the item's ID and name,
 * placement hints naming a parent and a previous sibling, named properties, injected class methods
 * and child definitions. The identity fields are fixed in the constructor. Placement and contents
 * are filled in afterwards through setters and add methods. The collection getters return
 * read-only views of the internal lists. FormItemRegistryImpl appends children through
 * addChildFormItemDefinition when it finds this item as the parent.
 */
package dravedor.erp.gotmodel.gotnode.dynamic.form;

import dravedor.erp.gotmodel.gotnode.FormItemType;
import dravedor.erp.gotmodel.gotnode.dynamic.GOTProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * FormItem定义基类。子类提供(String formId, String formItemId, String formItemName)构造器
 */
public abstract class BaseFormItemDefinition implements FormItemDefinition {
	private final String formId;
	private final String id;
	private final String name;
	private String solutionName;
	private String parentFormItemId;
	private String prevSiblingFormItemId;
	/**
	 * LinkedHashMap keeps the properties in insertion order; a name that was never added gives
	 * null.
	 */
	private final Map<String, GOTProperty> properties = new LinkedHashMap<>();
	private final List<FormItemMethod> formItemMethods = new ArrayList<>();
	private final List<FormItemDefinition> childFormItemDefinitions = new ArrayList<>();

	protected BaseFormItemDefinition(String formId, String id, String name) {
		this.formId = formId;
		this.id = id;
		this.name = name;
	}

	public abstract FormItemType getFormItemType();

	/**
	 * @return 属性，该类型FormItem不支持时返回null
	 */
	public GOTProperty getProperty(String propertyName) {
		return properties.get(propertyName);
	}

	public String getFormId() {
		return formId;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setSolutionName(String solutionName) {
		this.solutionName = solutionName;
	}

	public String getParentFormItemId() {
		return parentFormItemId;
	}

	public void setParentFormItemId(String parentFormItemId) {
		this.parentFormItemId = parentFormItemId;
	}

	public void setPrevSiblingFormItemId(String prevSiblingFormItemId) {
		this.prevSiblingFormItemId = prevSiblingFormItemId;
	}

	public void addFormItemMethod(FormItemMethod formItemMethod) {
		formItemMethods.add(formItemMethod);
	}

	@Override
	public List<FormItemMethod> getFormItemMethods() {
		// This is a read-only view over the live list, so methods added later still show through
		// it.
		return Collections.unmodifiableList(formItemMethods);
	}

	public void addChildFormItemDefinition(FormItemDefinition childFormItemDefinition) {
		childFormItemDefinitions.add(childFormItemDefinition);
	}

	@Override
	public Collection<? extends FormItemDefinition> getChildFormItemDefinitions() {
		return Collections.unmodifiableList(childFormItemDefinitions);
	}
}
