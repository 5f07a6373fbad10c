/*
 * Read-only drop-down editor whose value is the combo's current text rather than a selection
 * index. The combo is built in createInput, cast after the base constructor returns, and then
 * filled with the given items.
 */
package dravedor.gdt.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * 列表型编辑器
 */
public class ComboEditor extends BaseEditor<String> {
	/**
	 * 输入控件
	 */
	private Combo combo;

	/**
	 * 列表型编辑器
	 * 
	 * @param parent
	 *            父容器
	 * @param labelText
	 *            标签文字
	 * @param items
	 *            列表项
	 */
	public ComboEditor(Composite parent, String labelText, String... items) {
		super(parent, labelText, null);
		combo = (Combo) input;
		// A varargs call with no items passes an empty array, so only an explicit null array skips
		// filling.
		if (items != null) {
			setItems(items);
		}
	}

	@Override
	protected Control createInput(Composite parent, Object params) {
		// The combo is parented to this editor, not to the parent argument, so the form layout
		// places it.
		return new Combo(this, SWT.READ_ONLY);
	}

	@Override
	public String getValue() {
		return combo.getText();
	}

	@Override
	public void setValue(String value) {
		combo.setText(value);
	}

	/**
	 * 设置列表项
	 * 
	 * @param items
	 */
	public void setItems(String... items) {
		combo.setItems(items);
	}

	/**
	 * 添加ModifyListener监听器
	 * 
	 * @param listener
	 */
	public void addModifyListener(ModifyListener listener) {
		combo.addModifyListener(listener);
	}

	/**
	 * 添加SelectionListener监听器
	 * 
	 * @param listener
	 */
	public void addSelectionListener(SelectionListener listener) {
		combo.addSelectionListener(listener);
	}
}
