/*
 * Defines the GOT designer perspective: the editor area is hidden, the main view fills the top,
 * and the console sits below it.
 */
package got.actions;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * GOT设计器透视图：左边GOT主视图，下边控制台
 */
public class GOTPerspectives implements IPerspectiveFactory {
	public static final String ID = "got.actions.GOTPerspectives";

	@Override
	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		layout.addView(MainViewGreatBear.ID, IPageLayout.TOP, 0.75f, layout.getEditorArea());
		// The console goes below the main view; with ratio 0.75 the main view keeps the top three
		// quarters of that space.
		layout.addView("org.eclipse.ui.console.ConsoleView", IPageLayout.BOTTOM, 0.75f, MainViewGreatBear.ID);
	}
}
