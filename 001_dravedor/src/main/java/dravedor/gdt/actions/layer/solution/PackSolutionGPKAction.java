/*
 * Shows a modal dialog that packs a source-deployed solution either as a GPK file, which can then
 * be uploaded to the app market, or as an APP package. run builds the form and wires two modify
 * listeners: choosing a solution fills in its current version and proposes a pack version with the
 * last segment incremented, and choosing a pack type enables or forces off the upload flag.
 * buttonOK checks the name and version, then branches on the pack type. Both branches switch off
 * the workspace's automatic build while packing and switch it back on only if it had been on. The
 * dialog closes only on success, so a failed pack leaves the form filled in for another attempt.
 */
package dravedor.gdt.actions.layer.solution;

import dravedor.designer.services.SolutionService;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.gdt.actions.WorkbenchWindowActionDelegateAdapter;
import dravedor.gdt.core.AppMarketServiceImpl;
import dravedor.gdt.core.ApplicationSerializer;
import dravedor.gdt.core.ApplicationSerializerImpl;
import dravedor.gdt.ui.widgets.BooleanEditor;
import dravedor.gdt.ui.widgets.ComboEditor;
import dravedor.gdt.ui.widgets.StringEditor;
import dravedor.gdt.util.EclipsePluginUtils;
import dravedor.gdt.util.SWTUtils;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * 方案打包，打成app包或者gpk包。
 */
public class PackSolutionGPKAction extends WorkbenchWindowActionDelegateAdapter {

    /**
     * These are the only two values offered in the pack type combo. The type listener and buttonOK
     * both compare against them with equals, so any other value shows a notice in the listener and
     * does nothing in buttonOK.
     */
    private final static String PACK_TYPE_GPK = "GPK";
    private final static String PACK_TYPE_APP = "APP";

    /**
     * Used only by the GPK branch of buttonOK to produce the package file that may then be
     * uploaded.
     */
    private ApplicationSerializer applicationSerializer = new ApplicationSerializerImpl();

    private Shell shell;
    private ComboEditor solutionNameEditor;         // 打包方案名称
    private StringEditor packVersionEditor;         // 打包版本
    private ComboEditor packTypeEditor;             // 打包方式
    private BooleanEditor uploadMarket;             // 上传商店
    private StringEditor versionDescEditor;         // 版本描述


