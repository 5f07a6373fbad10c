/*
 * The test starts the plugin in a fresh directory, loads the sys layer and clicks 编辑范围 on the main
 * view's config composite. The callback picks ent in the dialog's first combo and confirms, then
 * the test waits until it has run and the restart button is enabled before checking the layer
 * service, the label and the reloaded tree.
 */
package info.dravedor.got.tool;

import static org.junit.Assert.assertEquals;

import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.ObjectContainer;

import info.dravedor.got.GotTestSupport;
import info.dravedor.got.ui.ConfigComposite;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.junit.Test;

/**
 * 切换编辑范围：选定的层成为设计器的编辑层，GOT树按其重新加载（需要显示器，如Xvfb）
 */
public class SwitchCurrentLayerDialogTest {

	/**
	 * 在主视图中打开编辑范围、选ent层确定：设计器的编辑层随之切换，主视图显示新的编辑范围并按其重新加载GOT树
	 */
	@Test
	public void confirmSwitchesTheEditScope() throws Exception {
		GotTestSupport.startPlugin(GotTestSupport.newDravedorDir("switchLayer"));
		GotTestSupport.closeMessages();
		GotTestSupport.openMainView();
		GotTestSupport.loadGot("sys");
		// A one-element array lets the lambda set a flag the waiting condition can read.
		boolean[] confirmed = new boolean[1];
		GotTestSupport.handle("编辑范围", shell -> {
			List<Combo> combos = GotTestSupport.find(shell, Combo.class);
			combos.get(0).setText("ent");
			// Combo.setText sends no Selection event, so listeners are notified by hand to act on
			// the new layer.
			combos.get(0).notifyListeners(SWT.Selection, new Event());
			GotTestSupport.click(shell, "确定");
			confirmed[0] = true;
		});

		GotTestSupport.click(ConfigComposite.configComposite, "编辑范围");
		// Both conditions are needed: the flag shows the dialog was confirmed, the enabled button
		// that the view finished updating.
		GotTestSupport.waitFor(() -> confirmed[0] && ConfigComposite.configComposite.button_restart.isEnabled());

		LayerService layerService = ObjectContainer.getInstance(LayerService.class);
		assertEquals("ent", layerService.getCurrentLayer());
		assertEquals("admin", layerService.getCuurentUserId());
		assertEquals("层：ent 用户：admin", ConfigComposite.configComposite.layer_label.getText());
		// The first eight characters of the first item under the root's third child must be the
		// Customer table's name.
		assertEquals("Customer", FormDataSyn.treeUis.get(0).getTree().getItem(0).getItem(2).getItem(0).getText().substring(0, 8));
	}
}
