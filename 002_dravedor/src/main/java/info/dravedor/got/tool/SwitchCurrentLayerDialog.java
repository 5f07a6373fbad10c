/*
 * Modal SWT dialog that lets the user pick an editing scope of layer, solution, plugin and user
 * through four cascading read-only combos, then applies it. Layer choices come from LayerService.
 * Choosing a layer runs setDef, which fills or disables the solution and plugin combos by layer
 * kind and refreshes the users. setPlug has to run before setUser, because the user lookup reads
 * the plugin combo's text. On confirm the choice is validated, passed to GOTPlugin, shown in the
 * shared ConfigComposite and copied into static fields that outlive the dialog.
 */
package info.dravedor.got.tool;

import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.gdt.designer.plugin.GOTPlugin;
import dravedor.gdt.util.SWTUtils;

import info.dravedor.got.ui.ConfigComposite;
import info.dravedor.got.ui.LoadXmlCore;
import info.dravedor.got.util.GOTMessageDialog;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class SwitchCurrentLayerDialog extends Dialog {

    /**
     * Set to true only at the end of a successful confirm, and open returns it, so cancel or
     * closing the window yields false.
     */
    protected boolean result = false;
    protected Shell shell;
    /**
     * These static fields are shared by every instance and hold the last confirmed layer, solution
     * and user. Layer and solution start empty and user starts null, and only buttonConfirm writes
     * them.
     */
    public static String layer = StringUtils.EMPTY;
    public static String solution = StringUtils.EMPTY;
    public static String user;

    public Combo comboLayer;
    public Combo comboSolution;
    public Combo comboPlugin;
    public Combo comboUser;

    /**
     * The text set here becomes the shell title in open.
     */
    public SwitchCurrentLayerDialog(final Shell parent, final int style) {
        super(parent, style);
        this.setText("编辑范围");
    }

    /**
     * Builds the widgets and fills the layer list, then runs a nested event loop. The loop blocks
     * the caller until the shell is disposed by confirm, cancel or the window's close box, and
     * open then returns whether confirm succeeded.
     */
    public boolean open() {
        shell = new Shell(getParent(), getStyle() | SWT.APPLICATION_MODAL);
        shell.setSize(SWTUtils.zoom(230), SWTUtils.zoom(220));
        shell.setText(getText());
        shell.setLayout(new FormLayout());


        Label labelLayer = new Label(shell, SWT.RIGHT);
        labelLayer.setText("层");
        FormData formData = new FormData();
        formData.left = new FormAttachment(0, SWTUtils.zoom(10));
        // The right edge at 20% of the shell width fixes the label column. Every later label
        // aligns its right edge to the label above, and every combo aligns its left and right
        // edges to the combo above, so moving labelLayer or comboLayer shifts the whole grid.
        formData.right = new FormAttachment(20);
        formData.top = new FormAttachment(0, SWTUtils.zoom(10));
        labelLayer.setLayoutData(formData);

        comboLayer = new Combo(shell, SWT.READ_ONLY);
        formData = new FormData();
        formData.top = new FormAttachment(labelLayer, SWTUtils.zoom(-2), SWT.TOP);
        formData.left = new FormAttachment(labelLayer, SWTUtils.zoom(6), SWT.RIGHT);
        formData.right = new FormAttachment(100, SWTUtils.zoom(-10));
        comboLayer.setLayoutData(formData);
        // Programmatic setText does not fire a selection event, so the single-layer path further
        // down calls setDef itself.
        comboLayer.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> setDef()));

        Label labelSolution = new Label(shell, SWT.RIGHT);
        labelSolution.setText("应用");
        formData = new FormData();
        formData.top = new FormAttachment(labelLayer, SWTUtils.zoom(20), SWT.BOTTOM);
        formData.right = new FormAttachment(labelLayer, 0, SWT.RIGHT);
        labelSolution.setLayoutData(formData);

        comboSolution = new Combo(shell, SWT.READ_ONLY);
        // The solution and plugin combos stay disabled until setDef or setPlug enable them for a
        // layer that needs them.
        comboSolution.setEnabled(false);
        formData = new FormData();
        formData.top = new FormAttachment(labelSolution, SWTUtils.zoom(-2), SWT.TOP);
        formData.left = new FormAttachment(comboLayer, 0, SWT.LEFT);
        formData.right = new FormAttachment(comboLayer, 0, SWT.RIGHT);
        comboSolution.setLayoutData(formData);
        comboSolution.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            // setPlug runs first because setUser passes the plugin combo's text to the user
            // lookup, so that combo must already hold the list for the new solution.
            setPlug();
            setUser();
        }));


        Label labelPlugin = new Label(shell, SWT.RIGHT);
        labelPlugin.setText("插件");
        formData = new FormData();
        formData.top = new FormAttachment(labelSolution, SWTUtils.zoom(20), SWT.BOTTOM);
        formData.right = new FormAttachment(labelSolution, 0, SWT.RIGHT);
        labelPlugin.setLayoutData(formData);

        comboPlugin = new Combo(shell, SWT.READ_ONLY);
        comboPlugin.setEnabled(false);
        formData = new FormData();
        formData.top = new FormAttachment(labelPlugin, SWTUtils.zoom(-2), SWT.TOP);
        formData.left = new FormAttachment(comboSolution, 0, SWT.LEFT);
        formData.right = new FormAttachment(comboSolution, 0, SWT.RIGHT);
        comboPlugin.setLayoutData(formData);
        comboPlugin.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            comboUser.removeAll();
            setUser();
        }));

        Label labelUser = new Label(shell, SWT.RIGHT);
        labelUser.setText("用户");
        formData = new FormData();
        formData.top = new FormAttachment(labelPlugin, SWTUtils.zoom(20), SWT.BOTTOM);
        formData.right = new FormAttachment(labelPlugin, 0, SWT.RIGHT);
        labelUser.setLayoutData(formData);

        comboUser = new Combo(shell, SWT.READ_ONLY);
        formData = new FormData();
        formData.top = new FormAttachment(labelUser, SWTUtils.zoom(-2), SWT.TOP);
        formData.left = new FormAttachment(comboPlugin, 0, SWT.LEFT);
        formData.right = new FormAttachment(comboPlugin, 0, SWT.RIGHT);
        comboUser.setLayoutData(formData);

        Button buttonConfirm = new Button(shell, SWT.NONE);
        buttonConfirm.addSelectionListener(SelectionListener.widgetSelectedAdapter(this::buttonConfirm));
        buttonConfirm.setText("确定");
        formData = new FormData(SWTUtils.zoom(64), SWTUtils.zoom(26));
        formData.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
        // Confirm's right edge sits left of the centre line and cancel's left edge sits right of
        // it, so the pair straddles the middle; cancel also copies confirm's top.
        formData.right = new FormAttachment(50, SWTUtils.zoom(-10));
        buttonConfirm.setLayoutData(formData);

        Button buttonCancel = new Button(shell, SWT.NONE);
        buttonCancel.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            // Cancel leaves result false and the static fields unchanged; it only re-enables the
            // restart button on the shared ConfigComposite before closing.
            ConfigComposite.configComposite.button_restart.setEnabled(true);
            shell.close();
        }));
        buttonCancel.setText("取消");
        formData = new FormData(SWTUtils.zoom(64), SWTUtils.zoom(26));
        formData.top = new FormAttachment(buttonConfirm, 0, SWT.TOP);
        formData.left = new FormAttachment(50, SWTUtils.zoom(12));
        buttonCancel.setLayoutData(formData);

        GOTMessageDialog.shells.add(shell);

        LayerService layerService = (LayerService) ObjectContainer.getInstance(LayerService.class);
        List<String> array = layerService.getCanEditLayerList();
        String[] item = array.toArray(new String[array.size()]);
        comboLayer.setItems(item);
        // When exactly one layer is editable it is preselected and the cascade is started. With
        // zero or several layers the user has to pick one.
        if (item.length == 1) {
            comboLayer.setText(item[0]);
            setDef();
        }

        SWTUtils.showInScreenCenter(shell);
        Display display = getParent().getDisplay();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch())
                display.sleep();
        }

        return result;
    }

    /**
     * Only the plg layer uses plugins. For plg the plugin list is loaded for the current solution
     * and its first entry is preselected, so a list [a, b] shows a. For any other layer the combo
     * is cleared and disabled.
     */
    private void setPlug() {
        String text = this.comboLayer.getText();
        if (text.equals("plg")) {
            this.comboPlugin.setEnabled(true);
            this.comboPlugin.removeAll();
            final LayerService layerService = (LayerService) ObjectContainer.getInstance(LayerService.class);
            List<String> plugs = layerService.getCanEditSolutionPluginList(this.comboSolution.getText());
            this.comboPlugin.setItems(plugs.toArray(new String[plugs.size()]));
            if (plugs.size() > 0) {
                this.comboPlugin.setText(plugs.get(0));
            }
        } else {
            this.comboPlugin.setEnabled(false);
            this.comboPlugin.removeAll();
        }
    }

    /**
     * Replaces the user list with the users returned for the current layer, solution and plugin
     * texts. An entry is selected automatically only when exactly one user comes back; otherwise
     * the user must choose.
     */
    private void setUser() {
        List<String> user = LoadXmlCore.gotServices.getEditUsers(this.comboLayer.getText(), this.comboSolution.getText(), this.comboPlugin.getText());
        final String[] item = user.toArray(new String[user.size()]);
        this.comboUser.setItems(item);
        if (item.length == 1) {
            this.comboUser.setText(item[0]);
        }
    }

    private void setDef() {
        String text = this.comboLayer.getText();
        List<String> array;
        String[] item;
        // For app, both dependent combos are cleared first and the solution list is loaded.
        // Plugins and users are filled only when a single solution can be auto-selected; otherwise
        // the solution listener fills them later.
        if (text.equals("app")) {
            this.comboSolution.removeAll();
            this.comboPlugin.removeAll();
            final LayerService layerService = (LayerService) ObjectContainer.getInstance(LayerService.class);
            array = layerService.getCanEditSolutionList();
            item = array.toArray(new String[array.size()]);
            this.comboSolution.setEnabled(true);
            this.comboSolution.setItems(item);
            if (item.length == 1) {
                this.comboSolution.setText(item[0]);
                setPlug();
                setUser();
            }
        }else if (text.equals("ext")) {
            this.comboSolution.removeAll();
            setPlug();
            final LayerService layerService = (LayerService) ObjectContainer.getInstance(LayerService.class);
            array = layerService.getCanEditExtensionList();
            item = array.toArray(new String[array.size()]);
            this.comboSolution.setEnabled(true);
            this.comboSolution.setItems(item);
            if (item.length == 1) {
                this.comboSolution.setText(item[0]);
                setUser();
            }
        } else if (text.equals("plg")) {
            this.comboSolution.removeAll();
            final LayerService layerService = (LayerService) ObjectContainer.getInstance(LayerService.class);
            array = layerService.getSolutionListForSourcePlugin();
            item = array.toArray(new String[array.size()]);
            this.comboSolution.setEnabled(true);
            this.comboSolution.setItems(item);
            if (item.length > 0) {
                this.comboSolution.setText(item[0]);
                setPlug();
                setUser();
            }
        } else {
            this.comboSolution.removeAll();
            this.comboUser.removeAll();
            this.comboPlugin.removeAll();
            this.comboSolution.setEnabled(false);
            this.comboPlugin.setEnabled(false);
            List<String> user = LoadXmlCore.gotServices.getEditUsers(this.comboLayer.getText(), this.comboSolution.getText(), this.comboPlugin.getText());
            final String[] item2 = user.toArray(new String[user.size()]);
            this.comboUser.setItems(item2);
            if (item2.length == 1) {
                this.comboUser.setText(item2[0]);
            }
        }
    }
    private void buttonConfirm(SelectionEvent e) {
        String layerName = this.comboLayer.getText();
        String solutionName = this.comboSolution.getText();
        String solutionPluginName = this.comboPlugin.getText();
        String userId = this.comboUser.getText();
        String text = this.comboLayer.getText();

        // Validation depends on the layer. Every layer needs a layer and a user, app and ext also
        // need a solution, and plg needs both solution and plugin. Each failure shows an alert and
        // returns with the dialog still open.
        if (StringUtils.isBlank(layerName) || StringUtils.isBlank(userId)) {
            GOTMessageDialog.alert("层或者用户不能为空");
            return;
        }
        if (StringUtils.equals("app", layerName)) {
            boolean b = StringUtils.isBlank(solutionName);
            if (b) {
                GOTMessageDialog.alert("方案不允许为空");
                return;
            }
        }
        if (StringUtils.equals("ext", layerName)) {
            boolean b = StringUtils.isBlank(solutionName);
            if (b) {
                GOTMessageDialog.alert("方案不允许为空");
                return;
            }
        }
        if (StringUtils.equals("plg", layerName)) {
            boolean b = StringUtils.isBlank(solutionName);
            boolean ba = StringUtils.isBlank(solutionPluginName);
            if (b || ba) {
                GOTMessageDialog.alert("方案或插件不允许为空");
                return;
            }
        }
        GOTPlugin.getDefault().switchCurrentLayer(layerName, solutionName, solutionPluginName, userId);
        final String currentInfoText;
        // The status text also varies by layer. app and ext include the solution, plg adds the
        // plugin as well, and any other layer shows only the layer and the user.
        if (StringUtils.equals("app", layerName)) {
            currentInfoText = "层：" + layerName + "  方案：" + solutionName + "  用户：" + userId;
        } else {
            if (StringUtils.equals("plg", layerName)) {
                currentInfoText = String.format("层：%s 方案：%s 插件：%s 用户：%s", layerName, solutionName, solutionPluginName, userId);
            } else {
                if ("ext".equals(this.comboLayer.getText())) {
                    currentInfoText = "层：" + layerName + " 方案：" + solutionName + " 用户：" + userId;
                } else {
                    currentInfoText = "层：" + layerName + " 用户：" + userId;
                }
            }
        }
        // ConfigComposite is reached through a static field and may already be disposed, so its
        // label and restart button are touched only while it is alive.
        if (!ConfigComposite.configComposite.isDisposed()) {
            ConfigComposite.configComposite.layer_label.setText(currentInfoText);
            ConfigComposite.configComposite.button_restart.setEnabled(true);
        }
        // These fields are set only after the switch succeeded without throwing, so a failure in
        // switchCurrentLayer leaves result false and the previous static values in place.
        this.result = true;
        SwitchCurrentLayerDialog.layer = text;
        SwitchCurrentLayerDialog.solution = this.comboSolution.getText();
        SwitchCurrentLayerDialog.user = this.comboUser.getText();
        // A further GOTMessageDialog message is shown only when FormDataSyn.treeUis holds entries.
        if (FormDataSyn.treeUis.size() > 0) {
            GOTMessageDialog.showExchangeLayer();
        }
        // The check avoids calling close on an already disposed shell, which SWT would reject.
        if (!shell.isDisposed()) {
            shell.close();
        }
    }
}