    @Override
    public void run(IAction action) {
        Display display = Display.getCurrent();
        // Application-modal, so the workbench stays blocked while the dialog is open; the shell is
        // kept in a field because buttonOK and the cancel button close it.
        shell = new Shell(display.getActiveShell(), SWT.CLOSE | SWT.APPLICATION_MODAL);
        shell.setText("方案打包");

        FormLayout formLayout = new FormLayout();
        shell.setLayout(formLayout);
        shell.setSize(SWTUtils.zoom(500), SWTUtils.zoom(445));

        solutionNameEditor = new ComboEditor(shell, "方案名称");
        solutionNameEditor.setLabelRatio(25);
        solutionNameEditor.setRequired(false);
        FormData formData = new FormData();
        formData.top = new FormAttachment(0, SWTUtils.zoom(10));
        formData.left = new FormAttachment(0, SWTUtils.zoom(10));
        formData.right = new FormAttachment(45);
        solutionNameEditor.setLayoutData(formData);

        StringEditor currentVersionEditor = new StringEditor(shell, "当前版本");
        currentVersionEditor.setLabelRatio(35);
        currentVersionEditor.setEditable(false);
        currentVersionEditor.setRequired(false);
        currentVersionEditor.rightLayoutData(solutionNameEditor, 10, 77, 0);

        packTypeEditor = new ComboEditor(shell, "打包方式");
        packTypeEditor.setLabelRatio(25);
        packTypeEditor.setRequired(false);
        packTypeEditor.setItems(PACK_TYPE_GPK, PACK_TYPE_APP);
        packTypeEditor.belowLayoutData(solutionNameEditor, 10);

        packVersionEditor = new StringEditor(shell, "打包版本");
        packVersionEditor.setLabelRatio(35);
        packVersionEditor.belowLayoutData(currentVersionEditor, 10);

        uploadMarket = new BooleanEditor(shell, "上传商店");
        uploadMarket.setLabelRatio(65);
        uploadMarket.setRequired(false);
        uploadMarket.rightLayoutData(packVersionEditor, 10, 100, -10);

        versionDescEditor = new StringEditor(shell, "版本说明", true);
        versionDescEditor.setLabelRatio(11);
        versionDescEditor.setMessage("描述版本更新内容");
        // belowLayoutData returns the FormData it installs, so its right and bottom edges are
        // overridden here: the description box stretches to the right edge of the upload checkbox
        // and stops 55 scaled pixels above the bottom, leaving room for the buttons.
        formData = versionDescEditor.belowLayoutData(packTypeEditor, 10);
        formData.right = new FormAttachment(uploadMarket, 0, SWT.RIGHT);
        formData.bottom = new FormAttachment(100, SWTUtils.zoom(-55));

        Button button_Confirm = new Button(shell, SWT.PUSH);
        button_Confirm.setText("确定");
        // Confirm ends at 45% of the width and cancel starts at 55%, so the two fixed-size buttons
        // sit on either side of the centre; cancel's top is tied to confirm's top to keep them
        // level.
        formData = new FormData(SWTUtils.zoom(80), SWTUtils.zoom(32));
        formData.top = new FormAttachment(versionDescEditor, SWTUtils.zoom(10), SWT.BOTTOM);
        formData.right = new FormAttachment(45);
        button_Confirm.setLayoutData(formData);
        button_Confirm.addSelectionListener(SelectionListener.widgetSelectedAdapter(this::buttonOK));

        Button button_Cancel = new Button(shell, SWT.PUSH);
        button_Cancel.setText("取消");
        formData = new FormData(SWTUtils.zoom(80), SWTUtils.zoom(32));
        formData.top = new FormAttachment(button_Confirm, 0, SWT.TOP);
        formData.left = new FormAttachment(55);
        button_Cancel.setLayoutData(formData);
        button_Cancel.addSelectionListener(SelectionListener.widgetSelectedAdapter(
                (e) -> shell.close()
        ));

        // Only solutions whose deployment mode is Source are offered, and the names keep their
        // order so the first one can become the default at the end of run.
        String[] solutionNames = ((SolutionDefinitionManager) ObjectContainer.getInstance(SolutionDefinitionManager.class))
                .getSolutions()
                .stream()
                .filter((solution) -> solution.getDeploymentMode() == SolutionDeploymentMode.Source)
                .map((solution) -> solution.getSolutionName())
                .toArray(String[]::new);
        solutionNameEditor.setItems(solutionNames);

        // 选择方案后显示当前版本，并将最后一段版本号加一作为打包版本
        solutionNameEditor.addModifyListener((e) -> {
            String solutionName = solutionNameEditor.getValue();
            SolutionDefinition solutionDefinition = ((SolutionDefinitionManager) ObjectContainer.getInstance(SolutionDefinitionManager.class))
                    .getSolution(solutionName);
            String currentVersion = solutionDefinition.getSolutionVersion();
            currentVersionEditor.setValue(currentVersion);

            String packVersion = currentVersion;
            // The pattern needs a leading digit other than zero and at least one dot-separated
            // numeric segment, so 1.2.3 matches but 1 or V1.0 do not; a version that does not
            // match is proposed unchanged as the pack version.
            if (currentVersion.matches("[1-9][0-9]*(\\.[0-9]+)+$")) {
                // Only the text after the last dot is incremented: for 1.2.3 this is 3, giving 4
                // and a proposed version of 1.2.4.
                String currentSubversion = currentVersion.substring(currentVersion.lastIndexOf(".") + 1);
                String packSubversion = String.valueOf(
                        Integer.parseInt(currentSubversion) + 1
                );
                // When the segment had leading zeros the incremented number is shorter, e.g. 007
                // becomes 8, so it is passed to long2str with the original width of 3; when the
                // increment keeps or grows the length, as 09 to 10, the result is used as is.
                if (packSubversion.length() < currentSubversion.length()) {
                    packSubversion = StringHelper.long2str(
                            Long.parseLong(packSubversion),
                            currentSubversion.length()
                    );
                }
                // The prefix up to and including the last dot is kept, so 1.0.09 becomes 1.0.10.
                packVersion = currentVersion.substring(0, currentVersion.lastIndexOf(".") + 1) + packSubversion;
            }

            packVersionEditor.setValue(packVersion);
        });
        packTypeEditor.addModifyListener((e) -> {
            String packType = packTypeEditor.getValue();
            // GPK packages may go to the market, so the checkbox is editable and ticked by
            // default; APP packages are not uploaded, so the checkbox is locked and cleared.
            if (PACK_TYPE_GPK.equals(packType)) {
                uploadMarket.setEditable(true);
                uploadMarket.setValue(true);
            } else if (PACK_TYPE_APP.equals(packType)) {
                uploadMarket.setEditable(false);
                uploadMarket.setValue(false);
            } else {
                MessageDialog.openInformation(shell, "提示", String.format("无效的打包方式：%s", packType));
            }
        });

        showInScreenCenter(shell);

        // Defaults are set only after both listeners are registered, so any modify event the
        // editors raise for them reaches the handlers that fill in the versions and the upload
        // flag; with no source solutions the name combo stays empty.
        if (solutionNames.length > 0) {
            solutionNameEditor.setValue(solutionNames[0]);
        }
        packTypeEditor.setValue(PACK_TYPE_GPK);
    }

