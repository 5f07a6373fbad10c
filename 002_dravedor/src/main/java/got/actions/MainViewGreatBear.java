/*
 * Eclipse view that hosts the designer's ConfigComposite and gives focus to its tree.
 */
package got.actions;

import info.dravedor.got.ui.ConfigComposite;
import info.dravedor.got.util.GOTMessageDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/**
 * GOT设计器主视图：工具按钮、GOT树与属性表（ConfigComposite）
 */
public class MainViewGreatBear extends ViewPart {
	public static final String ID = "got.actions.MainViewGreatBear";

	private ConfigComposite configComposite;

	@Override
	public void createPartControl(Composite parent) {
		// The shared dialog shell is set before the composite is built, so ConfigComposite's own
		// fallback for a missing shell does not replace it.
		GOTMessageDialog.shell = parent.getShell();
		configComposite = new ConfigComposite(parent, SWT.NONE);
	}

	@Override
	public void setFocus() {
		configComposite.tree.setFocus();
	}
}
