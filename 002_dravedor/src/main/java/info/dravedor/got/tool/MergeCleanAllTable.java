/*
 * Synchronizes form data sources with the table definitions they reference, showing a small
 * progress dialog while it runs. The dialog collects either the selected Table nodes of the
 * current tree or every table, then starts a worker thread that walks the list one table per step.
 * For each table, the UI thread scans every form data source bound to it, and tableToDsChanged
 * decides whether anything differs. When something differs, adjustDsByTable queues an edit on the
 * UI thread that rebuilds the data source fields in table order, renames or retypes them, deletes
 * fields that no longer match, and refreshes the form tree. The shared canceled flag lets closing
 * the shell stop the loop early, and the final result text is shown in a message box.
 */
package info.dravedor.got.tool;

import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;
import dravedor.gdt.designer.core.got.node.NodeGOT;
import dravedor.gdt.designer.core.toolsgot.GOTHelper;
import dravedor.gdt.designer.core.toolsgot.GOTXMLHelper;

import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.util.GOTMessageDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class MergeCleanAllTable extends Dialog {
	
	/**
	 * Returned by open once the shell's event loop ends; nothing in this class assigns it again.
	 */
	protected Object resultDialog = "";

	protected Shell shell;
	
	public ProgressBar progressBar;
	/**
	 * Set to true by the shell's dispose listener on the UI thread and read by the worker thread
	 * in stepCheckTables to stop after the current table.
	 */
	private Boolean canceled = false;
	
	/**
	 * Tables to process, in the order they are checked; replaced wholesale in "all" mode.
	 */
	private List<Element> xmllist = new ArrayList<Element>();

	public MergeCleanAllTable(Shell parent, int style) {
		super(parent, style);
		setText("正在验证");
	}

	/**
	 * Builds the dialog (which also starts the worker thread), then runs a modal event loop until
	 * the shell is disposed, either by the user or by setProgressBar(100).
	 */
	public Object open(boolean all) {
		createContents(all);
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return resultDialog;
	}

	private void createContents(boolean all) {

		shell = new Shell(getParent(), getStyle());
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent event) {
				canceled = true;
			}
		});
		// Height 50 leaves room only for the title bar and the progress bar.
		shell.setSize(600, 50);
		shell.setText(getText());

		shell.setLayout(new FillLayout(SWT.HORIZONTAL));

		Monitor primary = shell.getMonitor();
		Rectangle bounds = primary.getBounds();
		Rectangle rect = shell.getBounds();

		// Centers the shell on its monitor, e.g. monitor x 0 and width 1920 with shell width 600
		// gives x = (1920 - 600) / 2 = 660.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;

		shell.setLocation(x, y);

		progressBar = new ProgressBar(shell, SWT.SMOOTH);
		progressBar.setMaximum(100);
		progressBar.setMinimum(0);
		
		// 判断是selection table 还是 all table
		if (!all) {
			// selection
			Tree tree = FormDataSyn.currentTreeUi.getTree();
			// Only selected nodes whose element is named Table are kept; other selected nodes are
			// ignored.
			TreeItem[] items = tree.getSelection();
			for (TreeItem treeItem : items) {
				Element element = GotXmlDto.getInstance().getCurrentElement(treeItem);
				if (element.getName().equals("Table")) {
					xmllist.add(element);
				}
			}
		} else {
			xmllist = GotXmlDto.getInstance().currentElements("Tables");
		}
		
		// With no tables the worker is never started and the shell stays open with a title saying
		// there is nothing to clean.
		int total = xmllist.size();
		if (total > 0 ) {
			start(0, total, xmllist, "");
		} else {
			shell.setText("没有需要清理的table");
		}
	}
	
	/**
	 * Runs the whole table loop on a new background thread so the dialog's event loop keeps
	 * painting the progress bar; the final flags are required because the anonymous Runnable
	 * captures these parameters.
	 */
	public void start(final int i, final int total, final List<Element> list, final String result) {
		Runnable runnable = new Runnable() {
			public void run() {
				stepCheckTables(i, total, list, result);
		        Display.getDefault().syncExec(new Runnable() {
		            @Override
		            public void run() {
		                if (shell.isDisposed())
		                    return;
		            }
		        });
			}
		};
		new Thread(runnable).start();
	}
	
	/**
	 * Processes one table and then recurses with the next index on the same worker thread,
	 * accumulating messages in result; cur is the zero-based index of the table to handle now.
	 */
	public void stepCheckTables(int cur, int total, List<Element> tables, String result) {
		
		final Element table = tables.get(cur);
		cur ++;
		// Percent is computed after the increment, so with 4 tables the steps show 25, 50, 75 and
		// 100.
		int percent =cur*100/total;
		setShellText("正在协同" +table.attributeValue("name") + " " + percent + "%");
		setProgressBar(percent);
		
		// A one-element array lets the UI-thread Runnable hand its return value back, since
		// captured locals must be final.
		final String[] checked = { "" };
		// syncExec blocks the worker until the check has run on the UI thread, because it reads
		// the shared XML model and the tree.
		Display.getDefault().syncExec(new Runnable() {
		    public void run() {
		        checked[0] = checkSingleTable(table);
		    }
		});
		result += checked[0];
		
		// Stops either when the user closed the shell or after the last table; the title gets the
		// interrupted suffix only if the loop ended early.
		if (canceled || cur >= total) {
			// A value of 100 closes the shell through setProgressBar, which ends open's event
			// loop.
			setProgressBar(100);
			if (result.equals("")) {
				result = "已自动处理，无需手动调整";
			}
			String _title = "检查结果";
			if (canceled && cur < total) {
				_title += "(已中断)";
			}
			canceled = false;
			setAlert(result, _title);
		} else {
			try {
				// A short pause between tables gives the queued asynchronous UI updates time to
				// run.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// 线程中断
				Logger.getLogger(this.getClass()).error(e);
			}
			stepCheckTables(cur, total, tables, result);
			
		}
		
	}
	
	/**
	 * Posts asynchronously; 100 is special and closes the shell instead of setting the bar, so the
	 * bar never visibly reaches full.
	 */
	public void setProgressBar(final int num) {
		Display.getDefault().asyncExec(new Runnable() {
		    public void run() {
		        // The shell may already be gone when the posted task runs, so widgets are checked
		        // first.
		        if(progressBar.isDisposed())
		            return;
		        if (num == 100) {
		        	// 完成检查
		        	shell.close();
		        } else {
		        	progressBar.setSelection(num);
		        }   
		    }
		});	
	}
	
	public void setShellText(final String text) {
		Display.getDefault().asyncExec(new Runnable() {
		    public void run() {
		        if(shell.isDisposed())
		            return;
		        shell.setText(text);
		    }
		});		
	}
	
	/**
	 * Shown asynchronously, so the message box appears after the worker thread has finished
	 * posting its last updates.
	 */
	public void setAlert(final String text, final String title) {
		Display.getDefault().asyncExec(new Runnable() {
		    public void run() {
		    	GOTMessageDialog.showXmlInfo(text, title);
		    }
		});
		
	}
	
	/**
	 * Finds every FormDataSource, across all forms, whose Table property refers to this table's
	 * id, and adjusts each one that differs. Because adjustDsByTable returns an empty string,
	 * result currently stays empty and the caller falls back to its default message.
	 */
	public String checkSingleTable(Element table) {
		String result = "";
		String tableId = table.attributeValue("id");
		List<Element> forms = GotXmlDto.getInstance().currentElements("Forms");
		for (Element form : forms) {
			List<Element> dss = form.element("FormDataSources").elements("FormDataSource");
			for (Element ds : dss) {
				Element tablePro = GOTHelper.getProperty(ds, "Table");
				if (tableId.equals(tablePro.attributeValue("refentityid"))) {
					// 同 table 的 ds
					if (tableToDsChanged(ds, table)) {
						result += adjustDsByTable(ds, table);
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns true as soon as one difference is found. First it compares plain data source fields
	 * pairwise, by position, with the table's fields; then it compares the form design's
	 * references to this table with the current field names.
	 */
	private Boolean tableToDsChanged(Element ds, Element table) {
		// 设计器配置的位置如果更改，要告警
		// 判断ds fds 有漏掉的
		List<Element> tableFields = table.element("TableFields").elements("TableField");
		List<Element> formdatasourcefields = ds.element("FormDataSourceFields").elements("FormDataSourceField");
		// 铺平 Component
		int j = 0;
		// Names containing a dot are flattened Component members and are skipped, so j advances
		// only over plain fields; e.g. fields a, a.x, b are matched with table fields 0 and 1.
		for (int i = 0; i < formdatasourcefields.size(); i ++ ) {
			Element fdsf = formdatasourcefields.get(i);
			String fdsfName = fdsf.attributeValue("name");
			if (fdsfName.indexOf(".") != -1) {
				// 暂时跳过
			} else {
				// ds 字段多于 table 字段
				if (j >= tableFields.size()) {
					// This reports the case where the data source has more plain fields than the
					// table; fewer plain fields is not caught by this loop and falls through to
					// the FormItem check.
					return true;
				}
				Element tableField = tableFields.get(j);
				Element fieldPro = GOTHelper.getProperty(fdsf, "Field");
				String refinnerid = fieldPro.attributeValue("refinnerid");
				if (!refinnerid.equals(tableField.attributeValue("id"))) {
					// id不对应
					return true;
				}
				// id 对应 ，请修改名称
				String tableFieldName = tableField.attributeValue("name");
				if (!fdsfName.equals(tableFieldName)) {
					return true;
				}
				// 名称一样，检查类型
				if (!tableField.attributeValue("type").equals(fdsf.attributeValue("type"))) {
					return true;
				}
				j++;
			}
		}
		
		String id = table.attributeValue("id");
		// The data source sits under FormDataSources, whose parent is the form element.
		Element formElement = ds.getParent().getParent();
		Element FormDesign = formElement.element("FormDesign");
		List<Element> formItems = FormDesign.selectNodes(".//FormItem");
		
		for (Element formItem : formItems) {
			Element Extends = GOTHelper.getProperty(formItem, "Extends");
			// Only FormItems whose Extends property points at this table are compared; their Value
			// holds a table field name.
			if (id.equals(Extends.attributeValue("refentityid"))) {
				// Extend of tableField
				String refinnerid = Extends.attributeValue("refinnerid");
				
				// Looks up the referenced field by id, so a rename shows up as a name mismatch
				// while a deleted field is skipped.
				Element TableField = (Element)table.selectSingleNode(String.format("TableFields/TableField[@id='%s']", refinnerid));
				// 如果 TableField 被删除
				if (TableField == null) continue;
				
				String name = TableField.attributeValue("name");
				String extendValue = Extends.element("Value").getText();
				if (!name.equals(extendValue)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Queues the edit on the UI thread and returns an empty string at once, so the changes land
	 * after the calling syncExec has finished. For each table field, in order, it moves matching
	 * data source fields after a running base element, so the data source ends up in table order.
	 */
	private String adjustDsByTable(final Element ds, final Element table) {

        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                Element formElement = ds.getParent().getParent();
                // Marks the form and its tree item as unsaved so the edit is picked up by the next
                // save.
                formElement.addAttribute("saved", "0");

                // 设置所属节点未保存状态
                TreeItem trtmNewTreeitem = FormDataSyn.getTreeItrmByElement(formElement, FormDataSyn.treeUis.get(0));
                FormDataSyn.setUnSave(trtmNewTreeitem);
                Element datasourceFields = ds.element("FormDataSourceFields");
                Element base = null;
                List<Element> tableFields = table.element("TableFields").elements("TableField");
                // table to ds
                for (Element tableFieldElement : tableFields) {
                    // 筛选已存在的 ds
                    String _id = tableFieldElement.attributeValue("id");
                    // Several data source fields can share one table field id, e.g. a Component
                    // field and its flattened members.
                    List<Element> formDataSourceFieldList = new ArrayList<Element>();
                    List<Element> fdsfs = datasourceFields.elements("FormDataSourceField");
                    for (Element temp : fdsfs) {
                        Element fieldPro = GOTHelper.getProperty(temp, "Field");
                        if (_id.equals(fieldPro.attributeValue("refinnerid"))) {
                            formDataSourceFieldList.add(temp);
                        }
                    }
                    // 校验 name type
                    if (formDataSourceFieldList.size() != 0) {
                        // 修改fdsf
                        for (Element fdsf : formDataSourceFieldList) {
                            // Removing matched fields from fdsfs means later table fields never
                            // rematch them.
                            fdsfs.remove(fdsf);
                            Element fieldPro = GOTHelper.getProperty(fdsf, "Field");
                            String refinnerid = fieldPro.attributeValue("refinnerid");
                            String fdsfName = fdsf.attributeValue("name");
                            String tableFieldName = tableFieldElement.attributeValue("name");
                            String tableFieldId = tableFieldElement.attributeValue("id");
                            String fdsfType = fdsf.attributeValue("type");
                            String tableFieldType = tableFieldElement.attributeValue("type");
                            
                            if (tableFieldId.equals(refinnerid)) {
                                // 普通字段 ，修改名称和类型即可
                                if ("Component".equals(tableFieldType)) {
                                    // 铺平Component

                                    // 修改前缀
                                    String[] array = fdsfName.split("\\.");
                                    // Only the prefix changes: with the table field renamed to
                                    // address, addr.city becomes address.city and addr becomes
                                    // address.
                                    array[0] = tableFieldName;
                                    String newFdsfName = "";
                                    for (int i = 0; i < array.length; i++) {
                                        if (i == 0) {
                                            newFdsfName += array[i];
                                        } else {
                                            newFdsfName += "." + array[i];
                                        }
                                    }
                                    // 修改
                                    fdsf.addAttribute("name", newFdsfName);
                                    if (fieldPro.element("Value") == null) {
                                        fieldPro.addElement("Value");
                                    }
                                    fieldPro.element("Value").setText(newFdsfName);
                                } else {
                                    // 普通字段
                                    fdsf.addAttribute("name", tableFieldName);
                                    if (fieldPro.element("Value") == null) {
                                        fieldPro.addElement("Value");
                                    }
                                    fieldPro.element("Value").setText(tableFieldName);
                                }
                            }
                            // Types are synced only for non-Component fields, since flattened
                            // members are always String.
                            if (!("Component".equals(tableFieldType))) {
                                // Component 更新不会颠倒类型
                                if (!fdsfType.equals(tableFieldType)) {
                                    // 应该是State 和 Enum 类型，修改即可
                                    fdsf.addAttribute("type", tableFieldType);
                                }
                            }
                        }

                    } else {
                        // 新增 fdsf
                        Element formDataSourceField;
                        // String fields use their own template; every other type uses the general
                        // template.
                        if ("String".equals(tableFieldElement.attributeValue("type"))) {
                            formDataSourceField = GOTXMLHelper.formDataSourceField_String_Template.createCopy();
                        } else {
                            formDataSourceField = GOTXMLHelper.formDataSourceFieldTemplate.createCopy();
                        }
                        // A fresh inner id is drawn from the form for each new field.
                        formDataSourceField.addAttribute("id", NodeGOT.getNextInnerId(formElement));
                        formDataSourceField.addAttribute("name", tableFieldElement.attributeValue("name"));
                        formDataSourceField.addAttribute("type", tableFieldElement.attributeValue("type"));
                        formDataSourceField.addAttribute("createdLayer",
                                ObjectContainer.getInstance(LayerService.class).getCurrentLayer());
                        formDataSourceField.addAttribute("modifiedLayer",
                                ObjectContainer.getInstance(LayerService.class).getCurrentLayer());

                        // Points the new field's Field property at this table and table field, and
                        // sets its name as the Value, matching what the checks above compare.
                        GOTDom4jUtils.setPropertyRefEntityId(formDataSourceField, "Field", table.attributeValue("id"));
                        GOTDom4jUtils.setPropertyRefInnerId(formDataSourceField, "Field",
                                tableFieldElement.attributeValue("id"));
                        GOTDom4jUtils.setPropertyValue(formDataSourceField, "Field",
                                tableFieldElement.attributeValue("name"));

                        // Component 将内容拷贝到当前dataSource
                        if ("Component".equals(tableFieldElement.attributeValue("type"))) {
                            // 如果Component有明细
                            Element extendsProperty = GOTHelper.getProperty(tableFieldElement, "Extends");
                            // Members are generated only when the Component's Extends refers to a
                            // data type that can be found; otherwise just the Component field
                            // itself is added.
                            if (extendsProperty.attribute("refentityid") != null) {
                                String dataTypeId = extendsProperty.attributeValue("refentityid");
                                Element dataTypes = GotXmlDto.getInstance().currentEntityByTypeAndId("DataType", dataTypeId);
                                if (dataTypes != null) {
                                    Element dataType = dataTypes;
                                    List<Element> arrayItems = dataType.element("DataTypeArray")
                                            .elements("DataTypeArrayItem");
                                    int length = arrayItems.size();
                                    for (int i = 0; i < length; i++) {
                                        Element arrayItem = arrayItems.get(i);
                                        // Each array item becomes a String field named
                                        // component.item that refers to the same table field id.
                                        Element arrayItemFormDataSourceField = GOTXMLHelper.formDataSourceField_String_Template.createCopy();

                                        arrayItemFormDataSourceField.addAttribute("id",
                                                NodeGOT.getNextInnerId(formElement));
                                        arrayItemFormDataSourceField.addAttribute("name",
                                                String.format("%s.%s", tableFieldElement.attributeValue("name"),
                                                        arrayItem.attributeValue("name")));
                                        // Component 铺平成String
                                        arrayItemFormDataSourceField.addAttribute("type", "String");
                                        arrayItemFormDataSourceField.addAttribute("createdLayer",
                                                ObjectContainer.getInstance(LayerService.class).getCurrentLayer());
                                        arrayItemFormDataSourceField.addAttribute("modifiedLayer",
                                                ObjectContainer.getInstance(LayerService.class).getCurrentLayer());

                                        GOTDom4jUtils.setPropertyRefEntityId(arrayItemFormDataSourceField, "Field",
                                                table.attributeValue("id"));
                                        GOTDom4jUtils.setPropertyRefInnerId(arrayItemFormDataSourceField, "Field",
                                                tableFieldElement.attributeValue("id"));
                                        GOTDom4jUtils.setPropertyValue(arrayItemFormDataSourceField, "Field",
                                                String.format("%s.%s", tableFieldElement.attributeValue("name"),
                                                        arrayItem.attributeValue("name")));
                                        // The first element placed goes to the end of the field
                                        // list, and each later one is inserted right after the
                                        // previous one, so all reordered fields form one
                                        // contiguous block in table order.
                                        if (base == null) {
                                            datasourceFields.add(arrayItemFormDataSourceField.detach());
                                        } else {
                                            GOTHelp.insertChildAfter(datasourceFields, base,
                                                    arrayItemFormDataSourceField);
                                        }
                                        // 连续位移
                                        base = arrayItemFormDataSourceField;
                                    }
                                }
                            }
                        }
                        // The Component's own field is placed after its generated members.
                        if (base == null) {
                            datasourceFields.add(formDataSourceField.detach());
                        } else {
                            GOTHelp.insertChildAfter(datasourceFields, base, formDataSourceField);
                        }
                        // 连续位移
                        base = formDataSourceField;
                    }
                    // 已有的 datasoureField 后移，保持table field 顺位
                    for (Element fdsf : formDataSourceFieldList) {
                        if (base == null) {
                            datasourceFields.add(fdsf.detach());
                        } else {
                            GOTHelp.insertChildAfter(datasourceFields, base, fdsf);
                        }
                        // 连续位移
                        base = fdsf;
                    }
                }
                // 删除 ds to table
                List<Element> fdsfs = datasourceFields.elements("FormDataSourceField");
                for (Element fdsf : fdsfs) {
                    Element fieldPro = GOTHelper.getProperty(fdsf, "Field");
                    String _id = fieldPro.attributeValue("refinnerid");
                    Element tableField = null;
                    for (Element element : tableFields) {
                        if (_id.equals(element.attributeValue("id"))) {
                            tableField = element;
                            break;
                        }
                    }
                    if (tableField == null) {
                        // 需要删除的 ds
                        GOTXMLHelper.deleteNode(fdsf);
                    }
                }

                //更新配置
                String id = table.attributeValue("id");
                Element FormDesign = formElement.element("FormDesign");
                List<Element> formItems = FormDesign.selectNodes(".//FormItem");
                
                for (Element formItem : formItems) {
                    Element Extends = GOTHelper.getProperty(formItem, "Extends");
                    if (id.equals(Extends.attributeValue("refentityid"))) {
                        // Extend of tableField
                        String refinnerid = Extends.attributeValue("refinnerid");
                        
                        Element TableField = (Element)table.selectSingleNode(String.format("TableFields/TableField[@id='%s']", refinnerid));
                        // 如果 TableField 被删除
                        if (TableField == null) continue;
                        
                        String name = TableField.attributeValue("name");
                        String extendValue = Extends.element("Value").getText();
                        if (!name.equals(extendValue)) {
                            Extends.element("Value").setText(name);
                        }
                    }
                }
                
                //更新treeUi页面信息
                GotXmlDto.getInstance().updateEntityElement(formElement);
                FormDataSyn.restore(trtmNewTreeitem, formElement, false);
            }
        });
		// Always empty; the asynchronous edit reports nothing back to checkSingleTable.
		return "";
	}

}