    /**
     * 点击确定按钮
     */
    public void buttonOK(SelectionEvent e) {
        // A blank name or version stops here with a notice and leaves the dialog open; the
        // description may be empty.
        String solutionName = solutionNameEditor.getValue();
        if (StringUtils.isBlank(solutionName)) {
            MessageDialog.openInformation(shell, "提示", "请选择需要打包的方案");
            return;
        }
        String packVersion = packVersionEditor.getValue();
        if (StringUtils.isBlank(packVersion)) {
            MessageDialog.openInformation(shell, "提示", "版本号不允许为空");
            return;
        }
        String versionDesc = versionDescEditor.getValue();

        if (PACK_TYPE_GPK.equals(packTypeEditor.getValue())) {
            // The current setting is remembered so the finally block turns automatic build back on
            // only if it was on before packing.
            boolean automaticallyBuild = EclipsePluginUtils.isAutomaticallyBuild();
            if (automaticallyBuild) {
                EclipsePluginUtils.disableAutomaticallyBuild();
            }
            try {
                File applicationFile = this.applicationSerializer.packApplication(solutionName, packVersion);
                // The upload sends the file just produced by packApplication; when the checkbox is
                // not ticked the pack ends with a success notice instead.
                if (uploadMarket.getValue()) {
                    try {
                        AppMarketServiceImpl appMarketService = new AppMarketServiceImpl();
                        appMarketService.uploadSolution(applicationFile, versionDesc, false);
                        MessageDialog.openInformation(shell, "提示", "上传成功");
                        shell.close();
                    } catch (Exception ex) {
                        // Upload failures are rewrapped with a market-upload prefix and fall
                        // through to the outer catch, which logs them and shows the message while
                        // the dialog stays open.
                        throw new Exception("上传应用市场错误：" + ex.getMessage(), ex);
                    }
                } else {
                    MessageDialog.openInformation(shell, "提示", "文件打包成功");
                    shell.close();
                }
            } catch (Throwable ex) {
                // Throwable is caught so that errors as well as exceptions end in an error dialog
                // rather than escaping the UI listener.
                log.error(String.format("打包%s方案错误", solutionName), ex);
                MessageDialog.openError(shell, "提示", ex.getMessage());
            } finally {
                if (automaticallyBuild) {
                    EclipsePluginUtils.enableAutomaticallyBuild();
                }
            }
        } else if (PACK_TYPE_APP.equals(packTypeEditor.getValue())) {
            boolean automaticallyBuild = EclipsePluginUtils.isAutomaticallyBuild();
            if (automaticallyBuild) {
                EclipsePluginUtils.disableAutomaticallyBuild();
            }
            try {
                SolutionService solutionService = (SolutionService) ObjectContainer.getInstance(SolutionService.class);
                // After packing, the layer definitions are resolved again before success is
                // reported; the message gives the package location as BakProject/<solution
                // name>.app.
                solutionService.packSolution(solutionName, packVersion);
                ((LayerDefinationManager) ObjectContainer.getInstance(LayerDefinationManager.class)).resolveLayers();
                MessageDialog.openInformation(shell, "提示", String.format("打包%s方案成功\n存放路径：BakProject/%s.app", solutionName, solutionName));
                shell.close();
            } catch (Throwable ex) {
                log.error(String.format("打包%s方案错误", solutionName), ex);
                MessageDialog.openError(shell, "提示", ex.getMessage());
            } finally {
                if (automaticallyBuild) {
                    EclipsePluginUtils.enableAutomaticallyBuild();
                }
            }
        }
    }
}
