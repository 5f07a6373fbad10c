/*
 * Shows a dialog for editing per-user next-id counters kept in got/Ids.xml files under source-mode
 * layers, solutions, plugins and extensions. initUserTree walks the layer chain from the root
 * layer upward and builds a tree of Layer and Solution items. Their item data carries the file
 * path, a name prefix and a count of layer steps from the root (high), and each gets one User
 * child per User element read from that file. Selecting a User fills the right-hand table with its
 * eight next values; renames, cell edits and adds change only the tree item's data and mark its
 * status, while saveUser and deleteUser rewrite the whole XML file. The select field links all
 * handlers: every menu, key and editor action works on the item it holds.
 */
package info.dravedor.got.tool;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.tools.io.FileIOXML;

import info.dravedor.got.util.ComposeIMG;
import info.dravedor.got.util.GOTMessageDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * An SWT Dialog whose open call builds its own shell and runs an event loop until that shell is
 * disposed; the edited state lives in the tree items' data plus the fields below.
 */
public class UserEidtForm extends Dialog {

	protected Object result;
	/**
	 * Created anew by createContents each time open runs; also the parent of the search dialog
	 * opened from the layer menu.
	 */
	public Shell shell;
	/**
	 * Screen x of the previous sash drag event, used to turn absolute drag positions into
	 * increments; 0 makes the next drag event start a fresh increment, and a shell resize resets
	 * it to 0.
	 */
	private int lastX = 0;
	private Tree tree = null;
	/**
	 * The tree item last reported by the tree's selection listener; deleteUser also moves it to
	 * the parent item. Menus, shortcuts and both in-place editors act on this item rather than on
	 * the tree's own selection.
	 */
	private TreeItem select = null;


	/**
	 * Create the dialog.
	 */
	public UserEidtForm(Shell parent, int style) {
		super(parent, style);
		// The title set here is copied onto the shell in createContents through getText.
		setText("用户编辑");
	}

