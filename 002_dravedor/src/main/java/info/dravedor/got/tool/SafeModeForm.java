/*
 * A modal SWT dialog that lists validation problems and offers fixes for some of them. The
 * constructor sorts the incoming rows, and open() builds the widgets, then blocks in an event loop
 * until the shell is closed. The left tree has three kinds of entries: reference errors and
 * duplicate ids filed under fixed entity-category nodes, and database-structure rows under a
 * second root. Each tree item stores typed data under the keys "type", "id", "errorList" and
 * "EntityType". The tree selection listener reads these keys to fill the right-hand table. Table
 * rows in turn carry "type", "id", "innerId", "propertyName" and their owning tree item, which the
 * navigation handlers and the property-sync button read back.
 */
package info.dravedor.got.tool;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTLocator;
import dravedor.gdt.designer.core.got.validate.DoMerge;
import dravedor.gdt.designer.core.toolsgot.GOTHelper;

import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.ui.ConfigComposite;
import info.dravedor.got.ui.LoadXmlCore;
import info.dravedor.got.ui.TreeUiBean;
import info.dravedor.got.util.ComposeIMG;
import info.dravedor.got.util.GOTMessageDialog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class SafeModeForm extends Dialog {

	protected Object result;
	/**
	 * Created in createContents, so it is null until open() runs; it is also registered in
	 * GOTMessageDialog.shells at the end of setup.
	 */
	public Shell shell;

	/**
	 * Reference-error rows with the keys entityId, EntityName, innerId, propertyName, errorInfo
	 * and EntityType, sorted by EntityName in the constructor.
	 */
	private List<Map<String, Object>> dataRef;
	/**
	 * Database-structure rows with the keys tableId, tableName and description. A row with a null
	 * tableId becomes a "GOT" item; any other row becomes a "DB" item grouped by tableId.
	 */
	private List<Map<String, Object>> dataDB;
	/**
	 * Keyed by entity id; each value is read as a Map<String, String> from inner id to text and
	 * shown in a two-column table.
	 */
	private Map<String, Object> duplicate;
	public static SafeModeForm sofeView;
	/**
	 * The tree selection captured on the last selection event; doSyncNodes reads it, so a
	 * selection must happen before a sync.
	 */
	public TreeItem[] selects;

	private Button button_synchro;
	private Button button_clear;
	private Button button_synchroRef;
	/**
	 * Bottom label that shows the first-column text of the selected table row.
	 */
	Label text_error_info;


	/**
	 * Create the dialog.
	 * 
	 * @wbp.parser.constructor
	 */
	public SafeModeForm(Shell parent, int style, List<Map<String, Object>> dataRefs, List<Map<String, Object>> dataDBs,
			Map<String, Object> duplicates) {
		// Both lists are sorted in place, so the caller's lists are reordered too. Every row must
		// hold a non-null String under the sort key, or the comparator throws.
		super(parent, style);
		setText("错误列表");
		dataRefs.sort(Comparator.comparing(o -> (String) o.get("EntityName")));
		this.dataRef = dataRefs;
		dataDBs.sort(Comparator.comparing(o -> (String) o.get("tableName")));
		this.dataDB = dataDBs;
		this.duplicate = duplicates;
	}

	/**
	 * Open the dialog.
	 * 
	 * @return the result
	 */
	public Object open() {
		// The shell only exists after createContents, so that call must come before shell.open.
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Standard SWT modal loop: the call blocks here, dispatching events, until the shell is
		// disposed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	/**
	 * Sash x position from the previous drag event; zero means no baseline yet, so the next event
	 * starts a new one.
	 */
	private int lastX=0;
	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {

		shell = new Shell(getParent(), getStyle());
		// Sized from the main config table, for example a table of 1000x600 gives an 800x600
		// dialog.
		int width = (int) (ConfigComposite.configComposite.table.getBounds().width * 0.8);
		int height = ConfigComposite.configComposite.table.getBounds().height;
		shell.setSize(width, height);
		shell.setText(getText());
		shell.setLayout(new FormLayout());
		// Placed 100 px in from the parent's right edge and 100 px from the top; a parent 1400 px
		// wide with an 800 px dialog puts x at 500.
		shell.setLocation(getParent().getBounds().width - width - 100, 100);
		shell.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				// A resize resets the drag baseline, so the next sash drag does not apply a stale
				// offset.
				lastX=0;
			}
		});
		final Composite topComposite = new Composite(shell, SWT.BORDER);
		final FormData fd_group = new FormData();
		// Toolbar strip fixed at 35 px high; the tree and table start at the same 35 px offset.
		fd_group.bottom = new FormAttachment(0, 35);
		fd_group.top = new FormAttachment(0, 0);
		fd_group.left = new FormAttachment(0, 5);
		fd_group.right = new FormAttachment(100, -5);
		topComposite.setLayoutData(fd_group);
		topComposite.setLayout(new FormLayout());
		button_synchro = new Button(topComposite, SWT.FLAT);
		button_synchro.setText("数据库同步");
		final FormData fd_synchro = new FormData();
		fd_synchro.left = new FormAttachment(topComposite, 0, 5);
		fd_synchro.top = new FormAttachment(topComposite, 0, 128);
		fd_synchro.bottom = new FormAttachment(100, 0);
		button_synchro.setLayoutData(fd_synchro);
		
		button_clear = new Button(topComposite, SWT.FLAT);
		button_clear.setText("清除多余表");
		final FormData fd_clear = new FormData();
		// Each following button is attached to the right edge of the previous one with a 10 px
		// gap, so the three sit in a left-to-right row.
		fd_clear.left = new FormAttachment(button_synchro, 10);
		fd_clear.top = new FormAttachment(button_synchro, 0, 128);
		fd_clear.bottom = new FormAttachment(100, 0);
		button_clear.setLayoutData(fd_clear);
		
		button_synchroRef = new Button(topComposite, SWT.FLAT);
		button_synchroRef.setText("同步属性值");
		final FormData fd_synchroRef= new FormData();
		fd_synchroRef.left = new FormAttachment(button_clear, 10);
		fd_synchroRef.top = new FormAttachment(button_clear, 0, 128);
		fd_synchroRef.bottom = new FormAttachment(100, 0);
		
		button_synchroRef.setLayoutData(fd_synchroRef);

		// The two sync buttons start disabled. The tree selection listener enables database sync,
		// and the table selection listener enables property sync. The clear button stays enabled
		// unless there are no database rows.
		button_synchro.setEnabled(false);
		button_synchroRef.setEnabled(false);
		// MULTI selection lets several database tables be synced in one run.
		Tree tree = new Tree(shell, SWT.BORDER | SWT.MULTI);

		TreeItem rootRef = new TreeItem(tree, SWT.NONE);
		// Counts reference rows plus duplicate entries, for example 3 rows and 2 duplicates show
		// 5.
		final int sum = dataRef.size() + duplicate.size();
		rootRef.setText("节点关联错误【" + sum + "】");
		rootRef.setImage(ComposeIMG.drawImgDef("RefError"));

		// The category nodes are always created; the pruning loop further down disposes any that
		// receive no children.
		TreeItem node1 = new TreeItem(rootRef, SWT.NONE);
		node1.setText("DataDictionary");
		node1.setImage(ComposeIMG.drawImgDef("DataDictionary"));

		TreeItem nodeItem1 = new TreeItem(node1, SWT.NONE);
		nodeItem1.setText("Enums");
		nodeItem1.setImage(ComposeIMG.drawImgDef("Enums"));

		TreeItem nodeItem2 = new TreeItem(node1, SWT.NONE);
		nodeItem2.setText("DataType");
		nodeItem2.setImage(ComposeIMG.drawImgDef("DataType"));

		TreeItem nodeItem3 = new TreeItem(node1, SWT.NONE);
		nodeItem3.setText("Tables");
		nodeItem3.setImage(ComposeIMG.drawImgDef("Tables"));

		TreeItem nodeItem4 = new TreeItem(rootRef, SWT.NONE);
		nodeItem4.setText("Menus");
		nodeItem4.setImage(ComposeIMG.drawImgDef("Menus"));

		TreeItem nodeItem5 = new TreeItem(rootRef, SWT.NONE);
		nodeItem5.setText("MenuItems");
		nodeItem5.setImage(ComposeIMG.drawImgDef("MenuItems"));

		TreeItem nodeItem6 = new TreeItem(rootRef, SWT.NONE);
		nodeItem6.setText("Forms");
		nodeItem6.setImage(ComposeIMG.drawImgDef("Forms"));

		TreeItem nodeItem7 = new TreeItem(rootRef, SWT.NONE);
		nodeItem7.setText("Reports");
		nodeItem7.setImage(ComposeIMG.drawImgDef("Reports"));

		TreeItem nodeItem8 = new TreeItem(rootRef, SWT.NONE);
		nodeItem8.setText("Classes");
		nodeItem8.setImage(ComposeIMG.drawImgDef("Classes"));

		// root
		TreeItem rootDatabase = new TreeItem(tree, SWT.NONE);
		rootDatabase.setText("数据库结构错误【" + dataDB.size() + "】");
		rootDatabase.setImage(ComposeIMG.drawImgDef("DbGOTDiff"));

		rootRef.setExpanded(true);
		node1.setExpanded(true);
		FormData formData = new FormData();
		formData.top = new FormAttachment(0, 35);
		formData.left = new FormAttachment(0, 5);
		// The tree spans the left 40% of the shell, between the 35 px strips at the top and
		// bottom.
		formData.right = new FormAttachment(40);
		formData.bottom = new FormAttachment(100, -35);
		tree.setLayoutData(formData);

		final Sash columnSash = new Sash(shell, 513);
		formData = new FormData(5, SWT.DEFAULT);
		formData.left = new FormAttachment(tree, 0, SWT.RIGHT);
		formData.top = new FormAttachment(tree, 0, SWT.TOP);
		formData.bottom = new FormAttachment(tree, 0, SWT.BOTTOM);
		columnSash.setLayoutData(formData);
		columnSash.setCursor(new Cursor(Display.getDefault(), SWT.CURSOR_SIZEWE));
		// Moves the tree's right edge by the drag distance since the last event. For example, the
		// first event at x=300 only sets the baseline (offset 0); a next event at x=320 adds 20 px
		// to the right offset. The 40% anchor is kept and the offset accumulates.
		columnSash.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				if (lastX==0) {
					lastX=e.x;
				}
				int offsetX=e.x-lastX;
				final FormData formData = (FormData) tree.getLayoutData();
				formData.left = new FormAttachment(0, 5);
				formData.top = new FormAttachment(0, 35);
				formData.right = new FormAttachment(40, formData.right.offset+offsetX);
				formData.bottom = new FormAttachment(100, -35);
				// Relayout is needed because changing FormData alone does not move the controls.
				shell.layout(true);
				lastX=e.x;
			}
		});
		
		// Fills the space right of the sash and shares its top and bottom, which follow the tree.
		Table errorTable = new Table(shell, SWT.BORDER | SWT.FULL_SELECTION);
		formData = new FormData();
		errorTable.setHeaderVisible(true);
		errorTable.setLinesVisible(true);
		formData.left = new FormAttachment(columnSash, 0, SWT.RIGHT);
		formData.right = new FormAttachment(100, -5);
		formData.top = new FormAttachment(columnSash, 0, SWT.TOP);
		formData.bottom = new FormAttachment(columnSash, 0, SWT.BOTTOM);
		errorTable.setLayoutData(formData);
		
		final Composite bottomComposite = new Composite(shell, SWT.BORDER);
		final FormData bt_group = new FormData();
		// Bottom strip 30 px high, 5 px above the shell edge, holding the wrapping detail label.
		bt_group.bottom = new FormAttachment(100, -5);
		bt_group.top = new FormAttachment(100, -35);
		bt_group.left = new FormAttachment(0, 5);
		bt_group.right = new FormAttachment(100, -5);
		bottomComposite.setLayoutData(bt_group);
		bottomComposite.setLayout(new FormLayout());
		text_error_info = new Label(bottomComposite, SWT.WRAP | SWT.SHADOW_OUT);
		text_error_info.setText("");
		FormData data = new FormData();
		data.left = new FormAttachment(0, 5);
		data.right = new FormAttachment(100, -5);
		data.bottom = new FormAttachment(100, -5);
		text_error_info.setLayoutData(data);

		/**
		 * 显示节点关联错误
		 */
		String entityId;
		String entityName;
		String innerId;

		String propertyName;
		String errorInfo;
		String entityType;

		// Rows lacking an entityId key are skipped. The EntityType string picks the category node,
		// and a type matching no case is dropped. Each processed row must have a non-null
		// EntityType, since a switch on a null String throws.
		for (Map<String, Object> map : dataRef) {
			if (!map.containsKey("entityId")) {
				continue;
			}
			entityId = (String) map.get("entityId");
			entityName = (String) map.get("EntityName");
			innerId = (String) map.get("innerId");
			propertyName = (String) map.get("propertyName");
			errorInfo = (String) map.get("errorInfo");
			entityType = (String) map.get("EntityType");

			switch (entityType) {
			case "Enum":
				buildTree(nodeItem1, entityId, entityName, innerId, propertyName, errorInfo, EntityType.Enum);
				break;
			case "DataType":
				buildTree(nodeItem2, entityId, entityName, innerId, propertyName, errorInfo, EntityType.DataType);
				break;
			case "Table":
				buildTree(nodeItem3, entityId, entityName, innerId, propertyName, errorInfo, EntityType.Table);
				break;
			case "Form":
				buildTree(nodeItem6, entityId, entityName, innerId, propertyName, errorInfo, EntityType.Form);
				break;
			case "MenuItem":
				buildTree(nodeItem5, entityId, entityName, innerId, propertyName, errorInfo, EntityType.MenuItem);
				break;
			case "Menu":
				buildTree(nodeItem4, entityId, entityName, innerId, propertyName, errorInfo, EntityType.Menu);
				break;
			case "Report":
				buildTree(nodeItem7, entityId, entityName, innerId, propertyName, errorInfo, EntityType.Report);
				break;
			case "Class":
				buildTree(nodeItem8, entityId, entityName, innerId, propertyName, errorInfo, EntityType.Class);
				break;
			}

		}

		/**
		 * 显示数据库结构错误
		 */
		String tableId;
		String tableName;
		String description;

		// First pass: rows with a null tableId become "GOT" items, so they appear above every "DB"
		// item no matter how the tables were sorted.
		for (Map<String, Object> mapDB : dataDB) {
			if (!mapDB.containsKey("tableId")) {
				continue;
			}
			tableId = (String) mapDB.get("tableId");
			tableName = (String) mapDB.get("tableName");
			description = (String) mapDB.get("description");
			if (tableId == null) {
				buildGOTTree(rootDatabase, description, tableName);
			}
		}

		// Second pass: rows with a tableId are grouped per table by buildDBTree, keeping tableName
		// order.
		for (Map<String, Object> mapDB : dataDB) {
			if (!mapDB.containsKey("tableId")) {
				continue;
			}
			tableId = (String) mapDB.get("tableId");
			tableName = (String) mapDB.get("tableName");
			description = (String) mapDB.get("description");
			if (tableId != null) {
				buildDBTree(rootDatabase, tableId, description, tableName);
			}
		}

		/**
		 * 显示节点重复
		 */
		Map<String, String> info;
		// The category comes from the entity id via GOTHelper rather than from the map. Duplicate
		// items are appended after the reference items already in that category.
		for (String entiyId : duplicate.keySet()) {
			info = (Map<String, String>) duplicate.get(entiyId);
			EntityType type = GOTHelper.getEntityType(entiyId);
			switch (type) {
			case Enum:
				buildDuplicateTree(nodeItem1, entiyId, info, type);
				break;
			case DataType:
				buildDuplicateTree(nodeItem2, entiyId, info, type);
				break;
			case Table:
				buildDuplicateTree(nodeItem3, entiyId, info, type);
				break;
			case Form:
				buildDuplicateTree(nodeItem6, entiyId, info, type);
				break;
			case MenuItem:
				buildDuplicateTree(nodeItem5, entiyId, info, type);
				break;
			case Menu:
				buildDuplicateTree(nodeItem4, entiyId, info, type);
				break;
			case Report:
				buildDuplicateTree(nodeItem7, entiyId, info, type);
				break;
			case Class:
				buildDuplicateTree(nodeItem8, entiyId, info, type);
				break;
			}
		}

		// Prunes empty categories. Inside DataDictionary the empty children are disposed first, so
		// DataDictionary itself is removed only when all three children were empty. The loops walk
		// the arrays returned by getItems, so disposing does not disturb the iteration.
		for (TreeItem refChild : rootRef.getItems()) {
			if("DataDictionary".equals(refChild.getText())) {
				for (TreeItem dic:refChild.getItems()) {
					if (dic.getItemCount() > 0) {
						dic.setExpanded(true);
					} else {
						dic.dispose();
					}
				}
				if (refChild.getItemCount() <= 0) {
					refChild.dispose();
				} else {
					refChild.setExpanded(true);
				}
				
			}
			else {
				if (refChild.getItemCount() > 0) {
					refChild.setExpanded(true);
				} else {
					refChild.dispose();
				}
			}
		}
		
		if (dataRef.size() + duplicate.size() > 0) {
			rootRef.setExpanded(true);
		}
		// With no database rows there is nothing to clean, so the clear button is disabled.
		if (rootDatabase.getItemCount() <= 0) {
			button_clear.setEnabled(false);
		}
		else {
			rootDatabase.setExpanded(true);
		}

		tree.addMouseListener(new MouseListener() {
			public void mouseUp(MouseEvent e) {
			}

			public void mouseDown(MouseEvent e) {
			}

			// Acts only on a single selection: it navigates to the entity, then toggles the item's
			// expansion.
			public void mouseDoubleClick(MouseEvent e) {
				TreeItem[] dCItems = tree.getSelection();
				if (dCItems.length != 1) {
					return;
				}
				openEntity(dCItems[0]);
				if (dCItems[0].getItemCount()>=0) {
					dCItems[0].setExpanded(!dCItems[0].getExpanded());
				}
			}

		});
		
		tree.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				TreeItem item = (TreeItem) e.item;
				
				// Stored for doSyncNodes. Database sync stays enabled only if every selected item
				// is typed "DB"; any GOT, Ref, Duplicate or category item disables it.
				selects = tree.getSelection();
				
				button_synchro.setEnabled(true);
				
				for (TreeItem selected :selects) {
						if (!"DB".equals(selected.getData("type"))) {
							button_synchro.setEnabled(false);
						}
					}
				
				// The table is rebuilt on each selection: old columns and rows are disposed before
				// new ones are made for the clicked item's type. Category nodes have no type, so
				// they leave the table empty.
				errorTable.clearAll();
				for (TableColumn columnLast : errorTable.getColumns()) {
					columnLast.dispose();
				}
				for (TableItem tableLast : errorTable.getItems()) {
					tableLast.dispose();
				}

				// Duplicate items give two columns, inner id and text, with one row per map entry.
				// Each row keeps the tree item as its default data.
				if ("Duplicate".equals(item.getData("type"))) {
					TableColumn duplicateId=new TableColumn(errorTable, SWT.NONE);
					duplicateId.setWidth(50);
					duplicateId.setText("Id");
					
					TableColumn tableColumn=new TableColumn(errorTable, SWT.NONE);
					tableColumn.setWidth(800);
					tableColumn.setText("重复节点");
					
					String entiyId = (String)item.getData("id");
					
					Map<String, String> errors = (Map<String, String>) item.getData("errorList");
					TableItem errorItem;
					for (String innerId : errors.keySet()) {
						errorItem = new TableItem(errorTable, SWT.NONE);
						errorItem.setData(item);
						errorItem.setData("type", "Duplicate");
						errorItem.setData("id", entiyId);
						errorItem.setData("innerId", innerId);
						errorItem.setText(new String[]{innerId,errors.get(innerId)});
					}
					
					
				}

				
				
				// Ref items give one row per error recorded by buildTree. innerId and propertyName
				// are copied onto the row because the property-sync button and
				// openEntity(TableItem) read them from there.
				if ("Ref".equals(item.getData("type"))){
					TableColumn tableColumn=new TableColumn(errorTable, SWT.NONE);
					tableColumn.setWidth(800);
					tableColumn.setText("错误信息");
					
					String entiyId = (String) item.getData("id");

					List<Map<String, String>> errors = (List<Map<String, String>>) item.getData("errorList");
					TableItem errorItem;

					for (Map<String, String> error : errors) {
						String innerId = error.get("innerId");
						String errorInfo = error.get("errorInfo");
						String propertyName = error.get("propertyName");

						errorItem = new TableItem(errorTable, SWT.NONE);
						errorItem.setData(item);
						errorItem.setData("type", "Ref");
						errorItem.setData("id", entiyId);
						errorItem.setData("innerId", innerId);
						errorItem.setData("propertyName", propertyName);
						errorItem.setText(errorInfo);
					}

				}
				
				// GOT items have no id, so the tree text (the table name) stands in. Rows from
				// both DB and GOT items are typed "DB", which keeps the property-sync button
				// disabled for them.
				if ("DB".equals(item.getData("type"))||"GOT".equals(item.getData("type"))) {
					TableColumn tableColumn=new TableColumn(errorTable, SWT.NONE);
					tableColumn.setWidth(800);
					tableColumn.setText("错误信息");
					
					String entiyId = item.getText();
					if (item.getData("id")!=null) {
						entiyId=(String) item.getData("id");
					}
					
					List<String> errors = (List<String>) item.getData("errorList");
					TableItem errorItem;
					for (String error : errors) {
						errorItem = new TableItem(errorTable, SWT.NONE);
						errorItem.setData("type", "DB");
						errorItem.setData("id", entiyId);
						errorItem.setText(error);
					}
					
					
				}
				
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		errorTable.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				TableItem tableItem=(TableItem) e.item;
				// Property sync applies only to reference errors, so any other row type disables
				// the button.
				if("Ref".equals(tableItem.getData("type"))) {
					button_synchroRef.setEnabled(true);
				}
				else {
					button_synchroRef.setEnabled(false);
				}
				
				text_error_info.setText(tableItem.getText());
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
	
		errorTable.addMouseListener(new MouseListener() {
			
			@Override
			public void mouseUp(MouseEvent e) {
				
			}
			
			@Override
			public void mouseDown(MouseEvent e) {
				
			}
			
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				TableItem[] dCItems = errorTable.getSelection();
				if (dCItems.length != 1) {
					return;
				}

				openEntity(dCItems[0]);

			}
		});

		button_synchro.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Asks for confirmation, with the message box parented on GOTMessageDialog's
				// shell, before syncing the currently selected tables.
				MessageBox messagebox = new MessageBox(GOTMessageDialog.shell, SWT.YES|SWT.NO|SWT.ICON_QUESTION);
				messagebox.setText("确认操作");
				messagebox.setMessage("确定要同步吗");
				int message = messagebox.open();
				if (message == SWT.YES) {
					
					doSyncNodes();
				}
				
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
	
		button_clear.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Runs the cleanup directly, without a confirmation prompt.
				DoMerge.cleanSplithTable();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		button_synchroRef.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				// Needs exactly one selected row. Its default data is the owning tree item, which
				// supplies the EntityType that getEntity needs when the entity is not in memory.
				TableItem[] selectsTable = errorTable.getSelection();
				if (selectsTable.length!=1) {
					return;
				}
				TableItem selectTable=selectsTable[0];
				String entityId=(String) selectTable.getData("id");
				String innerId=(String) selectTable.getData("innerId");
				String propertyName=(String) selectTable.getData("propertyName");
				
				Element entityElement;
				TreeItem treeItem = (TreeItem) selectTable.getData();
				EntityType entityType = (EntityType) treeItem.getData("EntityType");
			
			
				entityElement=getEntity(entityId, entityType);

				if (entityElement==null) {
					return;
				}

				
				// With an innerId, the property is searched inside the inner node whose id
				// attribute matches. Otherwise the whole entity is searched. In both cases the
				// parent of the Name element whose text equals propertyName is the property node
				// holding refentityid and refinnerid.
				if (StringUtils.isNotBlank(innerId)) {
					Element innerNode = (Element) entityElement.selectSingleNode(String.format(".//*[@id='%s']", innerId));
					Element node=(Element) innerNode.selectSingleNode(String.format(".//Name[text()='%s']",propertyName)).getParent();
					String refentityid = node.attributeValue("refentityid");
					String refinnerid = node.attributeValue("refinnerid");
					Element refElement=GotXmlDto.getInstance().getEntity(refentityid);
					if (refElement==null) {
						GOTMessageDialog.alert("未找到关联节点");
						return;
					}
					// The synced value is the referenced node's name. It is written only if the
					// property node already has a Value child.
					String value=getPropertyValue(refElement, refinnerid);
					if (node.element("Value")!=null) {
						node.element("Value").setText(value);
					}
					
					// The tree item is looked up before the element is stored back. The item is
					// then marked unsaved so the change must be confirmed and saved from the
					// entity's own view.
					TreeItem trtmNewTreeitem=FormDataSyn.getTreeItrmByElement(entityElement, FormDataSyn.treeUis.get(0));
					
					GotXmlDto.getInstance().updateEntityElement(entityElement);
					FormDataSyn.setUnSave(trtmNewTreeitem);
					
					GOTMessageDialog.info("同步成功，请进入节点确认保存");
					openEntity(selectTable);
				}
				else {
					// Same steps as the inner-node branch, but the Name element is looked up
					// anywhere in the entity.
					Element node = (Element) entityElement.selectSingleNode(String.format(".//Name[text()='%s']",propertyName)).getParent();
					
					String refentityid = node.attributeValue("refentityid");
					String refinnerid = node.attributeValue("refinnerid");

					
					Element refElement=GotXmlDto.getInstance().getEntity(refentityid);
					if (refElement==null) {
						GOTMessageDialog.alert("未找到关联节点");
						return;
					}
					String value=getPropertyValue(refElement, refinnerid);
					if (node.element("Value")!=null) {
						node.element("Value").setText(value);
					}
					
					TreeItem trtmNewTreeitem=FormDataSyn.getTreeItrmByElement(entityElement, FormDataSyn.treeUis.get(0));
					
					GotXmlDto.getInstance().updateEntityElement(entityElement);
					FormDataSyn.setUnSave(trtmNewTreeitem);
					
					GOTMessageDialog.info("同步成功，请进入节点确认保存");
					openEntity(selectTable);
					
				}
				
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		GOTMessageDialog.shells.add(shell);
	}

	/**
	 * Tries the in-memory entity first. If it is missing, it scans the locator's id-to-XML map for
	 * the given type and parses the matching XML text. Returns null when the id is found in
	 * neither place.
	 */
	private Element getEntity(String entityId, EntityType entityType) {
		Element entityElement=GotXmlDto.getInstance().getEntity(entityId);
		if (entityElement!=null) {
			return entityElement;
		}
		GOTLocator locator = (GOTLocator) ObjectContainer.getInstance(GOTLocator.class);
		Map<String, String> entitys = locator.getEntityDocumentMap(entityType);
		if (entitys!=null) {
			Set<String> keyset = entitys.keySet();
			Document document=null;
			for (String key : keyset) {
				if (key.equals(entityId)) {
					try {
						document = DocumentHelper.parseText(entitys.get(key));
					} catch (DocumentException e1) {
						Logger.getLogger(getClass()).error(e1);
					}
					entityElement = document.getRootElement();
					return entityElement;
				}
			}
		}
		return entityElement;
	}

	/**
	 * Shows the entity's name attribute, so getEntity must find the entity. The info map becomes
	 * the item's errorList, which the table lists directly.
	 */
	private void buildDuplicateTree(TreeItem parentItem, String entiyId, Map<String, String> info, EntityType type) {

		TreeItem childItem = new TreeItem(parentItem, SWT.NONE);

		Element element = getEntity(entiyId, type);
		childItem.setText(element.attributeValue("name"));
		childItem.setImage(ComposeIMG.drawImgDef("ReportField"));
		childItem.setFont(new Font(getParent().getDisplay(), "Consolas", 10, SWT.BOLD));
		
		childItem.setData("id", entiyId);
		childItem.setData("errorList", info);
		childItem.setData("EntityType", type);
		childItem.setData("type", "Duplicate");
		childItem.setData("element", element);
	}

	/**
	 * Groups reference errors by entity. If a child with the same id already exists, the new error
	 * map is appended to its list. For example, two rows for entity E1 yield one tree item whose
	 * errorList holds two maps. The lookup is a linear scan of the parent's children.
	 */
	private void buildTree(TreeItem parentItem, String entitryId, String nodeName, String innerId,
			String propertyName, String errorInfo, EntityType entityType) {
		// 检查是否存在
		TreeItem[] items = parentItem.getItems();
		for (TreeItem item : items) {
			if (entitryId.equals(item.getData("id"))) {
				List<Map<String, String>> errorList = (List<Map<String, String>>) item.getData("errorList");
				Map<String, String> mapErrors = new HashedMap();
				mapErrors.put("innerId", innerId);
				mapErrors.put("errorInfo", errorInfo);
				mapErrors.put("propertyName", propertyName);
				errorList.add(mapErrors);
				item.setData("errorList", errorList);
				item.setData("EntityType", entityType);
				return;
			}
		}

		TreeItem childItem = new TreeItem(parentItem, SWT.NONE);
		childItem.setText(nodeName);
		childItem.setImage(ComposeIMG.drawImgDef("ReportField"));
		childItem.setFont(new Font(getParent().getDisplay(), "Consolas", 10, SWT.BOLD));

		List<Map<String, String>> errorList = new ArrayList<>();
		Map<String, String> mapErrors = new HashedMap();
		mapErrors.put("innerId", innerId);
		mapErrors.put("errorInfo", errorInfo);
		mapErrors.put("propertyName", propertyName);
		errorList.add(mapErrors);
		childItem.setData("errorList", errorList);
		childItem.setData("id", entitryId);
		childItem.setData("type", "Ref");
		childItem.setData("EntityType", entityType);

	}
	
	/**
	 * Groups database errors by table id among "DB" children, so repeated rows for one table share
	 * one item with a growing list of messages.
	 */
	private void buildDBTree(TreeItem parentItem, String entitryId, String errorInfo, String tableName) {
		// 检查是否存在
		TreeItem[] items = parentItem.getItems();
		for (TreeItem item : items) {
			if (entitryId.equals(item.getData("id")) && "DB".equals(item.getData("type"))) {
				List<String> errorList = (List<String>) item.getData("errorList");
				errorList.add(errorInfo);
				item.setData("errorList", errorList);
				return;
			}
		}

		TreeItem childItem = new TreeItem(parentItem, SWT.NONE);
		childItem.setText(tableName);
		childItem.setImage(ComposeIMG.drawImgDef("Synchro"));
		childItem.setFont(new Font(getParent().getDisplay(), "Consolas", 10, SWT.BOLD));

		List<String> errorList = new ArrayList<>();
		errorList.add(errorInfo);
		childItem.setData("id", entitryId);
		childItem.setData("type", "DB");
		childItem.setData("errorList", errorList);

	}
	/**
	 * No grouping and no id: each row with a null tableId gets its own item. The selection
	 * listener therefore falls back to the item text for the id.
	 */
	private void buildGOTTree(TreeItem parentItem, String errorInfo, String tableName) {

		TreeItem childItem = new TreeItem(parentItem, SWT.NONE);
		childItem.setText(tableName);
		childItem.setImage(ComposeIMG.drawImgDef("DeleteDB"));
		childItem.setFont(new Font(getParent().getDisplay(), "Consolas", 10, SWT.BOLD));

		List<String> errorList = new ArrayList<>();
		errorList.add(errorInfo);
		childItem.setData("type", "GOT");
		childItem.setData("errorList", errorList);

	}
	
	
	/**
	 * Navigates only for Ref rows. It finds the entity's item in the main tree, opens it, and when
	 * an innerId is present selects that child and loads its property table. An entity outside the
	 * current tree level gives an alert.
	 */
	private void openEntity(TableItem selectItem) {
		if ("Ref".equals(selectItem.getData("type"))) {
			String entityId = (String) selectItem.getData("id");
			String innerId = (String) selectItem.getData("innerId");
			TreeItem item = FormDataSyn.getEntityTreeItem(entityId);
			if (item == null) {
				GOTMessageDialog.alert("节点不在当前层");
				return;
			}
			TreeUiBean bean = new TreeUiBean(item, false, true);
			if (StringUtils.isNotBlank(innerId)) {
				TreeItem child = FormDataSyn.getTreeItemById(innerId, bean.treeUip);
				if (child != null) {
					bean.treeUip.getTree().setSelection(child);
					Element element = GotXmlDto.getInstance().getCurrentElement(child);
					bean.treeUip.loadTableValue(bean.treeUip.getTable(), element, child);
				}
			}
		}

	}
	
	private void openEntity(TreeItem selectItem) {
		// Items without a type or id do nothing, except GOT items, which show a message that they
		// cannot be opened. Category nodes fall through silently.
		if (selectItem.getData("type")==null||selectItem.getData("id")==null) {
			if (!"GOT".equals(selectItem.getData("type"))||selectItem.getData("id")!=null) {
				return;
			}
			GOTMessageDialog.info("GOT表不存在, 不能打开关联节点");
			return;
		}
		String entityId = (String) selectItem.getData("id");
		String innerId = (String) selectItem.getData("innerId");
		TreeItem item = FormDataSyn.getEntityTreeItem(entityId);
		if (item == null) {
			GOTMessageDialog.alert("节点不在当前层");
			return;
		}
		TreeUiBean bean = new TreeUiBean(item, false, true);
		if (StringUtils.isNotBlank(innerId)) {
			TreeItem child = FormDataSyn.getTreeItemById(innerId, bean.treeUip);
			if (child != null) {
				bean.treeUip.getTree().setSelection(child);
				Element element = GotXmlDto.getInstance().getCurrentElement(child);
				bean.treeUip.loadTableValue(bean.treeUip.getTable(), element, child);
			}
		}

	}
	
	/**
	 * Collects the ids of the selected "DB" items; the Set collapses repeats. Any exception from
	 * the sync service is logged and reported as a failure instead of propagating.
	 */
	public void doSyncNodes() {
		Set<String> tableEntityIds = new HashSet<>();
		for (int i = 0; i < selects.length; i++) {
			if (!"GOT".equals(selects[i].getData("type")) && "DB".equals(selects[i].getData("type"))) {
				String entityId = (String) selects[i].getData("id");
				tableEntityIds.add(entityId);
			}

		}

		try {
			LoadXmlCore.databaseServices.syncTables(tableEntityIds);
			GOTMessageDialog.info("同步成功");
		} catch (Exception e) {
			Logger.getLogger(SafeModeForm.class).error(e);
			GOTMessageDialog.alert("同步失败");
		}
	}
	
	/**
	 * Returns the name attribute of the inner node with the given id, or the entity's own name
	 * when refinnerid is blank. For example, a blank refinnerid on an entity named "Orders"
	 * returns "Orders".
	 */
	public String getPropertyValue(Element refElement, String refinnerid) {
		if (StringUtils.isNotBlank(refinnerid)) {
			Element innerNode = (Element) refElement.selectSingleNode(String.format(".//*[@id='%s']", refinnerid));
			return innerNode.attributeValue("name");
		}
		return refElement.attributeValue("name");
	}
	
}
