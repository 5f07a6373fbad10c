/*
 * The test opens the user editor for the sys layer and, in the callback, finds the sys node, adds
 * a user, names it dev1, gives it a Table value of 200 and saves it to the node's path with its
 * high value. It then reads the layer's got/Ids.xml and checks the next id of two entity types for
 * that user.
 */
package info.dravedor.got.tool;

import static org.junit.Assert.assertEquals;

import info.dravedor.got.GotTestSupport;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Test;

/**
 * 用户及其编号范围：新增的用户连同其各类实体的编号范围保存到层的got/Ids.xml（需要显示器，如Xvfb）
 */
public class UserEidtFormTest {

	/**
	 * 在sys层新增用户并保存：层的got/Ids.xml中有该用户，各类实体的next为类型两位、层级一位加五位序号
	 */
	@Test
	public void savedUserGetsItsIdRangeInTheLayersIdsXml() throws Exception {
		File dravedorDir = GotTestSupport.newDravedorDir("userIds");
		GotTestSupport.startPlugin(dravedorDir);
		GotTestSupport.closeMessages();
		GotTestSupport.openMainView();
		GotTestSupport.loadGot("sys");
		// The form is built before the callback so the lambda can call addUser and saveUser on it.
		UserEidtForm form = new UserEidtForm(new Shell(Display.getDefault()), SWT.SHELL_TRIM);
		GotTestSupport.handle("用户编辑", shell -> {
			TreeItem sys = null;
			for (TreeItem item : GotTestSupport.find(shell, Tree.class).get(0).getItems()) {
				if ("sys".equals(item.getText())) {
					sys = item;
				}
			}
			form.addUser(sys);
			// The new user is taken to be the last child of sys after addUser.
			TreeItem user = sys.getItem(sys.getItemCount() - 1);
			user.setText("dev1");
			user.setData("Table", "200");
			try {
				// String.valueOf turns a missing high value into "null" instead of throwing.
				form.saveUser(new File((String) sys.getData("path")), user, String.valueOf(sys.getData("high")));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			} finally {
				// The finally block closes the shell even if saving fails, so form.open() below
				// returns.
				shell.close();
			}
		});
		form.open();

		File idsFile = new File(dravedorDir, "Project/Server/DravedorERP/WEB-INF/layers/sys/model/got/Ids.xml");
		Element user = (Element) new SAXReader().read(idsFile).getRootElement().selectSingleNode("User[@id='dev1']");
		// Worked value: type "30", level digit "0" and the Table value 200 as five digits "00200"
		// give 30000200; Enum gives "10", "0", "00001", so 10000001.
		assertEquals("30000200", user.selectSingleNode("Id[@type='Table']/@next").getText());
		assertEquals("10000001", user.selectSingleNode("Id[@type='Enum']/@next").getText());
	}
}
