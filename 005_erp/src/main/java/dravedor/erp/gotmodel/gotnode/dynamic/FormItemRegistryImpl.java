/*
 * Keeps a tree of dynamically registered form item definitions for each form ID, with top-level
 * items in a list and nested items in their parent's child list. Registration walks the form's
 * whole tree breadth-first. It rejects a name already used anywhere in that form and looks for the
 * parent by ID. An item whose parent is not found is added at top level.
 */
package dravedor.erp.gotmodel.gotnode.dynamic;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.gotnode.dynamic.form.BaseFormItemDefinition;
import dravedor.erp.gotmodel.gotnode.dynamic.form.FormItemDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FormItemRegistryImpl implements FormItemRegistry {
	/**
	 * The values are plain ArrayLists, changed only inside the synchronized registerFormItem.
	 */
	private final Map<String, List<BaseFormItemDefinition>> formItems = new ConcurrentHashMap<>();

	@Override
	public synchronized void registerFormItem(BaseFormItemDefinition formItemDefinition) {
		List<BaseFormItemDefinition> topFormItems = formItems.computeIfAbsent(formItemDefinition.getFormId(),
				formId -> new ArrayList<>());
		BaseFormItemDefinition parent = null;
		// The walk runs over a queue copied from the stored list, so queueing children never
		// touches the registry's own list.
		LinkedList<BaseFormItemDefinition> definitions = new LinkedList<>(topFormItems);
		BaseFormItemDefinition definition;
		while ((definition = definitions.poll()) != null) {
			if (definition.getName().equals(formItemDefinition.getName())) {
				throw new ERPException(ERPExceptionType.ERROR, String.format("Form【%s】已注册名称为%s的FormItem",
						formItemDefinition.getFormId(), formItemDefinition.getName()));
			}
			// When several visited items carry the parent ID, the last one visited becomes the
			// parent.
			if (definition.getId().equals(formItemDefinition.getParentFormItemId())) {
				parent = definition;
			}
			for (FormItemDefinition child : definition.getChildFormItemDefinitions()) {
				definitions.add((BaseFormItemDefinition) child);
			}
		}
		if (parent != null) {
			parent.addChildFormItemDefinition(formItemDefinition);
		} else {
			topFormItems.add(formItemDefinition);
		}
	}

	@Override
	public Collection<? extends FormItemDefinition> getFormItems(String formId) {
		List<BaseFormItemDefinition> topFormItems = formItems.get(formId);
		// Unknown forms give an empty list; known ones give a read-only view of the top-level
		// list.
		return topFormItems == null ? Collections.emptyList() : Collections.unmodifiableList(topFormItems);
	}
}
