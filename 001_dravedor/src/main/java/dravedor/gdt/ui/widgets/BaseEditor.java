/*
 * Abstract labelled editor that uses a FormLayout to lay out a right-aligned label, a red required
 * marker and an input control supplied by the subclass through createInput. The constructor builds
 * these three in that order, so createInput runs before any subclass field is assigned, and
 * subclasses cast the returned control afterwards. Tooltip, focus, background and enabled-state
 * calls are forwarded to the input, while getValue and setValue are left to subclasses.
 */
package dravedor.gdt.ui.widgets;

import dravedor.gdt.util.SWTUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * 基础编辑器
 */
abstract class BaseEditor<T> extends Composite {
	/**
	 * 标签
	 */
	protected final Label label;
	/**
	 * 必填提示符号
	 */
	private Label required;
	/**
	 * 输入控件
	 */
	protected final Control input;

	public BaseEditor(Composite parent, String labelText, Object params) {
		super(parent, SWT.NONE);
		setLayout(new FormLayout());
		label = new Label(this, SWT.RIGHT);
		label.setText(labelText);
		FormData formData = new FormData();
		// The label is 20 scaled units high, spans 0% to 20% of the editor's width and sits 3
		// pixels below the top.
		formData.height = SWTUtils.zoom(20);
		formData.left = new FormAttachment(0);
		formData.right = new FormAttachment(20);
		formData.top = new FormAttachment(0, 3);
		label.setLayoutData(formData);
		required = new Label(this, SWT.CENTER);
		required.setText("*");
		required.setForeground(new Color(getDisplay(), 0xFF, 0, 0));
		formData = new FormData();
		// The marker sits just right of the label, 1 pixel below its top.
		formData.left = new FormAttachment(label, SWTUtils.zoom(2), SWT.RIGHT);
		formData.top = new FormAttachment(label, 1, SWT.TOP);
		required.setLayoutData(formData);
		input = createInput(parent, params);
		formData = new FormData();
		// The input starts 10 scaled units right of the label, which leaves room for the marker,
		// and stretches to the editor's right edge.
		formData.left = new FormAttachment(label, SWTUtils.zoom(10), SWT.RIGHT);
		formData.top = new FormAttachment(label, -2, SWT.TOP);
		formData.right = new FormAttachment(100);
		input.setLayoutData(formData);
	}

	protected abstract Control createInput(Composite parent, Object params);

	/**
	 * 获取输入内容
	 * 
	 * @return
	 */
	public abstract T getValue();

	/**
	 * 设置输入内容
	 * 
	 * @param value
	 *            输入内容
	 */
	public abstract void setValue(T value);

	/**
	 * 设置占比(1~100)
	 * 
	 * @param ratio
	 */
	public void setLabelRatio(int ratio) {
		FormData formData = (FormData) label.getLayoutData();
		// Values above 100 are capped, so 150 becomes 100; the new attachment takes effect on the
		// editor's next layout.
		formData.right = new FormAttachment(ratio > 100 ? 100 : ratio);
	}

	/**
	 * 设置是否为必填
	 * 
	 * @param required
	 */
	public void setRequired(boolean required) {
		// Clearing the text, rather than removing the label, keeps its slot in the form.
		this.required.setText(required ? "*" : "");
	}

	/**
	 * 设置内容宽度
	 * 
	 * @param width
	 */
	public void setWidth(int width) {
		FormData formData = (FormData) input.getLayoutData();
		formData.width = width;
	}

	/**
	 * 设置内容高度
	 * 
	 * @param height
	 */
	public void setHeight(int height) {
		FormData formData = (FormData) input.getLayoutData();
		formData.height = height;
	}

	protected void checkSubclass() {
	}

	@Override
	public void setToolTipText(String string) {
		input.setToolTipText(string);
	}

	@Override
	public void addFocusListener(FocusListener listener) {
		input.addFocusListener(listener);
	}

	@Override
	public void setBackground(Color color) {
		input.setBackground(color);
	}

	@Override
	public boolean forceFocus() {
		return input.forceFocus();
	}

	/**
	 * 是否可编辑
	 * 
	 * @return
	 */
	public boolean isEditable() {
		// Editability is the input's enabled state, so a non-editable input is also disabled.
		return input.getEnabled();
	}

	/**
	 * 设置是否可编辑
	 * 
	 * @param editable
	 */
	public void setEditable(boolean editable) {
		input.setEnabled(editable);
	}

	/**
	 * 布局-处于控件下方
	 * 
	 * @param control
	 *            作为依赖的控件,也可以是复合控件
	 * @param bottom
	 *            下面距离
	 * @return FormData 读取原始数据，再做对应处理
	 */
	public FormData belowLayoutData(Control control, int bottom) {
		FormData formData = new FormData();
		formData.left = new FormAttachment(control, 0, SWT.LEFT);
		formData.right = new FormAttachment(control, 0, SWT.RIGHT);
		// Aligns with the control's left and right edges and starts zoom(bottom) below its bottom
		// edge; the data is set on this editor and also returned for further changes.
		formData.top = new FormAttachment(control, SWTUtils.zoom(bottom), SWT.BOTTOM);
		setLayoutData(formData);
		return formData;
	}

	/**
	 * 布局-处于控件右侧
	 * 
	 * @param control
	 *            作为依赖的控件,也可以是复合控件
	 * @param left
	 *            左边距离
	 * @param rightPercent
	 *            右侧占比百分数(1~100)
	 * @param rightOffset
	 *            右侧距离
	 * @return
	 */
	public FormData rightLayoutData(Control control, int left, int rightPercent, int rightOffset) {
		FormData formData = new FormData();
		formData.left = new FormAttachment(control, SWTUtils.zoom(left), SWT.RIGHT);
		// The right edge lies at rightPercent of the parent's width plus a scaled offset, so 50
		// and 0 end at the parent's midpoint.
		formData.right = new FormAttachment(rightPercent, SWTUtils.zoom(rightOffset));
		formData.top = new FormAttachment(control, 0, SWT.TOP);
		setLayoutData(formData);
		return formData;
	}
}