	/**
	 * Open the dialog.
	 * 
	 * @return the result
	 */
	public Object open() {
		// createContents must run first because it is what creates shell.
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Standard SWT modal loop: dispatches events until the shell is closed, sleeping whenever
		// the queue is empty.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	private void createContents() {
		// Uses the style passed to the constructor; every open call builds the whole widget set
		// from scratch.
		shell = new Shell(getParent(), getStyle());
		shell.setSize(500, 350);
		shell.setText(getText());
		shell.setLayout(new FormLayout());
		shell.setLocation(400, 300);

		// A window resize reattaches the widgets, so the sash's drag bookkeeping is reset and the
		// next drag event starts with an offset of zero.
		shell.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				lastX = 0;
			}
		});

		tree = new Tree(shell, SWT.BORDER);
		initUserTree();

		FormData formData = new FormData();
		formData.top = new FormAttachment(0, 5);
		formData.left = new FormAttachment(0, 5);
		// The tree takes the left half of the shell: its right edge is attached at 50% of the
		// width, and the sash handler later shifts that edge by adding to this attachment's
		// offset.
		formData.right = new FormAttachment(50);
		formData.bottom = new FormAttachment(100, -5);
		tree.setLayoutData(formData);

		// A 5-pixel vertical splitter glued to the tree's right edge and spanning its height; the
		// table attaches to the splitter, so moving the tree edge moves both.
		final Sash columnSash = new Sash(shell, SWT.VERTICAL | SWT.DRAG);
		formData = new FormData(5, -1);
		formData.left = new FormAttachment(tree, 0, SWT.RIGHT);
		formData.top = new FormAttachment(tree, 0, SWT.TOP);
		formData.bottom = new FormAttachment(tree, 0, SWT.BOTTOM);
		columnSash.setLayoutData(formData);
		columnSash.setCursor(new Cursor(Display.getDefault(), SWT.CURSOR_SIZEWE));
		columnSash.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The first event after a reset only records the position. For example, with lastX
				// 0 and events at x=240 then x=250, the first yields offset 0 and the second
				// offset 10, so the right attachment's offset grows by 10 and the tree widens by
				// 10 pixels.
				if (lastX == 0) {
					lastX = e.x;
				}
				int offsetX = e.x - lastX;
				FormData formData = (FormData) tree.getLayoutData();
				// left, top and bottom get the same values as at creation; only right changes.
				formData.left = new FormAttachment(0, 5);
				formData.top = new FormAttachment(0, 5);
				formData.right = new FormAttachment(50, formData.right.offset + offsetX);
				formData.bottom = new FormAttachment(100, -5);
				// Recomputes positions from the changed attachment so the sash and the table
				// follow the tree edge.
				shell.layout(true);
				lastX = e.x;
			}
		});

		// Two columns: column 0 holds the id type name and column 1 its next value for the
		// selected user.
		final Table userTable = new Table(shell, SWT.BORDER | SWT.FULL_SELECTION);
		formData = new FormData();
		userTable.setHeaderVisible(true);
		userTable.setLinesVisible(true);
		formData.left = new FormAttachment(columnSash, 0, SWT.RIGHT);
		formData.right = new FormAttachment(100, -5);
		formData.top = new FormAttachment(columnSash, 0, SWT.TOP);
		formData.bottom = new FormAttachment(columnSash, 0, SWT.BOTTOM);
		userTable.setLayoutData(formData);

		// Each column gets half the table width minus 2; the resize listener below recomputes both
		// widths whenever the table is resized.
		int w = userTable.getBounds().width;
		TableColumn enityColumn = new TableColumn(userTable, SWT.NONE);
		enityColumn.setText("type");
		enityColumn.setWidth((int) (w * 0.5) - 2);

		TableColumn nextColumn = new TableColumn(userTable, SWT.NONE);
		nextColumn.setText("next");
		nextColumn.setWidth((int) (w * 0.5) - 2);

		tree.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Records the item in the select field and refreshes the table from its data.
				select = (TreeItem) e.item;
				showUserTable(userTable);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		tree.addMouseListener(new MouseListener() {
			@Override
			public void mouseUp(MouseEvent e) {

			}

			@Override
			public void mouseDown(MouseEvent e) {
				// Button 3 is the right button. The context menu is rebuilt on each press for the
				// item in select, and the previous menu is disposed first, so an item of any other
				// type, such as a top-level SOLUTION_LAYER item, ends up with no menu.
				if (e.button == 3 && select != null) {
					if (tree.getMenu() != null) {
						tree.getMenu().dispose();
					}
					if ("Layer".equals(select.getData("type"))
							|| "Solution".equals(select.getData("type"))) {
						// Layer and Solution items can get a new user child or open the search
						// dialog; their item data supplies the path, prefix and high read below.
						Menu layMenu = new Menu(tree);
						MenuItem addItem = new MenuItem(layMenu, SWT.PUSH);
						addItem.setText("新增用户");
						addItem.addSelectionListener(new SelectionListener() {
							@Override
							public void widgetSelected(SelectionEvent e) {
								// Adds an unsaved child under the item in select; nothing is
								// written until that child is saved.
								addUser(select);
							}

							@Override
							public void widgetDefaultSelected(SelectionEvent e) {
							}
						});
						MenuItem serachItem = new MenuItem(layMenu, SWT.PUSH);
						serachItem.setText("查询最大值");
						serachItem.addSelectionListener(new SelectionListener() {
							@Override
							public void widgetSelected(SelectionEvent e) {
								// prefix is empty for a Layer item and the solution name followed
								// by a dot for a Solution item; high is the stored layer step
								// count turned into text.
								String prefix = (String) select.getData("prefix");
								String high = select.getData("high") + "";
								UserSerachRange serachRange = new UserSerachRange(shell,SWT.DIALOG_TRIM | SWT.RESIZE, prefix, high);
								serachRange.open();
							}

							@Override
							public void widgetDefaultSelected(SelectionEvent e) {
							}
						});
						tree.setMenu(layMenu);
					} else if ("User".equals(select.getData("type"))) {
						// User items get delete and save actions instead.
						Menu userMenu = new Menu(tree);

						MenuItem deleteItem = new MenuItem(userMenu, SWT.PUSH);
						deleteItem.setText("删除用户");
						deleteItem.addSelectionListener(new SelectionListener() {
							@Override
							public void widgetSelected(SelectionEvent e) {
								// Deletion asks for a yes or no answer first; only SWT.YES removes
								// the element from the file and the tree.
								MessageBox messagebox = new MessageBox(GOTMessageDialog.shell, SWT.YES | SWT.NO | SWT.ICON_QUESTION);
								messagebox.setText("确认操作");
								messagebox.setMessage(String.format("确定删除 '%s' 用户吗", select.getText()));
								int message = messagebox.open();
								if (message == SWT.YES) {
									try {
										deleteUser(select);
										// deleteUser has already moved select to the parent item,
										// so the deleted user's rows are removed here to leave the
										// table empty.
										userTable.clearAll();
										for (TableItem tableLast : userTable.getItems()) {
											tableLast.dispose();
										}
									} catch (IOException e1) {
										e1.printStackTrace();
									}
								}
							}

							@Override
							public void widgetDefaultSelected(SelectionEvent e) {

							}
						});

						MenuItem saveItem = new MenuItem(userMenu, SWT.PUSH);
						saveItem.setText("保存");
						saveItem.addSelectionListener(new SelectionListener() {
							@Override
							public void widgetSelected(SelectionEvent e) {
								// The parent must be a Layer or Solution item carrying the Ids.xml
								// path; without it there is no file to save to.
								if (select.getParentItem().getData("path") == null) {
									return;
								}
								// Only items edited since loading (status unsave) or created in
								// this dialog (status new) are written; a saved item is left
								// alone.
								if ("new".equals(select.getData("status"))
										|| "unsave".equals(select.getData("status"))) {
									String path = (String) select.getParentItem().getData("path");
									// high comes from the parent item and becomes part of each
									// stored next value; see saveUser.
									String high = select.getParentItem().getData("high") + "";
									File idXml = new File(path);
									try {
										saveUser(idXml, select, high);
									} catch (Exception e1) {
										e1.printStackTrace();
									}
								}
							}

							@Override
							public void widgetDefaultSelected(SelectionEvent e) {

							}
						});
						tree.setMenu(userMenu);
					}
				}
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// A double-click on a User item starts an in-place rename; other items do nothing.
				if (select != null
						&& "User".equals(select.getData("type"))) {
					userItemEditor(select);
				} else {
					return;
				}
			}
		});
		tree.addKeyListener(new KeyListener() {
			@Override
			public void keyReleased(KeyEvent e) {

			}

			@Override
			public void keyPressed(KeyEvent e) {
				// Page Up only prints a value to standard output; it changes no state.
				if (e.keyCode == SWT.PAGE_UP) {
					int index = select.indexOf(select.getParentItem());
					System.out.println(index);
				}
				// Enter renames a User item in place; for any other item the key event is
				// cancelled.
				if (e.keyCode == SWT.CR) {
					if ("User".equals(select.getData("type"))) {
						userItemEditor(select);
					} else {
						e.doit = false;
					}
				}
				// 保存
				if (e.stateMask == SWT.CTRL && e.keyCode == 's') {
					// stateMask must equal SWT.CTRL exactly, so Ctrl+S triggers this but
					// Ctrl+Shift+S does not. A top-level item with no parent is rejected before
					// its parent is read.
					if (select.getParentItem() == null || select.getParentItem().getData("path") == null) {
						e.doit = false;
						return;
					}
					if ("new".equals(select.getData("status"))
							|| "unsave".equals(select.getData("status"))) {
						String path = (String) select.getParentItem().getData("path");
						String high = select.getParentItem().getData("high") + "";
						File idXml = new File(path);
						try {
							// Same save path as the context menu; exceptions are only printed, and
							// since saveUser sets the saved status last, a failed write leaves the
							// item's status as it was.
							saveUser(idXml, select, high);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				}
			}
		});
		userTable.addControlListener(new ControlListener() {
			@Override
			public void controlResized(ControlEvent e) {
				if (userTable.getVisible()) {
					// Column widths follow every resize, with 25 pixels reserved when the vertical
					// scrollbar shows. Example: a 400-pixel table with the bar visible gives w =
					// 375 and each column (int) 187.5 - 2 = 185 pixels.
					int w = userTable.getBounds().width;
					if (userTable.getVerticalBar().getVisible()) {
						w = w - 25;
					}
					userTable.getColumn(0).setWidth((int) (w * 0.5) - 2);
					userTable.getColumn(1).setWidth((int) (w * 0.5) - 2);
				}
			}

			@Override
			public void controlMoved(ControlEvent e) {
			}
		});
		userTable.addKeyListener(new KeyListener() {
			@Override
			public void keyReleased(KeyEvent e) {

			}

			@Override
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.CR) {
					// Enter edits the value column (index 1) of the selected row.
					TableItem item = userTable.getItem(userTable.getSelectionIndex());
					eidtTableItem(tree, userTable, item, 1);
				}
				// 保存
				if (e.stateMask == SWT.CTRL && e.keyCode == 's') {
					// Ctrl+S in the table saves the user held in select, with the same status
					// checks as the tree's shortcut.
					if (select.getParentItem().getData("path") == null) {
						e.doit = false;
						return;
					}
					if ("new".equals(select.getData("status"))
							|| "unsave".equals(select.getData("status"))) {
						String path = (String) select.getParentItem().getData("path");
						String high = select.getParentItem().getData("high") + "";
						File idXml = new File(path);
						try {
							saveUser(idXml, select, high);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				}
			}
		});
		userTable.addMouseListener(new MouseListener() {

			@Override
			public void mouseUp(MouseEvent e) {

			}

			@Override
			public void mouseDown(MouseEvent e) {

			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				TableItem item = userTable.getItem(userTable.getSelectionIndex());
				Point point = new Point(e.x, e.y);
				int tmpCol = 0;
				// Finds the column whose cell rectangle holds the click point; if none does,
				// tmpCol stays 0.
				for (int i = 0; i < userTable.getColumnCount(); i++) {
					Rectangle rect = item.getBounds(i);
					if (rect.contains(point)) {
						tmpCol = i;
						break;
					}
				}
				final int selectCol = tmpCol;
				// Column 0 holds the fixed type names, so only the value column is editable.
				if (selectCol == 0) {
					return;
				} else {
					eidtTableItem(tree, userTable, item, selectCol);
				}

			}
		});
	}

	/**
	 * Rebuilds the tree by walking the layer chain from the root layer upward; high counts steps
	 * from the root, which is 0, and is stored on each Layer and Solution item. The app, plg and
	 * ext layers get a SOLUTION_LAYER item whose children are the source-mode solutions, plugins
	 * or extensions, each with its own got/Ids.xml. Any other layer appears only when its own
	 * deployment mode is Source, and then its users hang directly under it.
	 */
	private void initUserTree() {
		tree.removeAll();
		LayerDefinationManager layerDefinationManager = (LayerDefinationManager)ObjectContainer.getInstance(LayerDefinationManager.class);

		LayerDefination layerDefination = layerDefinationManager.getRootLayer();
		int high = 0;
		while (layerDefination != null) {
			String layerName = layerDefination.getLayerName();
			if("app".equals(layerName)) {
				SolutionDefinitionManager solutionDefinitionManager = (SolutionDefinitionManager)ObjectContainer.getInstance(SolutionDefinitionManager.class);
				List<SolutionDefinition> solutions = solutionDefinitionManager.getSolutions();
				TreeItem layTree = new TreeItem(tree, SWT.NULL);
				layTree.setText(layerDefination.getLayerName());
				layTree.setImage(ComposeIMG.drawImgDef("Layer"));
				layTree.setData("type", "SOLUTION_LAYER");
				for (SolutionDefinition solutionDefinition : solutions) {
					// Solutions in any other deployment mode are skipped.
					if(solutionDefinition.getDeploymentMode() != SolutionDeploymentMode.Source) {
						continue;
					}
					File idXmlFile = new File(solutionDefinition.getSolutionModelDir(),"got/Ids.xml");
					buildSolutionTree(layTree, solutionDefinition.getSolutionName(), idXmlFile, high);
				}
				layTree.setExpanded(true);
			}else if("plg".equals(layerName)) {
				SolutionPluginDefinitionManager pluginDefinitionManager = (SolutionPluginDefinitionManager)ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
				List<SolutionPluginDefinition> solutionPlugins = pluginDefinitionManager.getSolutionPlugins();
				TreeItem layTree = new TreeItem(tree, SWT.NULL);
				layTree.setText(layerDefination.getLayerName());
				layTree.setImage(ComposeIMG.drawImgDef("Layer"));
				layTree.setData("type", "SOLUTION_LAYER");
				for (SolutionPluginDefinition solutionPlugin : solutionPlugins) {
					if(solutionPlugin.getDeploymentMode() != SolutionPluginDeploymentMode.Source) {
						continue;
					}
					File idXmlFile = new File(solutionPlugin.getPluginModelDir(),"got/Ids.xml");
					buildSolutionTree(layTree, solutionPlugin.getName(), idXmlFile, high);
				}
				layTree.setExpanded(true);
			}else if("ext".equals(layerName)) {
				SolutionExtensionDefinitionManager extensionDefinitionManager = (SolutionExtensionDefinitionManager)ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
				List<SolutionExtensionDefinition> solutionExtensions = extensionDefinitionManager.getSolutionExtensions();
				TreeItem layTree = new TreeItem(tree, SWT.NULL);
				layTree.setText(layerDefination.getLayerName());
				layTree.setImage(ComposeIMG.drawImgDef("Layer"));
				layTree.setData("type", "SOLUTION_LAYER");
				for (SolutionExtensionDefinition solutionExtension : solutionExtensions) {
					if(solutionExtension.getDeploymentMode() != SolutionExtensionDeploymentMode.Source) {
						continue;
					}
					File idXmlFile = new File(solutionExtension.getExtensionModelDir(),"got/Ids.xml");
					buildSolutionTree(layTree, solutionExtension.getSolutionName(), idXmlFile, high);
				}
				layTree.setExpanded(true);
			}else if(layerDefination.getDeploymentMode() == LayerDeploymentMode.Source) {
				TreeItem layTree = new TreeItem(tree, SWT.NULL);
				layTree.setText(layerDefination.getLayerName());
				layTree.setImage(ComposeIMG.drawImgDef("Layer"));
				// Type Layer, not SOLUTION_LAYER, is what gets the add and search menu; path,
				// prefix and high are what save and search read from this item.
				layTree.setData("type", "Layer");
				File idXmlFile = new File(layerDefination.getLayerModelDir(),"got/Ids.xml");
				buildUserTree(layTree, idXmlFile);
				layTree.setData("path", idXmlFile.getAbsolutePath());
				layTree.setData("prefix", "");
				layTree.setData("high", high);
				layTree.setExpanded(true);
			}

			String upperLayer = layerDefination.getUpperLayer();
			// The chain ends at a blank upper layer name or the sentinel name; otherwise the next
			// layer is looked up and high goes up by one, so three chained layers get 0, 1 and 2.
			if (StringUtils.isNotBlank(upperLayer) && (!"Dravedor_ERP_No_More_Layer".equals(upperLayer))) {
				layerDefination = layerDefinationManager.getLayer(upperLayer);
				high++;
			} else {
				break;
			}
		}

	}

	/**
	 * Adds one Solution item under a layer item and fills it with the users from idXmlFile. Its
	 * data holds the file path, a prefix of the solution name plus a dot, and the high of the
	 * enclosing layer, which the save and search actions read.
	 */
	public void buildSolutionTree(TreeItem layTree, String solutionName, File idXmlFile, int high) {
		TreeItem solutionTree = new TreeItem(layTree, SWT.NULL);
		solutionTree.setText(solutionName);
		solutionTree.setImage(ComposeIMG.drawImgDef("Solution"));
		solutionTree.setData("type", "Solution");
		solutionTree.setData("path", idXmlFile.getAbsolutePath());
		solutionTree.setData("prefix", solutionName+".");
		solutionTree.setData("high", high);
		buildUserTree(solutionTree, idXmlFile);
		solutionTree.setExpanded(true);
	}

	/**
	 * Appends one User child per User element in idXmlFile. If the file cannot be loaded the user
	 * is alerted and parentTree gets no user children.
	 */
	public void buildUserTree(TreeItem parentTree, File idXmlFile) {
		Document document = null;
		try {
			document = FileIOXML.loadDocument(idXmlFile.getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
			GOTMessageDialog.alert("文档内容有误,请检查");
			return;
		}
		Element idsNode = document.getRootElement();
		// Only direct User children of the root element are read.
		List<Element> userNodes = idsNode.elements("User");
		for (Element userNode : userNodes) {
			TreeItem userTree = new TreeItem(parentTree, SWT.NULL);
			userTree.setText(userNode.attributeValue("id"));
			userTree.setImage(ComposeIMG.drawImgDef("User2"));
			try {
				// Each user needs an Id element for all eight types; when one is missing, dom4j's
				// selectSingleNode returns null and getText throws, which lands in the catch
				// below.
				String value_Enum = userNode.selectSingleNode(String.format("./Id[@type='%s']/@next", "Enum")).getText();
				String value_DataType = userNode.selectSingleNode(String.format("./Id[@type='%s']/@next", "DataType")).getText();
				String value_Table = userNode.selectSingleNode(String.format("./Id[@type='%s']/@next", "Table")).getText();
				String value_Form = userNode.selectSingleNode(String.format("./Id[@type='%s']/@next", "Form")).getText();
				String value_MenuItem = userNode.selectSingleNode(String.format("./Id[@type='%s']/@next", "MenuItem")).getText();
				String value_Menu = userNode.selectSingleNode(String.format("./Id[@type='%s']/@next", "Menu")).getText();
				String value_Report = userNode.selectSingleNode(String.format("./Id[@type='%s']/@next", "Report")).getText();
				String value_Class = userNode.selectSingleNode(String.format("./Id[@type='%s']/@next", "Class")).getText();


				userTree.setData("id", userNode.attributeValue("id"));
				// substring(3) strips the two-digit type code and the one-digit high that saveUser
				// prepends, and parseInt drops leading zeros: 10100042 becomes 00042 and then
				// "42". Values are kept as strings because the table and saveUser read them as
				// strings.
				userTree.setData("Enum", Integer.parseInt(value_Enum.substring(3)) + "");
				userTree.setData("DataType", Integer.parseInt(value_DataType.substring(3)) + "");
				userTree.setData("Table", Integer.parseInt(value_Table.substring(3)) + "");
				userTree.setData("Form", Integer.parseInt(value_Form.substring(3)) + "");
				userTree.setData("MenuItem", Integer.parseInt(value_MenuItem.substring(3)) + "");
				userTree.setData("Menu", Integer.parseInt(value_Menu.substring(3)) + "");
				userTree.setData("Report", Integer.parseInt(value_Report.substring(3)) + "");
				userTree.setData("Class", Integer.parseInt(value_Class.substring(3)) + "");


				userTree.setData("type", "User");
				userTree.setData("status", "saved");
			} catch (Exception e) {
				e.printStackTrace();
				GOTMessageDialog.alert(String.format("'%s' 有重复节点", idXmlFile.getAbsolutePath()));
			}
		}
	}

	private void showUserTable(Table userTable) {
		// Disposing every item is what removes the rows; clearAll alone only empties their
		// contents. Layer and Solution items leave the table empty.
		userTable.clearAll();
		for (TableItem tableLast : userTable.getItems()) {
			tableLast.dispose();
		}
		if ("User".equals(select.getData("type"))) {
			TableItem Enum = new TableItem(userTable, SWT.NONE);
			// The column-0 text doubles as the item-data key: eidtTableItem writes an edited value
			// back under the name shown in the row.
			Enum.setText(new String[]{"Enum",(String)select.getData("Enum")});
			TableItem DataType = new TableItem(userTable, SWT.NONE);
			DataType.setText(new String[]{"DataType", (String)select.getData("DataType")});
			TableItem Table = new TableItem(userTable, SWT.NONE);
			Table.setText(new String[]{"Table", (String)select.getData("Table")});
			TableItem Form = new TableItem(userTable, SWT.NONE);
			Form.setText(new String[]{"Form", (String)select.getData("Form")});
			TableItem MenuItem = new TableItem(userTable, SWT.NONE);
			MenuItem.setText(new String[]{"MenuItem", (String)select.getData("MenuItem")});
			TableItem Menu = new TableItem(userTable, SWT.NONE);
			Menu.setText(new String[]{"Menu", (String)select.getData("Menu")});
			TableItem Report = new TableItem(userTable, SWT.NONE);
			Report.setText(new String[]{"Report", (String)select.getData("Report")});
			TableItem Class = new TableItem(userTable, SWT.NONE);
			Class.setText(new String[]{"Class", (String)select.getData("Class")});
		} else if ("Layer".equals(select.getData("type"))
				|| "Solution".equals(select.getData("type"))) {

		}
	}

	/**
	 * Places a Text over the tree item to rename it. Enter or loss of focus applies the trimmed
	 * text to the item in select when it differs from the old text, also compared trimmed, and
	 * marks a saved user as unsave in red; a new user keeps status new.
	 */
	protected void userItemEditor(final TreeItem selected) {
		final TreeEditor editor = new TreeEditor(selected.getParent());
		Control oldEditor = editor.getEditor();
		if (oldEditor != null)
			oldEditor.dispose();

		final String oldText = selected.getText();
		final Text changeItemText = new Text(selected.getParent(), SWT.BORDER);
		changeItemText.setFont(selected.getFont());
		changeItemText.computeSize(SWT.DEFAULT, selected.getParent().getItemHeight());
		editor.grabHorizontal = true;
		editor.minimumHeight = changeItemText.getSize().y;
		editor.minimumWidth = changeItemText.getSize().x;
		editor.setEditor(changeItemText, selected);
		changeItemText.setText(oldText);
		changeItemText.forceFocus();
		changeItemText.selectAll();

		changeItemText.addFocusListener(new FocusAdapter() {
			public void focusLost(final FocusEvent focusevent) {
				try{
					Control defaultEditor = editor.getEditor();
					editor.setEditor(defaultEditor, selected);
					// Returning here still runs the finally block, so an unchanged name disposes
					// the Text too.
					if (changeItemText.getText().trim().equals(oldText.trim()))
						return;
					if (!"new".equals(select.getData("status"))) {
						select.setData("status", "unsave");
						select.setImage(ComposeIMG.drawImgDef("User2_unsave"));
						select.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_RED));
					}

					// Only the visible text changes; the id data keeps the last saved name, which
					// saveUser uses to find the old element.
					select.setText(changeItemText.getText().trim());
				}finally {
					changeItemText.dispose();
				}
			}
		});
		changeItemText.addKeyListener(new KeyListener() {
			@Override
			public void keyReleased(KeyEvent e) {

			}

			@Override
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.CR) {
					try{
						Control defaultEditor = editor.getEditor();
						editor.setEditor(defaultEditor, selected);
						if (changeItemText.getText().trim().equals(oldText.trim()))
							return;
						if (!"new".equals(select.getData("status"))) {
							select.setData("status", "unsave");
							select.setImage(ComposeIMG.drawImgDef("User2_unsave"));
							select.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_RED));
						}

						select.setText(changeItemText.getText().trim());
					}finally {
						changeItemText.dispose();
					}
				}
			}
		});
	}

	/**
	 * Overlays a one-line Text on a table cell to edit a next value. Input is limited to five
	 * characters, matching the five-digit padding in saveUser. On Enter or focus loss a changed
	 * value is stored on the user in select under the row's type name and the cell is updated; a
	 * saved user becomes unsave.
	 */
	protected void eidtTableItem(final Tree tree, final Table userTable, final TableItem item, final int selectCol) {
		final TableEditor editor = new TableEditor(userTable);
		Control oldEditor = editor.getEditor();
		if (oldEditor != null)
			oldEditor.dispose();
		final Text changeItemText = new Text(userTable, SWT.NONE);
		changeItemText.computeSize(SWT.DEFAULT, userTable.getItemHeight());
		changeItemText.setTextLimit(5);
		String labelText = item.getText(selectCol);
		changeItemText.setText(labelText);
		changeItemText.forceFocus();
		changeItemText.selectAll();

		changeItemText.addVerifyListener(new VerifyListener() {
			@Override
			public void verifyText(VerifyEvent e) {
				// Checks the whole inserted string: a single digit passes, a deletion (empty text)
				// passes because indexOf("") is 0, and a paste passes only as a run of the digit
				// string, so "34" passes but "43" does not.
				e.doit = "0123456789".indexOf(e.text) >= 0;
            }
		});

		editor.grabHorizontal = true;
		editor.minimumHeight = changeItemText.getSize().y;
		editor.minimumWidth = changeItemText.getSize().x;
		editor.setEditor(changeItemText, item, selectCol);

		changeItemText.addFocusListener(new FocusAdapter() {
			public void focusLost(final FocusEvent focusevent) {
				Control defaultEditor = editor.getEditor();
				editor.setEditor(defaultEditor, item, selectCol);
				String cT = changeItemText.getText();
				String iT = item.getText(selectCol);
				// 内容没有改变
				if (cT.equals(iT)) {
					item.setText(selectCol, item.getText(selectCol));
				} else {
					String entityName = item.getText(0);
					String newValue = changeItemText.getText();
					if (select != null
							&& "User".equals(select.getData("type"))) {
						// The row's type name is the data key: editing the Table row to 12 stores
						// "12" under "Table".
						select.setData(entityName, newValue);
						if (!"new".equals(select.getData("status"))) {
							select.setData("status", "unsave");
							select.setImage(ComposeIMG.drawImgDef("User2_unsave"));
							select.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_RED));
						}
						item.setText(selectCol, newValue);
					} else {
						// If select no longer holds a User, the edit is dropped and the old cell
						// text kept.
						item.setText(selectCol, item.getText(selectCol));
						GOTMessageDialog.alert("未能修改成功,请重新选中用户");
					}
				}
				// The Text is disposed whether or not the value changed.
				changeItemText.dispose();
			}
		});
		changeItemText.addKeyListener(new KeyListener() {
			@Override
			public void keyReleased(KeyEvent e) {

			}

			@Override
			public void keyPressed(KeyEvent e) {
				// Enter commits exactly as focus loss does.
				if (e.keyCode == SWT.CR) {
					Control defaultEditor = editor.getEditor();
					editor.setEditor(defaultEditor, item, selectCol);
					String cT = changeItemText.getText();
					String iT = item.getText(selectCol);
					// 内容没有改变
					if (cT.equals(iT)) {
						item.setText(selectCol, item.getText(selectCol));
					} else {
						String entityName = item.getText(0);
						String newValue = changeItemText.getText();
						if (select != null && "User".equals(select.getData("type"))) {
							select.setData(entityName, newValue);
							if (!"new".equals(select.getData("status"))) {
								select.setData("status", "unsave");
								select.setImage(ComposeIMG.drawImgDef("User2_unsave"));
								select.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_RED));
							}
							item.setText(selectCol, newValue);
						} else {
							item.setText(selectCol, item.getText(selectCol));
							GOTMessageDialog.alert("未能修改成功,请重新选中用户");
						}
					}
					changeItemText.dispose();
				}
			}
		});
	}

	/**
	 * Adds an unsaved User child named User with every next value 1. Its id data is also User, and
	 * status new makes saveUser append it after checking the name is not already used in the file.
	 */
	public void addUser(TreeItem parentTree) {
		TreeItem newUser = new TreeItem(parentTree, SWT.NULL);
		newUser.setText("User");
		newUser.setImage(ComposeIMG.drawImgDef("User2_unsave"));
		newUser.setData("id", "User");
		newUser.setData("Enum", "1");
		newUser.setData("DataType", "1");
		newUser.setData("Table", "1");
		newUser.setData("Form", "1");
		newUser.setData("MenuItem", "1");
		newUser.setData("Menu", "1");
		newUser.setData("Report", "1");
		newUser.setData("Class", "1");
		newUser.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_RED));
		newUser.setData("type", "User");
		newUser.setData("status", "new");
	}

	/**
	 * Removes the first User element whose id equals the item's id data from the parent's Ids.xml
	 * and rewrites the file, then selects the parent in the tree, points the select field at it
	 * and disposes the item. A load failure alerts and returns with the tree unchanged; a write
	 * failure throws IOException to the caller.
	 */
	protected void deleteUser(TreeItem select) throws IOException {
		String id = (String) select.getData("id");
		String path = (String)select.getParentItem().getData("path");
		File idXml = new File(path);
		Document document = null;
		try {
			document = FileIOXML.loadDocument(idXml.getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
			GOTMessageDialog.alert("文档内容有误,请检查");
			return;
		}
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setEncoding("utf-8");
		// Opening the stream truncates the file, which write then refills with the edited
		// document.
		XMLWriter writer = new XMLWriter(new FileOutputStream(idXml.getAbsoluteFile()),format);
		Element idsNode = document.getRootElement();
		List<Element> userNodes = idsNode.elements("User");
		for (Element userNode : userNodes) {
			if(id.equals(userNode.attributeValue("id"))) {
				idsNode.remove(userNode);
				break;
			}
		}
		writer.write(document);
		writer.close();
		select.getParent().select(select.getParentItem());
		// The parameter shadows the field; this.select is updated so later handlers act on the
		// parent instead of the disposed item.
		this.select = select.getParentItem();
		select.dispose();
	}

	/**
	 * Writes one user's eight next values into idXml and marks the item saved. Each value is
	 * padded to five digits and prefixed with a two-digit type code and high: Enum 42 with high 1
	 * becomes 10 + 1 + 00042 = 10100042, which buildUserTree reads back as 42. A blank value or
	 * unreadable file aborts with an alert and no write.
	 */
	public void saveUser(File idXml, final TreeItem select, String high) throws IOException {
		String id = (String)select.getData("id");
		String userName = select.getText();

		String Enum = (String)select.getData("Enum");
		String DataType = (String)select.getData("DataType");
		String Table = (String)select.getData("Table");
		String Form = (String)select.getData("Form");
		String MenuItem = (String)select.getData("MenuItem");
		String Menu = (String)select.getData("Menu");
		String Report = (String)select.getData("Report");
		String Class = (String)select.getData("Class");

		// Blank values abort before the file is read or written.
		if(StringUtils.isBlank(Enum) || StringUtils.isBlank(DataType) || StringUtils.isBlank(Table)
				|| StringUtils.isBlank(Form) || StringUtils.isBlank(MenuItem) || StringUtils.isBlank(Menu)
				|| StringUtils.isBlank(Report) || StringUtils.isBlank(Class)) {
			GOTMessageDialog.alert("next值不能为空");
			return ;
		}


		// %05d only pads, so a value over five digits keeps its length: 123456 stays six digits.
		Enum = String.format("%05d", Integer.parseInt(Enum));
		DataType = String.format("%05d", Integer.parseInt(DataType));
		Table = String.format("%05d", Integer.parseInt(Table));
		Form = String.format("%05d", Integer.parseInt(Form));
		MenuItem = String.format("%05d", Integer.parseInt(MenuItem));
		Menu = String.format("%05d", Integer.parseInt(Menu));
		Report = String.format("%05d", Integer.parseInt(Report));
		Class = String.format("%05d", Integer.parseInt(Class));


		// high is inserted as text between the code and the padded value, so its width decides how
		// many leading characters buildUserTree must strip.
		Enum = "10" + high + Enum;
		DataType = "20" + high + DataType;
		Table = "30" + high + Table;
		Form = "40" + high + Form;
		MenuItem = "50" + high + MenuItem;
		Menu = "60" + high + Menu;
		Report = "73" + high + Report;
		Class = "80" + high + Class;


		Document document = null;
		try {
			document = FileIOXML.loadDocument(idXml.getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
			GOTMessageDialog.alert("文档内容有误,请检查");
			return;
		}
		Element idsNode = document.getRootElement();
		List<Element> userNodes = idsNode.elements("User");
		// For a new user, a User element whose id equals the item text makes the save fail.
		if("new".equals(select.getData("status"))) {
			for (Element userNode : userNodes) {
				if(userName.equals(userNode.attributeValue("id"))) {
					GOTMessageDialog.alert("用户命名重复,保存失败");
					return;
				}
			}
		}else if("unsave".equals(select.getData("status"))) {
			// match by attribute value so the id is never parsed as XPath
			Element userNode = null;
			// A null stored id matches no element and the save fails with an alert.
			for (Element node : userNodes) {
				if (id != null && id.equals(node.attributeValue("id"))) {
					userNode = node;
					break;
				}
			}
			if(userNode == null) {
				GOTMessageDialog.alert(String.format("保存失败,找不到用户 : '%s'",id));
				return;
			}
			// The old element is removed and a fresh one appended below, so a saved user moves to
			// the end of the file and a rename takes effect.
			idsNode.remove(userNode);
		}
		Element newUser = idsNode.addElement("User");
		// The element takes the current item text as its id.
		newUser.addAttribute("id", userName);

		Element newId = newUser.addElement("Id");
		newId.addAttribute("type","Enum");
		newId.addAttribute("next", Enum);
		newId = newUser.addElement("Id");
		newId.addAttribute("type","DataType");
		newId.addAttribute("next", DataType);
		newId = newUser.addElement("Id");
		newId.addAttribute("type","Table");
		newId.addAttribute("next", Table);
		newId = newUser.addElement("Id");
		newId.addAttribute("type","Form");
		newId.addAttribute("next", Form);
		newId = newUser.addElement("Id");
		newId.addAttribute("type","MenuItem");
		newId.addAttribute("next", MenuItem);
		newId = newUser.addElement("Id");
		newId.addAttribute("type","Menu");
		newId.addAttribute("next", Menu);
		newId = newUser.addElement("Id");
		newId.addAttribute("type","Report");
		newId.addAttribute("next", Report);
		newId = newUser.addElement("Id");
		newId.addAttribute("type","Class");
		newId.addAttribute("next", Class);

		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setEncoding("utf-8");
		// The whole document is rewritten, pretty-printed in UTF-8.
		XMLWriter writer = new XMLWriter(new FileOutputStream(idXml.getAbsoluteFile()),format);
		writer.write(document);
		writer.close();
		// id now records the saved name, so a later rename, save or delete finds this element.
		select.setData("id", userName);
		select.setData("status", "saved");
		select.setImage(ComposeIMG.drawImgDef("User2"));
		select.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
	}
}
