/*
 * Modal SWT dialog that shows an XML element as a tree, in one of two modes picked by the flag. In
 * element mode, items carry their dom4j element and show a "[nodeType] name --> [relation]" label
 * with an icon. An optional second tree holds only the children edited in the current layer, and a
 * check box swaps between the two trees. Selecting an item puts its ids in the title and counts of
 * descendant node types in the bottom label. Double-clicking passes the element to
 * FormDataSyn.refTreeItem. In plain mode, items show name/text, and a "tip" attribute drives the
 * bottom label and a hover bubble.
 */
package info.dravedor.got.tool;

import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.gdt.designer.utils.Images;

import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.util.GOTMessageDialog;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * 参照提示对话框，以树形显示节点
 * 
 *
 */
public class EnterNodeRef extends Dialog {
	protected Object result;
	protected Shell shell;
	
	/**
	 * Element given by the caller; in element mode its children are re-sorted in place, so the
	 * caller's document sees the new order.
	 */
	private Element xml;
	/**
	 * Filtered clone of xml built by filterXML; it is null unless flag is true.
	 */
	private Element currentXML;
	private Tree tree;
	private Tree curentTree;
	
	private Label info_2;
	private boolean flag; /**true为全范围类型树*/

	/**
	 * Hover bubble for plain mode; at most one exists, and it is disposed on the next mouse move
	 * or the next hover.
	 */
	Shell tip = null; // 文档提示框
	Label label = null;

