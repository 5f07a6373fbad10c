/*
 * Edits a Boolean through a labeled check box: the constructor takes the base editor's input
 * control as its check button, and getValue and setValue read and write that button's selection.
 */
package dravedor.gdt.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * 布尔型编辑器（复选框）
 */
public class BooleanEditor extends BaseEditor<Boolean> {
	/**
	 * 输入控件
	 */
	private Button check;

	/**
	 * 布尔型编辑器
	 * 
	 * @param parent
	 *            父容器
	 * @param labelText
	 *            标签文字
	 */
	public BooleanEditor(Composite parent, String labelText) {
		super(parent, labelText, null);
		check = (Button) input;
	}

	@Override
	protected Control createInput(Composite parent, Object params) {
		// The button is created on this editor itself, not on the parent argument.
		return new Button(this, SWT.CHECK);
	}

	@Override
	public Boolean getValue() {
		return check.getSelection();
	}

	@Override
	public void setValue(Boolean value) {
		// Null and FALSE both clear the box, because only Boolean.TRUE selects it.
		check.setSelection(Boolean.TRUE.equals(value));
	}
}
