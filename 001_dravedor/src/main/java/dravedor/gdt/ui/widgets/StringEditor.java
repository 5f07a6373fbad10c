/*
 * Text editor that builds a single-line field or, when the flag is true, a wrapping multi-line
 * field with a vertical scroll bar. The flag travels through the base constructor as params to
 * createInput. The same flag is used again afterwards to stretch a multi-line field down to the
 * editor's bottom.
 */
package dravedor.gdt.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * 字符串编辑器
 * <p>
 * 编辑栏内容不会自动全选(留给使用者处理)
 * </p>
 */
public class StringEditor extends BaseEditor<String> {
	/**
	 * 输入控件
	 */
	protected Text text;

	/**
	 * 字符串编辑器
	 * 
	 * @param parent
	 *            父容器
	 * @param labelText
	 *            标签文字
	 */
	public StringEditor(Composite parent, String labelText) {
		this(parent, labelText, false);
	}

	/**
	 * 字符串编辑器
	 * 
	 * @param parent
	 *            父容器
	 * @param labelText
	 *            标签文字
	 * @param multi
	 *            是否多行
	 */
	public StringEditor(Composite parent, String labelText, boolean multi) {
		super(parent, labelText, multi);
		text = (Text) input;
		if (multi) {
			// Attaching the bottom at 100% makes the multi-line field fill the editor's remaining
			// height.
			FormData formData = (FormData) input.getLayoutData();
			formData.bottom = new FormAttachment(100);
		}
	}

	@Override
	protected Control createInput(Composite parent, Object params) {
		// Any params other than Boolean true, including null, yield a single-line field.
		if (params instanceof Boolean && (boolean) params) {
			return new Text(this, SWT.WRAP | SWT.V_SCROLL | SWT.MULTI | SWT.BORDER);
		}
		return new Text(this, SWT.SINGLE | SWT.BORDER);
	}

	@Override
	public String getValue() {
		return text.getText();
	}

	@Override
	public void setValue(String text) {
		this.text.setText(text);
		// Places the caret after the last character, so "abc" puts it at position 3 with nothing
		// selected.
		this.text.setSelection(text.length());
	}

	/**
	 * 设置最大输入字符长度
	 * 
	 * @param maxLength
	 */
	public void setMaxLength(int maxLength) {
		// Sets the text limit, so further input beyond maxLength characters is refused.
		text.setTextLimit(maxLength);
	}

	/**
	 * 添加ModifyListener监听器
	 * 
	 * @param listener
	 */
	public void addModifyListener(ModifyListener listener) {
		text.addModifyListener(listener);
	}

	/**
	 * 设置占位文字
	 * 
	 * @param message
	 */
	public void setMessage(String message) {
		text.setMessage(message);
	}

}