	/**
	 * Create the dialog.
	 * 
	 * @param parent
	 * @param style
	 */
	public EnterNodeRef(Shell parent, int style, Element element, boolean flags) {
		super(parent, style);
		setText("ref");
		xml = element;
		this.flag = flags;
	}
	/**
	 * Open the dialog.
	 * 
	 * @return the result
	 */
	public Object open() {

		// Blocks in the event loop until the shell is disposed, then returns result.
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setSize(500, 320);
		shell.setText("提示");
		shell.setImage(Images.getIcon("EnumItem.png"));
		Monitor primary = shell.getMonitor();
		Rectangle bounds = primary.getBounds();
		Rectangle rect = shell.getBounds();
		// Centres the shell on its monitor, e.g. a 1920x1080 monitor at 0,0 gives x = (1920-500)/2
		// = 710 and y = (1080-320)/2 = 380.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;
		shell.setLocation(x, y);
		shell.setLayout(new FormLayout());
		
//		子树
		tree = new Tree(shell, 2624);
		// Created even when flag is false, but then it gets no layout data or listeners.
		curentTree = new Tree(shell, 2624);
		Display.getDefault().syncExec(new Runnable() {
			
			@Override
			public void run() {
				//反馈到界面===================
				if (!xml.getName().equals("tempRoot")) {
					List<Element> elements = xml.elements();
					//排序
					Collections.sort(elements, new Comparator<Element>() {
						public int compare(Element o1, Element o2) {
							// Orders children case-insensitively by nodeType, then by name, e.g.
							// "entity"/"b" comes before "Entity"/"C" and after "Field"/"a" is
							// ruled out since "entity" < "field".
							if (o1.attributeValue("nodeType").compareToIgnoreCase(o2.attributeValue("nodeType")) == 0) {
								return o1.attributeValue("name").compareToIgnoreCase(o2.attributeValue("name"));
							}
							return o1.attributeValue("nodeType").compareToIgnoreCase(o2.attributeValue("nodeType"));
						}
					});
					// Writing the sorted list back makes it the element's order, and the clone
					// taken by filterXML inherits it.
					xml.setContent(elements);

				}
				buildTree(xml, tree, null);
				
				/**当前范围树*/
				if(flag){
					// 反馈到界面
					filterXML(xml);
					// filterXML must run first because it is what assigns currentXML.
					buildTree(currentXML, curentTree, null);
				}
			}


		});
		
		//组合布局
		FormData fd_table = new FormData();
		fd_table.top = new FormAttachment(0, 0);
		// The tree fills the shell except a 35-pixel strip at the bottom, where the buttons and
		// info label sit.
		fd_table.bottom = new FormAttachment(100, -35);
		fd_table.left = new FormAttachment(0, 0);
		fd_table.right = new FormAttachment(100, 0);
		tree.setLayoutData(fd_table);

		// 确定按钮
		Button button = new Button(shell, SWT.FLAT);
		button.setText("  确定  ");
		// 组合布局
		FormData fd_button = new FormData();
		fd_button.top = new FormAttachment(tree, 2);
		fd_button.bottom = new FormAttachment(100, -2);
		fd_button.right = new FormAttachment(100, -2);
		button.setLayoutData(fd_button);
		// 监听
		button.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.close();

			}
		});
		/**
		 * curentTree:只显当前范围
		 * tree：显示全部内容
		 */
		// 只显示当前范围
		if( flag){
		// Reusing fd_table stacks the filtered tree exactly over the full tree, so visibility
		// alone decides which one is seen.
		curentTree.setLayoutData(fd_table);
		curentTree.setVisible(false);
		curentTree.setVisible(true);
		// 只显示当前范围
		final Button filter = new Button(shell, SWT.FLAT | SWT.CHECK);
		filter.setText("只显示当前范围");
		// 组合布局
		FormData fi_button = new FormData();
		fi_button.top = new FormAttachment(tree, 2);
		fi_button.bottom = new FormAttachment(100, -2);
		fi_button.right = new FormAttachment(button, -2);
		filter.setLayoutData(fi_button);
		// 监听
		filter.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Checked shows the current-layer tree and titles the shell from currentXML,
				// unchecked restores the full tree; both calls also rewrite the type counts in
				// info_2.
				if (filter.getSelection()) {
					tree.setEnabled(false);
					tree.setVisible(false);
					curentTree.setEnabled(true);
					curentTree.setVisible(true);
					String title = getAttrChain(currentXML, "relation");
					shell.setText(title);
				} else {
					tree.setEnabled(true);
					tree.setVisible(true);
					curentTree.setEnabled(false);
					curentTree.setVisible(false);
					String title = getAttrChain(xml, "relation");
					shell.setText(title);
				}

			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				

			}
		});
		
		
	}

		// 信息
		info_2 = new Label(shell, SWT.NONE);
		// 组合布局
		FormData fd_info = new FormData();
		fd_info.top = new FormAttachment(tree, 6);
		fd_info.bottom = new FormAttachment(100, -2);
		fd_info.left = new FormAttachment(0, 2);
		fd_info.right = new FormAttachment(60, -2);
		info_2.setLayoutData(fd_info);
		
		/**提示信息*/
		if (flag) {
			tree.addListener(SWT.Selection, new Listener() {

				@Override
				public void handleEvent(Event event) {
					// Element mode stores the dom4j element as item data in buildTree, which this
					// cast relies on.
					TreeItem trtmNewTreeitem = (TreeItem) event.item;
					Element element = (Element) trtmNewTreeitem.getData();
					String title = getAttrChain(element, "relation");
					shell.setText(title);
				}
			});
			tree.addListener(SWT.MouseDoubleClick, new Listener() {
				@Override
				public void handleEvent(Event event) {
					// Only the first selected item is used.
					int count = tree.getSelectionCount();
					TreeItem[] items = tree.getSelection();
					if (count != 0) {
						TreeItem treeitem = (TreeItem) items[0];// 选中项
						if (treeitem == null) {
							event.doit = false;
							return;
						}
						Element element = (Element) treeitem.getData();
						FormDataSyn.refTreeItem(element);

					}
				}
			});
			
			// 当前范围
			curentTree.addListener(SWT.Selection, new Listener() {
				
				@Override
				public void handleEvent(Event event) {
					TreeItem trtmNewTreeitem = (TreeItem) event.item;
					Element element = (Element) trtmNewTreeitem.getData();
					String title = getAttrChain(element, "relation");
					shell.setText(title);
					
				}
			});
			curentTree.addListener(SWT.MouseDoubleClick, new Listener() {
				
				@Override
				public void handleEvent(Event event) {
					int count = curentTree.getSelectionCount();
					TreeItem[] items = curentTree.getSelection();
					if (count != 0) {
						TreeItem treeitem = (TreeItem) items[0];// 选中项
						if (treeitem == null) {
							event.doit = false;
							return;
						}
						Element element = (Element) treeitem.getData();
						FormDataSyn.refTreeItem(element);

					}
				}
			});
			
			
			
		} else {
			tree.addListener(SWT.Selection, new Listener() {
				
				public void handleEvent(Event event) {
					TreeItem trtmNewTreeitem = (TreeItem) event.item;
					// Plain-mode selection copies the item's tip into the info label, and items
					// without a tip leave the label unchanged.
					if (trtmNewTreeitem != null&&trtmNewTreeitem.getData("tip")!=null) {
						info_2.setText((String) trtmNewTreeitem.getData("tip"));
					}

				}
			});
			tree.addListener(SWT.MouseMove, new Listener() {

				@Override
				public void handleEvent(Event event) {
					// Any mouse movement removes the bubble, so it only lives while the pointer
					// rests.
					if (tip != null) {
						tip.dispose();
						tip = null;
						label = null;
					}

				}
			});
			tree.addListener(SWT.MouseHover, new Listener() {

				@Override
				public void handleEvent(Event event) {
					// Maps the hover point to an item, and only items carrying a tip get a bubble.
					TreeItem item = tree.getItem(new Point(event.x, event.y));
					if (item != null&&item.getData("tip")!=null) {

						// 气泡
						if (tip != null && !tip.isDisposed()) {
							tip.dispose();
						}
						tip = new Shell(shell, SWT.NO_FOCUS | SWT.ON_TOP | SWT.TOOL);
						tip.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_INFO_BACKGROUND));

						FillLayout layout = new FillLayout();
						layout.marginWidth = 2;
						tip.setLayout(layout);
						label = new Label(tip, SWT.NONE);
						label.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
						label.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
						label.setData("tip", item);
						label.setText((String) item.getData("tip"));

						Point size = tip.computeSize(SWT.DEFAULT, SWT.DEFAULT);
						Rectangle rect = item.getBounds(0);
						Point pt = tree.toDisplay(rect.x, rect.y);
						// Places the bubble over the item's top-left corner, converted to display
						// coordinates, sized to fit its text.
						tip.setBounds(pt.x, pt.y, size.x, size.y);
						tip.setVisible(true);

					}

				}
			});
			
		}

		// 增加到全部shell
		GOTMessageDialog.shells.add(shell);

	}


	/**
	 * Recursively mirrors elementTar into treeParent (when parentItem is null) or under
	 * parentItem. An element named "tempRoot" gets no item of its own, and its children become
	 * top-level items.
	 */
	private void buildTree(Element elementTar, Tree treeParent, TreeItem parentItem) {
		// 空节点
		if (elementTar.getName().equals("tempRoot")) {
			List<Element> elements = elementTar.elements();
			for (Element element : elements) {
				buildTree(element, treeParent, null);
			}
			return;
		} else {
			

			TreeItem trtmNewTreeitem = null;
			if (parentItem != null) {
				trtmNewTreeitem = new TreeItem(parentItem, SWT.NONE);
				// Expands a parent only when it is itself top-level, so the first two levels are
				// open when the dialog appears.
				if (parentItem.getParentItem() == null) {
					parentItem.setExpanded(true);
				}

			} else {
				trtmNewTreeitem = new TreeItem(treeParent, SWT.NONE);
				trtmNewTreeitem.setExpanded(true);
			}
			String text = "";
			// Element mode labels via extendsChainTreeLabelFunc; plain mode uses "name" alone or
			// "name --> text".
			if (flag) {
				text = extendsChainTreeLabelFunc(elementTar);
				//在对应的TreeItem中加入元数据，用以在表单中找到呼应的数据
				trtmNewTreeitem.setData(elementTar);
			} else {
				if (elementTar.getText().equals("")||elementTar.getText() == null) {
					text = elementTar.getName();
				} else {
					text = elementTar.getName() + " --> " + elementTar.getText();
				}
			}
			// Non-blank tip attributes are stored under key "tip" and the item is drawn red; the
			// plain-mode listeners read this key.
			if (StringUtils.isNotBlank(elementTar.attributeValue("tip"))){

				trtmNewTreeitem.setData("tip", elementTar.attributeValue("tip"));
				trtmNewTreeitem.setForeground(trtmNewTreeitem.getDisplay().getSystemColor(SWT.COLOR_RED));

			}

			trtmNewTreeitem.setText(text);

			//图标=============
			if(flag){
				trtmNewTreeitem.setImage(extendsChainTreeIconFunc(elementTar));
			}

			List<Element> elements = elementTar.elements();

			for (Element element : elements) {
				buildTree(element, null, trtmNewTreeitem);
			}

		}

	}

	private void filterXML(Element elementTar) {
		// Works on a clone so xml and the full tree stay intact. Only direct children are tested,
		// and their descendants are kept or dropped with them.
		currentXML = (Element) elementTar.clone();
		List<Element> elements = currentXML.elements();
		String currentLayer = ((LayerService) ObjectContainer.getInstance(LayerService.class)).getCurrentLayer();
		for (Element elementChild : elements) {
			String entityId = elementChild.attributeValue("entityId");
			Element element = GotXmlDto.getInstance().getEntity(entityId);
			if (element != null) {
				String modifiedLayer = element.attributeValue("modifiedLayer");
				// A child stays only if GotXmlDto finds its entityId and that entity's
				// modifiedLayer equals the LayerService's current layer.
				if (modifiedLayer.equals(currentLayer)) {
					continue;
				}
			}
			// Reached when the entity is unknown or was last modified in another layer.
			currentXML.remove(elementChild);
		}
	}

	/**
	 * 扩展元素树的Text
	 * 
	 * @param item
	 * @return
	 */
	private String extendsChainTreeLabelFunc(Element item) {
		// E.g. name "Order", relation "Customer", nodeType "Entity" gives "[Entity]   Order -->
		// [Customer]".
		String label = item.attributeValue("name");
		if (item.attribute("relation") != null) {
			label = label + " --> [" + item.attributeValue("relation") + "]";
		}
		if (item.attribute("nodeType") != null) {
			String nodeTypeValue = item.attributeValue("nodeType");
			if (nodeTypeValue != null)
					label = "[" + nodeTypeValue + "]" + "   " + label;
		}
		
		return label;
	}

	
	/**
	 * 获得相关参照以及子节点的链
	 * @param node
	 * @param args
	 * @return
	 */
	public String getAttrChain(Element node,String...args){
		// Returns "entityId:X,innerId:Y"; an absent attribute shows as "null" through string
		// concatenation. As a side effect, it writes the descendant type counts to info_2, so it
		// needs createContents to have run.
		if(node == null){
			return "";
		}
		//拼接当前元素的头
		String entityId = node.attributeValue("entityId");
		String innerId = node.attributeValue("innerId");
		String chain = "entityId:"+entityId+","+"innerId:"+innerId;
		// 统计子节点各类型的数量
		Map<String,Integer> type = new HashMap<String,Integer>();
		typeMap(node,type);
		String msg = "";
		for (String key : type.keySet()) { 
			// HashMap order is unspecified, so two Field and one Ref descendant may print as
			// "Field[2] Ref[1] " or "Ref[1] Field[2] ".
			msg=msg+key+"["+type.get(key)+"] ";
		}
		info_2.setText(msg);
		return chain;
	}
	
	private void typeMap( Element node,Map<String,Integer> type){
		List<Element> elements = node.elements();
		for (Element element : elements) {
			// Counts every descendant but not the node itself; children without nodeType are
			// tallied under a null key and print as "null[n]".
			String nodeType = element.attributeValue("nodeType");
			if(type.containsKey(nodeType)){
				int num = type.get(nodeType);
				num ++;
				type.put(nodeType, num);
			}else{
				type.put(nodeType, 1);
			}
			typeMap(element,type);
		}
	}

	/**
	 * 扩展图标化
	 * 
	 * @param item
	 * @return
	 */
	private Image extendsChainTreeIconFunc(Element item) {
		String nodeName = item.attributeValue("nodeType");
		String iconClassName = nodeName;
		Image image = Images.getIcon(iconClassName + ".png");
		// Node types with no icon of their own fall back to Default.png.
		if(image==null){
			image = Images.getIcon("Default.png");
		}
		return image;
	}
}
