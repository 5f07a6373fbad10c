/*
 * Opens a modal dialog for destroying a solution, with a read-only combo that lists the names of
 * every solution known to the SolutionDefinitionManager, whatever its deployment mode. The first
 * name is preselected when any exist.
 */
package dravedor.gdt.actions.layer.solution;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.util.SWTUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 销毁方案，从已有方案中选择要销毁的方案。
 */
public class RecycleSolutionAction extends WorkbenchWindowActionDelegateAdapter {

    private Shell shell;
    private Combo solutionNameInput;
    private Button button_Confirm;


    @Override
    public void run(IAction action) {
        Display display = Display.getCurrent();
        // Application-modal with its parent taken from the currently active shell, so the
        // workbench is blocked while it is open.
        shell = new Shell(display.getActiveShell(), SWT.CLOSE | SWT.APPLICATION_MODAL);
        shell.setText("销毁方案");

        FormLayout formLayout = new FormLayout();
        shell.setLayout(formLayout);
        shell.setSize(SWTUtils.zoom(240), SWTUtils.zoom(140));


        Color color = new Color(display, 0, 0, 255);


        Label solutionNameLabel = new Label(shell, SWT.SHADOW_NONE);
        solutionNameLabel.setText("原方案");

        FormData formData = new FormData();
        formData.top = new FormAttachment(0, SWTUtils.zoom(20));
        formData.left = new FormAttachment(0, SWTUtils.zoom(10));
        solutionNameLabel.setLayoutData(formData);


        // READ_ONLY limits the choice to existing solution names; no free text can be typed.
        solutionNameInput = new Combo(shell, SWT.READ_ONLY);
        List<String> packageSolutions = new ArrayList<>();
        List<SolutionDefinition> solutions = ((SolutionDefinitionManager) ObjectContainer.getInstance(SolutionDefinitionManager.class))
                .getSolutions();
        for (SolutionDefinition solutionDefinition : solutions) {
            packageSolutions.add(solutionDefinition.getSolutionName());
        }
        solutionNameInput.setItems(packageSolutions.toArray(new String[packageSolutions.size()]));
        // With no solutions the combo is left empty and nothing is selected.
        if (solutionNameInput.getItemCount() > 0) {
            solutionNameInput.select(0);
        }
        formData = new FormData();
        formData.height = SWTUtils.zoom(18);
        // The combo's top sits 5 scaled pixels above the label's top, and it starts 8 pixels to
        // the label's right and stretches to 10 pixels short of the dialog's right edge.
        formData.top = new FormAttachment(solutionNameLabel, SWTUtils.zoom(-5), SWT.TOP);
        formData.left = new FormAttachment(solutionNameLabel, SWTUtils.zoom(8), SWT.RIGHT);
        formData.right = new FormAttachment(100, SWTUtils.zoom(-10));
        solutionNameInput.setLayoutData(formData);
    }

}
