/*
 * Builds a data dictionary of the model's tables and writes it as an Excel sheet, a Word document,
 * or both, into a folder the user picks. The SWT dialog collects the options (enum item listing,
 * layer columns, the eight record-management fields, output format), and the confirm handler calls
 * exportAsExcel and/or exportAsWord. Each export first runs init, which parses every table, enum
 * and data type XML text from GOTLocator into dom4j root elements. It then walks the layer chain
 * from the root layer upward, groups the tables by layer and by solution, plugin or extension, and
 * hands each group to a printer that emits one block per table, sorted by name. The Excel path
 * shares the row cursor line and three cell styles across its helpers, so these must be set up
 * before any table is printed.
 */
package info.dravedor.got.tool;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTLocator;
import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.gdt.util.SWTUtils;

import info.dravedor.got.util.GOTMessageDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xwpf.usermodel.BreakClear;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblLayoutType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTVerticalJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblLayoutType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STVerticalJc;

/**
 * Dialog whose open call runs its own event loop until the shell is disposed, which happens only
 * on cancel or after a successful export.
 */
public class ExportDictionary extends Dialog {

	public Shell shell;
	protected Object result;
	private Button NeedEnumDetail;
	private Button NeedDefaultFile;
	private Button NeedLayerInfo;
	private Label ExportType;
	private Label ExportConfig;
	private Label ExportConfig1;
	private Label ExportConfig2;
	private Button AsExcel;
	private Button AsWord;
	private Button confirm;
	/**
	 * Index of the next Excel row to create. It starts at 1 because row 0 holds the header.
	 * excelCreateRow writes at this index, and every caller increments it right after.
	 */
	private int line = 1;
	/**
	 * Cell styles built per workbook in exportAsExcel. excelCreateRow gives cellStyle to every
	 * column but the last, which gets leftStyle; cellHead styles only the header row. Styles
	 * belong to one workbook, so they are recreated on each Excel export.
	 */
	private CellStyle cellStyle;
	private CellStyle leftStyle;
	private CellStyle cellHead;

	/**
	 * Parsed root elements keyed by the GOTLocator map keys and filled by init. Tables drive the
	 * output; enums and data types are looked up by refentityid to supply labels, sizes, enum
	 * items and component parts.
	 */
	private Map<String, Element> tableEntitys;
	private Map<String, Element> enumEntitys;
	private Map<String, Element> dateTypeEntitys;

	public ExportDictionary(Shell parent, int style) {
		super(parent, style);
		setText("导出数据字典");
	}

	/**
	 * Builds the widgets, shows the shell and pumps the parent display's events until the shell is
	 * disposed. The call therefore returns only after the user cancels or an export succeeds.
	 */
	public Object open() {
		createContents();
		this.shell.open();
		this.shell.layout();
		Display display = getParent().getDisplay();
		while (!this.shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return this.result;
	}

	/**
	 * Each label sits to the left of its checkbox, and the rows are chained top to bottom with
	 * FormAttachments. The three option boxes start checked and both format boxes start unchecked,
	 * so confirm starts disabled.
	 */
	private void createContents() {
		this.shell = new Shell(getParent(), getStyle());
		// Sizes and offsets all pass through SWTUtils.zoom, so the whole layout scales together.
		this.shell.setSize(SWTUtils.zoom(300), SWTUtils.zoom(220));
		this.shell.setText(getText());
		this.shell.setLayout(new FormLayout());
		this.shell.setLocation(SWTUtils.zoom(400), SWTUtils.zoom(300));
		this.ExportConfig = new Label(shell, SWT.NONE);
		this.ExportConfig.setText("导出枚举项: ");
		FormData formdata = new FormData();
		formdata.left = new FormAttachment(0, SWTUtils.zoom(20));
		formdata.top = new FormAttachment(0, SWTUtils.zoom(10));
		this.ExportConfig.setLayoutData(formdata);
		this.NeedEnumDetail = new Button(shell, SWT.CHECK);
		formdata = new FormData();
		formdata.left = new FormAttachment(this.ExportConfig, SWTUtils.zoom(10), SWT.RIGHT);
		formdata.top = new FormAttachment(this.ExportConfig, 0, SWT.TOP);
		this.NeedEnumDetail.setLayoutData(formdata);
		this.NeedEnumDetail.setSelection(true);
		this.ExportConfig1 = new Label(shell, SWT.NONE);
		this.ExportConfig1.setText("显示层信息:  ");
		formdata = new FormData();
		// Each later label is right-aligned to the label above it, which lines up the checkboxes
		// in one column.
		formdata.right = new FormAttachment(this.ExportConfig, 0, SWT.RIGHT);
		formdata.top = new FormAttachment(this.ExportConfig, SWTUtils.zoom(15), SWT.BOTTOM);
		this.ExportConfig1.setLayoutData(formdata);
		this.NeedLayerInfo = new Button(shell, SWT.CHECK);
		formdata = new FormData();
		formdata.left = new FormAttachment(this.ExportConfig1, SWTUtils.zoom(10), SWT.RIGHT);
		formdata.top = new FormAttachment(this.ExportConfig1, 0, SWT.TOP);
		this.NeedLayerInfo.setLayoutData(formdata);
		this.NeedLayerInfo.setSelection(true);
		this.ExportConfig2 = new Label(shell, SWT.NONE);
		this.ExportConfig2.setText("RecordCM: ");
		formdata = new FormData();
		formdata.right = new FormAttachment(this.ExportConfig1, 0, SWT.RIGHT);
		formdata.top = new FormAttachment(this.ExportConfig1, SWTUtils.zoom(15), SWT.BOTTOM);
		this.ExportConfig2.setLayoutData(formdata);
		this.NeedDefaultFile = new Button(shell, SWT.CHECK);
		formdata = new FormData();
		formdata.left = new FormAttachment(this.ExportConfig2, SWTUtils.zoom(10), SWT.RIGHT);
		formdata.top = new FormAttachment(this.ExportConfig2, 0, SWT.TOP);
		this.NeedDefaultFile.setLayoutData(formdata);
		this.NeedDefaultFile.setSelection(true);
		this.ExportType = new Label(shell, SWT.NONE);
		this.ExportType.setText("文件格式: ");
		formdata = new FormData();
		formdata.right = new FormAttachment(this.ExportConfig2, 0, SWT.RIGHT);
		formdata.top = new FormAttachment(this.ExportConfig2, SWTUtils.zoom(15), SWT.BOTTOM);
		this.ExportType.setLayoutData(formdata);
		this.AsExcel = new Button(shell, SWT.CHECK);
		this.AsExcel.setText("Excel");
		formdata = new FormData();
		formdata.left = new FormAttachment(this.ExportType, SWTUtils.zoom(10), SWT.RIGHT);
		formdata.top = new FormAttachment(this.ExportType, 0, SWT.TOP);
		this.AsExcel.setLayoutData(formdata);
		this.AsWord = new Button(shell, SWT.CHECK);
		this.AsWord.setText("Word");
		formdata = new FormData();
		formdata.left = new FormAttachment(this.AsExcel, SWTUtils.zoom(20), SWT.RIGHT);
		formdata.top = new FormAttachment(this.AsExcel, 0, SWT.TOP);
		this.AsWord.setLayoutData(formdata);
		this.confirm = new Button(shell, SWT.FLAT);
		this.confirm.setText("确定");
		formdata = new FormData(SWTUtils.zoom(75), SWTUtils.zoom(32));
		formdata.bottom = new FormAttachment(100, SWTUtils.zoom(-10));
		formdata.left = new FormAttachment(0, SWTUtils.zoom(40));
		this.confirm.setLayoutData(formdata);
		// Stays disabled until at least one format is checked; the two format listeners below keep
		// it in step.
		this.confirm.setEnabled(false);
		Button cancel = new Button(shell, SWT.FLAT);
		cancel.setText("取消");
		formdata = new FormData(SWTUtils.zoom(75), SWTUtils.zoom(32));
		formdata.top = new FormAttachment(this.confirm, 0, SWT.TOP);
		formdata.right = new FormAttachment(100, SWTUtils.zoom(-40));
		cancel.setLayoutData(formdata);
		
		// Both format listeners apply the same rule: confirm is enabled exactly when Excel, Word
		// or both are checked.
		this.AsExcel.addListener(SWT.Selection, new Listener() {	
			public void handleEvent(Event event) {
				if (!AsExcel.getSelection() && !AsWord.getSelection()) {
					confirm.setEnabled(false);
				}else{
					confirm.setEnabled(true);
				}
			}
		});
		
		this.AsWord.addListener(SWT.Selection, new Listener() {	
			public void handleEvent(Event event) {
				if (!AsExcel.getSelection() && !AsWord.getSelection()) {
					confirm.setEnabled(false);
				}else{
					confirm.setEnabled(true);
				}
			}
		});
		
		this.confirm.addListener(SWT.Selection, new Listener() {	
			public void handleEvent(Event event) {
				// A cancelled or blank folder choice does nothing and leaves the dialog open.
				DirectoryDialog directory = new DirectoryDialog(shell);
				String path = directory.open();
				if(StringUtils.isNotBlank(path)){
					try {
						// Excel is written before Word when both are checked. If Excel throws,
						// Word is not attempted, the failure alert is shown and the dialog stays
						// open for another try.
						if(AsExcel.getSelection()){
							exportAsExcel(path);
						}
						if(AsWord.getSelection()){
							exportAsWord(path);
						}
						// Reached only after every selected format was written; the shell is then
						// disposed, which ends the loop in open.
						GOTMessageDialog.info("完成导出");
						shell.dispose();
					} catch (IOException e) {
						GOTMessageDialog.alert("导出失败");
					} catch (DocumentException e) {
						GOTMessageDialog.alert("导出失败");
					}
				}
			}
		});
		cancel.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				shell.dispose();
			}
		});
	}
	
	/**
	 * Rebuilds the three lookup maps from scratch. A DocumentException from any single document
	 * aborts the whole export. Both exports call this, so an Excel-then-Word run parses everything
	 * twice and each file reflects the data at its own start.
	 */
	public void init() throws DocumentException{
		// Reset so row numbering restarts just below the header for each new workbook.
		line = 1;
		tableEntitys = new HashMap<String, Element>();
		enumEntitys = new HashMap<String, Element>();
		dateTypeEntitys = new HashMap<String, Element>();
		
		// One GOTLocator lookup per entity kind. Each map value is XML text, and only its root
		// element is kept under the same key.
		Map<String, String> tableMaps = ((GOTLocator) ObjectContainer.getInstance(GOTLocator.class)).getEntityDocumentMap(EntityType.Table);
		Map<String, String> enumMaps = ((GOTLocator) ObjectContainer.getInstance(GOTLocator.class)).getEntityDocumentMap(EntityType.Enum);
		Map<String, String> dataTypeMaps = ((GOTLocator) ObjectContainer.getInstance(GOTLocator.class)).getEntityDocumentMap(EntityType.DataType);
		for (String key : tableMaps.keySet()) {
			Document document = DocumentHelper.parseText(tableMaps.get(key));
			Element value = document.getRootElement();
			tableEntitys.put(key, value);
		}
		for (String key : enumMaps.keySet()) {
			Document document = DocumentHelper.parseText(enumMaps.get(key));
			Element value = document.getRootElement();
			enumEntitys.put(key, value);
		}
		for (String key : dataTypeMaps.keySet()) {
			Document document = DocumentHelper.parseText(dataTypeMaps.get(key));
			Element value = document.getRootElement();
			dateTypeEntitys.put(key, value);
		}
	}
	
	public void exportAsExcel(String path) throws IOException, DocumentException {
		init();
		// The name is a fixed prefix plus SysDateHelper.today(). Two exports into the same folder
		// on the same day write to the same file, and FileOutputStream replaces its contents.
		String excelName = "数据字典"+SysDateHelper.today();
		String filePath = path+"/"+excelName+".xls";
		File file = new File(filePath);
		OutputStream outputStream = new FileOutputStream(file);
		HSSFWorkbook workbook = new HSSFWorkbook();
		// 设置默认字体样式
		Font font = workbook.getFontAt((short) 0);
		font.setFontName("微软雅黑");
		// 创建sheet
		HSSFSheet sheet = workbook.createSheet("数据字典");
		// Row heights are in twentieths of a point, so 400 gives 20-point rows.
		sheet.setDefaultRowHeight((short) 400);
		
		// All three styles share the same numeric alignment and border codes. cellHead adds a grey
		// solid fill and a bold font. leftStyle differs only in its horizontal alignment code and
		// is used for the long remark column.
		cellStyle = workbook.createCellStyle();
		cellStyle.setAlignment((short) 2);
		cellStyle.setVerticalAlignment((short) 1);
		cellStyle.setBorderBottom((short) 1);
		cellStyle.setBorderLeft((short) 1);
		cellStyle.setBorderTop((short) 1);
		cellStyle.setBorderRight((short) 1);
		
		cellHead = workbook.createCellStyle();
		cellHead.setAlignment((short) 2);
		cellHead.setVerticalAlignment((short) 1);
		cellHead.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
		cellHead.setFillPattern((short) 1);
		cellHead.setBorderBottom((short) 1);
		cellHead.setBorderLeft((short) 1);
		cellHead.setBorderTop((short) 1);
		cellHead.setBorderRight((short) 1);
		Font font2 = workbook.createFont();
		font2.setBold(true);
		font2.setFontName("微软雅黑");
		cellHead.setFont(font2);
		
		leftStyle = workbook.createCellStyle();
		leftStyle.setAlignment((short) 1);
		leftStyle.setVerticalAlignment((short) 1);
		leftStyle.setBorderBottom((short) 1);
		leftStyle.setBorderLeft((short) 1);
		leftStyle.setBorderTop((short) 1);
		leftStyle.setBorderRight((short) 1);
		// 设置列
		if(NeedLayerInfo.getSelection()){
			sheet.setColumnWidth(0, 256 * 8);
			sheet.setColumnWidth(1, 256 * 18);
			sheet.setColumnWidth(2, 256 * 18);
			sheet.setColumnWidth(3, 256 * 25);
			sheet.setColumnWidth(4, 256 * 16);
			sheet.setColumnWidth(5, 256 * 25);
			sheet.setColumnWidth(6, 256 * 16);
			sheet.setColumnWidth(7, 256 * 12);
			sheet.setColumnWidth(8, 256 * 12);
			sheet.setColumnWidth(9, 256 * 10);
			sheet.setColumnWidth(10, 256 * 12);
			sheet.setColumnWidth(11, 256 * 60);
			sheet.createFreezePane(0, 1, 0, 1);
			// 添加表头
			HSSFRow row = sheet.createRow(0);
			row.createCell(0).setCellValue("层");
			row.createCell(1).setCellValue("方案|扩展");
			row.createCell(2).setCellValue("插件");
			row.createCell(3).setCellValue("表名");
			row.createCell(4).setCellValue("表标签");
			row.createCell(5).setCellValue("字段名");
			row.createCell(6).setCellValue("字段标签");
			row.createCell(7).setCellValue("字段类型");
			row.createCell(8).setCellValue("长度/精度");
			row.createCell(9).setCellValue("是否必填");
			row.createCell(10).setCellValue("默认值");
			row.createCell(11).setCellValue("备注");
			row.getCell(0).setCellStyle(cellHead);
			row.getCell(1).setCellStyle(cellHead);
			row.getCell(2).setCellStyle(cellHead);
			row.getCell(3).setCellStyle(cellHead);
			row.getCell(4).setCellStyle(cellHead);
			row.getCell(5).setCellStyle(cellHead);
			row.getCell(6).setCellStyle(cellHead);
			row.getCell(7).setCellStyle(cellHead);
			row.getCell(8).setCellStyle(cellHead);
			row.getCell(9).setCellStyle(cellHead);
			row.getCell(10).setCellStyle(cellHead);
			row.getCell(11).setCellStyle(cellHead);
		}else{
			// Without layer info the three layer columns are dropped, giving nine columns.
			// excelCreateRow, printExcelLine and the merge step in printExcelTable must use the
			// same column layout for each mode.
			sheet.setColumnWidth(0, 256 * 25);
			sheet.setColumnWidth(1, 256 * 25);
			sheet.setColumnWidth(2, 256 * 25);
			sheet.setColumnWidth(3, 256 * 16);
			sheet.setColumnWidth(4, 256 * 12);
			sheet.setColumnWidth(5, 256 * 12);
			sheet.setColumnWidth(6, 256 * 10);
			sheet.setColumnWidth(7, 256 * 12);
			sheet.setColumnWidth(8, 256 * 60);
			sheet.createFreezePane(0, 1, 0, 1);
			// 添加表头
			HSSFRow row = sheet.createRow(0);
			row.createCell(0).setCellValue("表名");
			row.createCell(1).setCellValue("表标签");
			row.createCell(2).setCellValue("字段名");
			row.createCell(3).setCellValue("字段标签");
			row.createCell(4).setCellValue("字段类型");
			row.createCell(5).setCellValue("长度/精度");
			row.createCell(6).setCellValue("是否必填");
			row.createCell(7).setCellValue("默认值");
			row.createCell(8).setCellValue("备注");
			row.getCell(0).setCellStyle(cellHead);
			row.getCell(1).setCellStyle(cellHead);
			row.getCell(2).setCellStyle(cellHead);
			row.getCell(3).setCellStyle(cellHead);
			row.getCell(4).setCellStyle(cellHead);
			row.getCell(5).setCellStyle(cellHead);
			row.getCell(6).setCellStyle(cellHead);
			row.getCell(7).setCellStyle(cellHead);
			row.getCell(8).setCellStyle(cellHead);
		}
		// Walks the layers from the root upward. Each layer's tables are printed before those of
		// the next layer, so the sheet is grouped in chain order.
		Set<String> keyset = tableEntitys.keySet();
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layerDefination = layerDefinationManager.getRootLayer();
		while (layerDefination != null) {
			String layerName = layerDefination.getLayerName();
			// app layer: one group per solution. A table belongs to a solution when its id, cut at
			// the last dot, equals the solution name and it was last modified in this layer. For
			// example, id A.B.C gives A.B, and id A stays A.
			if ("app".equals(layerName)) {
				SolutionDefinitionManager solutionDefinitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
				List<SolutionDefinition> solutions = solutionDefinitionManager.getSolutions();
				for (SolutionDefinition solutionDefinition : solutions) {
					List<Element> solutionElemnts = new ArrayList<>();
					for (String key : keyset) {
						Element item = tableEntitys.get(key);
						String modifiedLayer = item.attributeValue("modifiedLayer");
						String id = item.attributeValue("id");
						if (id.contains(".")) {
							id = id.substring(0, id.lastIndexOf("."));
						}
						if (id != null && id.equals(solutionDefinition.getSolutionName())
								&& (modifiedLayer != null && modifiedLayer.equals(layerName))) {
							solutionElemnts.add(item);
						}
					}
					// Called for every solution, even when its group is empty; an empty list
					// prints nothing.
					printExcelTable(sheet, solutionElemnts, layerName, solutionDefinition.getSolutionName(), "");
				}
			}else if("plg".equals(layerName)){
				SolutionPluginDefinitionManager pluginDefinitionManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
				List<SolutionPluginDefinition> solutionPlugins = pluginDefinitionManager.getSolutionPlugins();
				for (SolutionPluginDefinition solutionPlugin : solutionPlugins) {
					List<Element> solutionElemnts = new ArrayList<>();
					for (String key : keyset) {
						Element item = tableEntitys.get(key);
						String modifiedLayer = item.attributeValue("modifiedLayer");
						String id = item.attributeValue("id");
						if (id.contains(".")) {
							id = id.substring(0, id.lastIndexOf("."));
						}
						if (id != null && id.equals(solutionPlugin.getName())
								&& (modifiedLayer != null && modifiedLayer.equals(layerName))) {
							solutionElemnts.add(item);
						}
					}
					printExcelTable(sheet, solutionElemnts, layerName, solutionPlugin.getSolutionName(), solutionPlugin.getName());
				}
			}else if("ext".equals(layerName)){
				SolutionExtensionDefinitionManager extensionDefinitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
				List<SolutionExtensionDefinition> solutionExtensions = extensionDefinitionManager.getSolutionExtensions();
				for (SolutionExtensionDefinition solutionExtension : solutionExtensions) {
					List<Element> solutionElemnts = new ArrayList<>();
					for (String key : keyset) {
						Element item = tableEntitys.get(key);
						String modifiedLayer = item.attributeValue("modifiedLayer");
						if("ext".equals(modifiedLayer)){
							String createdLayer = item.attributeValue("createdLayer");
							String id = item.attributeValue("id");
							if (id.contains(".")) {
								id = id.substring(0, id.lastIndexOf("."));
							}
							if("plg".equals(createdLayer)){
								SolutionPluginDefinitionManager pluginDefinitionManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
								SolutionPluginDefinition solutionPlugin = pluginDefinitionManager.getSolutionPlugin(id);
								id = solutionPlugin.getSolutionName();
							}
							if (id != null && id.equals(solutionExtension.getSolutionName())) {
								solutionElemnts.add(item);
							}
						}
					}
					// Names are passed empty because printExcelTable derives the solution and
					// plugin per table for ext when layer columns are shown.
					printExcelTable(sheet, solutionElemnts, layerName, "", "");
				}
			}else{
				// Any other layer: every table whose modifiedLayer equals this layer name, printed
				// in one group with no solution or plugin.
				List<Element> elements = new ArrayList<>();
				for (String key : keyset) {
					Element item = tableEntitys.get(key);
					String modifiedLayer = item.attributeValue("modifiedLayer");
					if (modifiedLayer != null && modifiedLayer.equals(layerName)) {
						elements.add(item);
					}
				}
				printExcelTable(sheet, elements, layerName, "", "");
			}
			String upperLayer = layerDefination.getUpperLayer();
			// Stops when the upper layer is blank or is the sentinel name that marks the top of
			// the chain. Otherwise the walk moves to that upper layer.
			if (!StringUtils.isNotBlank(upperLayer) || "Dravedor_ERP_No_More_Layer".equals(upperLayer)) {
				break;
			}
			layerDefination = layerDefinationManager.getLayer(upperLayer);
		}
		// Writes the finished workbook, then closes the workbook and the stream in that order.
		workbook.setActiveSheet(0);
		workbook.write(outputStream);
		workbook.close();
		outputStream.close();
	}

	/**
	 * Prints one block per table, sorted in place by name; every table needs a name attribute for
	 * the comparator. The first row carries the table columns and the first field, and each
	 * further field or component part adds a row. fieldSum counts the rows of the current table,
	 * so the table columns can be merged across them afterwards.
	 */
	private void printExcelTable(HSSFSheet sheet, List<Element> elements, String layerName, String solutionName,
			String pluginName) {
		elements.sort(new Comparator<Element>() {
			@Override
			public int compare(Element o1, Element o2) {
				return o1.attributeValue("name").compareTo(o2.attributeValue("name"));
			}
		});
		for (Element element : elements) {
			int fieldSum = 0;
			// The table's first row exists before any field is read. A table with no printed
			// fields still gets one row, holding only its table columns.
			HSSFRow row1 = excelCreateRow(sheet);
			line++;
			String tableLabel = GOTHelp.getPPAttValue(element, "Name", "Label");
			if(NeedLayerInfo.getSelection()){
				// For ext the passed names are empty, so they are derived per table. A table
				// created in plg takes both names from its plugin definition; any other table
				// takes the id prefix as the solution and no plugin.
				if("ext".equals(layerName)){
					String createdLayer = element.attributeValue("createdLayer");
					String id = element.attributeValue("id");
					if (id.contains(".")) {
						id = id.substring(0, id.lastIndexOf("."));
					}
					if("plg".equals(createdLayer)){
						SolutionPluginDefinitionManager pluginDefinitionManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
						SolutionPluginDefinition solutionPlugin = pluginDefinitionManager.getSolutionPlugin(id);
						solutionName = solutionPlugin.getSolutionName();
						pluginName = solutionPlugin.getName();
					}else{
						solutionName = id;
						pluginName = "";
					}
				}
				row1.getCell(0).setCellValue(layerName);
				row1.getCell(1).setCellValue(solutionName);
				row1.getCell(2).setCellValue(pluginName);
				row1.getCell(3).setCellValue(element.attributeValue("name"));
				row1.getCell(4).setCellValue(tableLabel);
			} else {
				row1.getCell(0).setCellValue(element.attributeValue("name"));
				row1.getCell(1).setCellValue(tableLabel);
			}
			
			// Field definitions are read in document order from the TableFields child.
			List<Element> tableFields = element.selectNodes("./TableFields/TableField");
			for (Element tableField : tableFields) {
				String fieldName = tableField.attributeValue("name");
				String type = tableField.attributeValue("type");

				String fiellLabel = "";
				String stringSize = "";
				String NotNull = "";
				String Default = "";
				String Label = "";

				NotNull = GOTHelp.getPPAttValue(tableField, "Name",
						"NotNull");
				// When the RecordCM box is unchecked, the eight record-management fields such as
				// CreatedDate, RecVersion and RecId are left out entirely, and no row is made for
				// them.
				if (!NeedDefaultFile.getSelection()
						&& (("CreatedDate".equals(fieldName)) || ("CreatedTime".equals(fieldName))
								|| ("CreatedBy".equals(fieldName)) || ("ModifiedDate".equals(fieldName))
								|| ("ModifiedTime".equals(fieldName)) || ("ModifiedBy".equals(fieldName))
								|| ("RecVersion".equals(fieldName)) || ("RecId".equals(fieldName)))) {
					continue;
				}
				// The Extends property's refentityid is looked up in the enum map for Enum fields
				// and in the data type map for all other types. A blank id or an unknown key
				// leaves extendEle null, and the field then uses only its own properties.
				Element Extend = GOTHelp.getPPAttElement(tableField, "Name", "Extends");
				Element extendEle = null;
				if(Extend != null){
					String refentityid = Extend.attributeValue("refentityid");
					if(StringUtils.isNotBlank(refentityid)){
						if("Enum".equals(tableField.attributeValue("type"))){
							extendEle = enumEntitys.get(refentityid);
						}else{
							extendEle = dateTypeEntitys.get(refentityid);
						}
					}
				}
				// A Component field whose data type is found expands into one row per
				// DataTypeArrayItem, named field_part. For example, field Price with part Unit
				// gives Price_Unit. Label, type and size come from the part's data type, while
				// NotNull is the component field's own. Items with a blank RefDataType id are
				// skipped.
				if("Component".equals(type) && extendEle != null){
					List<Element> dataTypeArrayItems = extendEle.selectNodes("./DataTypeArray/DataTypeArrayItem");
					for (Element dataTypeArrayItem : dataTypeArrayItems) {
						Element refDataType = GOTHelp.getPPAttElement(dataTypeArrayItem, "Name", "RefDataType");
						String refId = refDataType.attributeValue("refentityid");
						if(StringUtils.isBlank(refId)){
							continue;
						}
						Element refEntity = dateTypeEntitys.get(refId);
						String refName = refEntity.attributeValue("name");
						fiellLabel = GOTHelp.getPPAttValue(refEntity, "Name", "Label");
						type = refEntity.attributeValue("type");
						if("Decimal".equals(type)){
							stringSize = GOTHelp.getPPAttValue(refEntity, "Name", "NumOfDecimals");
						}else if("String".equals(type)){
							stringSize = GOTHelp.getPPAttValue(refEntity, "Name", "StringSize");
						}

						// The first printed line reuses the row made for the table. Later lines
						// get a new row and advance line, which keeps fieldSum equal to the number
						// of rows this table uses.
						if (fieldSum >= 1) {
							row1 = excelCreateRow(sheet);
							line++;
						}
						fieldSum++;
						printExcelLine(row1,fieldName+"_"+refName, fiellLabel, type, stringSize, NotNull, Default, "");
					}
				} else {
					// Plain field: the label comes from the field itself, then from the extended
					// type's label, then from the extended type's name. Size is read only for
					// Decimal (number of decimals) and String (string size), again falling back to
					// the extended type.
					fiellLabel = GOTHelp.getPPAttValue(tableField, "Name", "Label");
					if(StringUtils.isBlank(fiellLabel) && extendEle != null){
						fiellLabel = GOTHelp.getPPAttValue(extendEle, "Name", "Label");
						if(StringUtils.isBlank(fiellLabel)){
							fiellLabel = extendEle.attributeValue("name");
						}
					}
					if("Decimal".equals(type)){
						stringSize = GOTHelp.getPPAttValue(tableField, "Name", "NumOfDecimals");
						if(StringUtils.isBlank(stringSize) && extendEle != null){
							stringSize = GOTHelp.getPPAttValue(extendEle, "Name", "NumOfDecimals");
						}
					}
					if("String".equals(type)){
						stringSize = GOTHelp.getPPAttValue(tableField, "Name", "StringSize");
						if(StringUtils.isBlank(stringSize) && extendEle != null){
							stringSize = GOTHelp.getPPAttValue(extendEle, "Name", "StringSize");
						}
					}

					Default = GOTHelp.getPPAttValue(tableField, "Name", "Default");

					// With the enum option on, an Enum field's remark lists the labels of all its
					// enum items in document order, joined by the separator.
					if (NeedEnumDetail.getSelection()) {
						if ("Enum".equals(tableField.attributeValue("type")) && extendEle != null) {
							List<Element> EnumItems = extendEle.elements("EnumItem");
							Label = "";
							for (Element EnumItem : EnumItems) {
								if (Label != "") {
									Label += "、";
								}
								Label += GOTHelp.getPPAttValue(EnumItem, "Name", "Label");
							}
						}
					}

					if (fieldSum >= 1) {
						row1 = excelCreateRow(sheet);
						line++;
					}
					fieldSum++;
					printExcelLine(row1, fieldName, fiellLabel, type, stringSize, NotNull, Default, Label);
				}
			}
			// Merges the table-level columns over all rows of this table. Example: line is 5
			// before the table and three fields print on rows 5, 6 and 7, leaving line at 8 and
			// fieldSum at 3. The merge then covers rows 8-3=5 to 7. A one-row table needs no
			// merge.
			if (fieldSum > 1) {
				sheet.addMergedRegion(new CellRangeAddress(line - fieldSum, line - 1, 0, 0));
				sheet.addMergedRegion(new CellRangeAddress(line - fieldSum, line - 1, 1, 1));
				if(NeedLayerInfo.getSelection()){
					sheet.addMergedRegion(new CellRangeAddress(line - fieldSum, line - 1, 2, 2));
					sheet.addMergedRegion(new CellRangeAddress(line - fieldSum, line - 1, 3, 3));
					sheet.addMergedRegion(new CellRangeAddress(line - fieldSum, line - 1, 4, 4));
				}
			}
		}
	}
	
	/**
	 * Creates a row at the current line with every column pre-styled, so later getCell calls on it
	 * find a cell. It does not advance line; callers do that.
	 */
	private HSSFRow excelCreateRow(HSSFSheet sheet){
		HSSFRow row1 = sheet.createRow(line);
		if(NeedLayerInfo.getSelection()){
			row1.createCell(0).setCellStyle(cellStyle);
			row1.createCell(1).setCellStyle(cellStyle);
			row1.createCell(2).setCellStyle(cellStyle);
			row1.createCell(3).setCellStyle(cellStyle);
			row1.createCell(4).setCellStyle(cellStyle);
			row1.createCell(5).setCellStyle(cellStyle);
			row1.createCell(6).setCellStyle(cellStyle);
			row1.createCell(7).setCellStyle(cellStyle);
			row1.createCell(8).setCellStyle(cellStyle);
			row1.createCell(9).setCellStyle(cellStyle);
			row1.createCell(10).setCellStyle(cellStyle);
			row1.createCell(11).setCellStyle(leftStyle);
		}else{
			row1.createCell(0).setCellStyle(cellStyle);
			row1.createCell(1).setCellStyle(cellStyle);
			row1.createCell(2).setCellStyle(cellStyle);
			row1.createCell(3).setCellStyle(cellStyle);
			row1.createCell(4).setCellStyle(cellStyle);
			row1.createCell(5).setCellStyle(cellStyle);
			row1.createCell(6).setCellStyle(cellStyle);
			row1.createCell(7).setCellStyle(cellStyle);
			row1.createCell(8).setCellStyle(leftStyle);
		}
		return row1;
	}

	/**
	 * Fills the field columns of a row, shifted three columns right when layer info is shown. The
	 * required column gets the yes or no text only for the exact strings true and false; any other
	 * value leaves it empty.
	 */
	private void printExcelLine(HSSFRow row1, String fieldName, String fiellLabel, String type, String stringSize,
			String notNull, String default1, String label) {
		if(NeedLayerInfo.getSelection()){
			row1.getCell(5).setCellValue(fieldName);
			row1.getCell(6).setCellValue(fiellLabel);
			row1.getCell(7).setCellValue(type);
			row1.getCell(8).setCellValue(stringSize);
			if ("true".equals(notNull)) {
				row1.getCell(9).setCellValue("是");
			} else if ("false".equals(notNull)) {
				row1.getCell(9).setCellValue("否");
			}
			row1.getCell(10).setCellValue(default1);
			row1.getCell(11).setCellValue(label);
		}else{
			row1.getCell(2).setCellValue(fieldName);
			row1.getCell(3).setCellValue(fiellLabel);
			row1.getCell(4).setCellValue(type);
			row1.getCell(5).setCellValue(stringSize);
			if ("true".equals(notNull)) {
				row1.getCell(6).setCellValue("是");
			} else if ("false".equals(notNull)) {
				row1.getCell(6).setCellValue("否");
			}
			row1.getCell(7).setCellValue(default1);
			row1.getCell(8).setCellValue(label);
		}
	}
	
	/**
	 * Word counterpart of exportAsExcel, with the same init, layer walk and grouping. Each group
	 * goes to printWordTabel, and the .docx, named with today's date, is written only after every
	 * layer is processed.
	 */
	public void exportAsWord(String path) throws IOException, DocumentException{
		init();
		XWPFDocument document = new XWPFDocument();
		XWPFParagraph titleParagraph = document.createParagraph();
		titleParagraph.setAlignment(ParagraphAlignment.CENTER);
		XWPFRun titleParagraphRun = titleParagraph.createRun();
		titleParagraphRun.setText("数据字典");
		titleParagraphRun.setFontFamily("黑体");
		titleParagraphRun.setFontSize(20);
		Set<String> keyset=tableEntitys.keySet();
		LayerDefinationManager layerDefinationManager=ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layerDefination=layerDefinationManager.getRootLayer();
		while(layerDefination!=null){
			String layerName=layerDefination.getLayerName();
			// Grouping rules match the Excel export: the id cut at the last dot must equal the
			// solution name, and the table must be last modified in this layer.
			if("app".equals(layerName)){
				SolutionDefinitionManager solutionDefinitionManager=ObjectContainer.getInstance(SolutionDefinitionManager.class);
				List<SolutionDefinition> solutions=solutionDefinitionManager.getSolutions();
				for (SolutionDefinition solutionDefinition:solutions) {
					List<Element> solutionElemnts=new ArrayList<>();
					for(String key:keyset){
						Element item=tableEntitys.get(key);
						String modifiedLayer=item.attributeValue("modifiedLayer");
						String id=item.attributeValue("id");
						if(id.contains(".")){
							id=id.substring(0, id.lastIndexOf("."));
						}
						if(id!=null && id.equals(solutionDefinition.getSolutionName()) && (modifiedLayer != null && modifiedLayer.equals(layerName))){
							solutionElemnts.add(item);
						}
					}
					printWordTabel(document,solutionElemnts,layerName,solutionDefinition.getSolutionName(),"");
				}
			}else if("plg".equals(layerName)){
				SolutionPluginDefinitionManager pluginDefinitionManager=ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
				List<SolutionPluginDefinition> solutionPlugins=pluginDefinitionManager.getSolutionPlugins();
				for (SolutionPluginDefinition solutionPlugin:solutionPlugins) {
					List<Element> solutionElemnts=new ArrayList<>();
					for(String key:keyset){
						Element item=tableEntitys.get(key);
						String modifiedLayer=item.attributeValue("modifiedLayer");
						String id=item.attributeValue("id");
						if(id.contains(".")){
							id=id.substring(0, id.lastIndexOf("."));
						}
						if(id!=null && id.equals(solutionPlugin.getName()) && (modifiedLayer != null && modifiedLayer.equals(layerName))){
							solutionElemnts.add(item);
						}
					}
					printWordTabel(document, solutionElemnts, layerName, solutionPlugin.getSolutionName(), solutionPlugin.getName());
				}
			}else if("ext".equals(layerName)){
				SolutionExtensionDefinitionManager extensionDefinitionManager=ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
				List<SolutionExtensionDefinition> solutionExtensions=extensionDefinitionManager.getSolutionExtensions();
				for (SolutionExtensionDefinition solutionExtension:solutionExtensions) {
					List<Element> solutionElemnts=new ArrayList<>();
					for(String key:keyset){
						Element item=tableEntitys.get(key);
						String modifiedLayer=item.attributeValue("modifiedLayer");
						if("ext".equals(modifiedLayer)){
							String createdLayer=item.attributeValue("createdLayer");
							String id=item.attributeValue("id");
							if(id.contains(".")){
								id=id.substring(0, id.lastIndexOf("."));
							}
							if("plg".equals(createdLayer)){
								SolutionPluginDefinitionManager pluginDefinitionManager=ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
								SolutionPluginDefinition solutionPlugin = pluginDefinitionManager.getSolutionPlugin(id);
								id=solutionPlugin.getSolutionName();
							}
							if(id!=null && id.equals(solutionExtension.getSolutionName())){
								solutionElemnts.add(item);
							}
						}
					}
					printWordTabel(document, solutionElemnts, layerName, "", "");
				}
			}else{
				List<Element> elements=new ArrayList<>();
				for(String key:keyset){
					Element item=tableEntitys.get(key);
					String modifiedLayer=item.attributeValue("modifiedLayer");
					if(modifiedLayer != null && modifiedLayer.equals(layerName)){
						elements.add(item);
					}
				}
				printWordTabel(document, elements, layerName, "", "");
			}
			String upperLayer=layerDefination.getUpperLayer();
			// Same stop rule as the Excel walk: a blank upper layer or the sentinel name ends the
			// chain.
			if(!StringUtils.isNotBlank(upperLayer) || "Dravedor_ERP_No_More_Layer".equals(upperLayer)){
				break;
			}else {
				layerDefination=layerDefinationManager.getLayer(upperLayer);
			}
		}

		String wordName = "数据字典"+SysDateHelper.today();
		// Writing to the same folder twice on one day replaces the earlier file of the same name.
		File file=new File(path+"/"+wordName+".docx");
		FileOutputStream fileOutputStream=new FileOutputStream(file);
		document.write(fileOutputStream);
		fileOutputStream.close();
	}

	/**
	 * Each table becomes a heading paragraph, an optional layer line, a seven-column table with a
	 * coloured header row and banded data rows, and a break paragraph. There is no row cursor and
	 * no merging. Every field line, and each component part, is appended as a row of its own.
	 */
	private void printWordTabel(XWPFDocument document, List<Element> elements, String layerName, String solutionName, String pluginName) {
		elements.sort(new Comparator<Element>() {
			@Override
			public int compare(Element o1, Element o2) {
				return o1.attributeValue("name").compareTo(o2.attributeValue("name"));
			}
		});
		for (Element element : elements) {
			XWPFParagraph titleParagraph = document.createParagraph();
			titleParagraph.setAlignment(ParagraphAlignment.LEFT);
			String title = element.attributeValue("name");
			String tableLabel = GOTHelp.getPPAttValue(element, "Name", "Label");
			// The heading is the table name with its label in parentheses; for example, name Order
			// and label Orders give Order(Orders).
			if (tableLabel != "") {
				title += "(" + tableLabel + ")";
			}
			XWPFRun titleParagraphRun = titleParagraph.createRun();
			titleParagraphRun.setText(title);
			titleParagraphRun.setFontFamily("黑体");
			titleParagraphRun.setColor("000000");
			titleParagraphRun.setFontSize(13);
			// The layer line is a separate paragraph. For ext, the solution and plugin are derived
			// per table exactly as in printExcelTable.
			if(NeedLayerInfo.getSelection()){
				if("ext".equals(layerName)){
					String createdLayer = element.attributeValue("createdLayer");
					String id = element.attributeValue("id");
					if (id.contains(".")) {
						id = id.substring(0, id.lastIndexOf("."));
					}
					if("plg".equals(createdLayer)){
						SolutionPluginDefinitionManager pluginDefinitionManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
						SolutionPluginDefinition solutionPlugin = pluginDefinitionManager.getSolutionPlugin(id);
						solutionName = solutionPlugin.getSolutionName();
						pluginName = solutionPlugin.getName();
					}else{
						solutionName = id;
						pluginName = "";
					}
				}
				XWPFParagraph layerInfo = document.createParagraph();
				XWPFRun layerInfoRun = layerInfo.createRun();
				layerInfoRun.setText(String.format("层:%s   方案|扩展:%s   插件:%s", layerName, solutionName, pluginName));
				layerInfoRun.setFontFamily("黑体");
				layerInfoRun.setColor("000000");
				layerInfoRun.setFontSize(12);
			}

			// The fixed layout with dxa widths makes Word keep the widths set on each cell instead
			// of fitting them to content. Widths are in twentieths of a point and add up to 9500
			// across the seven columns.
			XWPFTable table = document.createTable(); 
			CTTblWidth comTableWidth = table.getCTTbl().addNewTblPr().addNewTblW();
			comTableWidth.setType(STTblWidth.DXA);
			CTTblPr tblPr = table.getCTTbl().getTblPr();
			CTTblLayoutType tblLayout = tblPr.isSetTblLayout() ? tblPr.getTblLayout() : tblPr.addNewTblLayout();
			tblLayout.setType(STTblLayoutType.FIXED);

			// 取得第一行单元格
			XWPFTableRow row0 = table.getRow(0);
			// A new table starts with one row of one cell, and each addNewTableCell below appends
			// the next header cell, up to seven. Rows later made by table.createRow take their
			// cell count from this first row, which printWordLine relies on when it fills cells 0
			// to 6.
			row0.setHeight(450);

			XWPFParagraph xwpParagraph = row0.getCell(0).getParagraphs().get(0);
			XWPFRun run = xwpParagraph.createRun();
			run.setFontSize(11);
			// White header text, set on each header run, stands out against the header fill
			// applied in the shading loop below.
			run.setColor("FFFFFF");
			run.setFontFamily("黑体");
			run.setText("字段名");
			row0.getCell(0).getCTTc().addNewTcPr().addNewTcW().setW(BigInteger.valueOf(2000));

			row0.addNewTableCell();
			xwpParagraph = row0.getCell(1).getParagraphs().get(0);
			run = xwpParagraph.createRun();
			run.setFontSize(11);
			run.setColor("FFFFFF");
			run.setFontFamily("黑体");
			run.setText("字段标签");
			row0.getCell(1).getCTTc().addNewTcPr().addNewTcW().setW(BigInteger.valueOf(1600));
			
			row0.addNewTableCell();
			xwpParagraph = row0.getCell(2).getParagraphs().get(0);
			run = xwpParagraph.createRun();
			run.setFontSize(11);
			run.setColor("FFFFFF");
			run.setFontFamily("黑体");
			run.setText("字段类型");
			row0.getCell(2).getCTTc().addNewTcPr().addNewTcW().setW(BigInteger.valueOf(1300));
			
			row0.addNewTableCell();
			xwpParagraph = row0.getCell(3).getParagraphs().get(0);
			run = xwpParagraph.createRun();
			run.setFontSize(11);
			run.setColor("FFFFFF");
			run.setFontFamily("黑体");
			run.setText("长度精度");
			row0.getCell(3).getCTTc().addNewTcPr().addNewTcW().setW(BigInteger.valueOf(600));
			
			row0.addNewTableCell();
			xwpParagraph = row0.getCell(4).getParagraphs().get(0);
			run = xwpParagraph.createRun();
			run.setFontSize(11);
			run.setColor("FFFFFF");
			run.setFontFamily("黑体");
			run.setText("是否必填");
			row0.getCell(4).getCTTc().addNewTcPr().addNewTcW().setW(BigInteger.valueOf(600));
			
			row0.addNewTableCell();
			xwpParagraph = row0.getCell(5).getParagraphs().get(0);
			run = xwpParagraph.createRun();
			run.setFontSize(11);
			run.setColor("FFFFFF");
			run.setFontFamily("黑体");
			run.setText("默认值");
			row0.getCell(5).getCTTc().addNewTcPr().addNewTcW().setW(BigInteger.valueOf(1200));
			
			row0.addNewTableCell();
			xwpParagraph = row0.getCell(6).getParagraphs().get(0);
			run = xwpParagraph.createRun();
			run.setFontSize(11);
			run.setColor("FFFFFF");
			run.setFontFamily("黑体");
			run.setText("备注");
			row0.getCell(6).getCTTc().addNewTcPr().addNewTcW().setW(BigInteger.valueOf(2200));

			// Field handling mirrors printExcelTable, with the same skip list, Extends lookup,
			// component expansion, label and size fallbacks and enum-item remark. Each output line
			// becomes a new table row instead of a sheet row.
			List<Element> tableFields = element.selectNodes("./TableFields/TableField");
			for (Element tableField : tableFields) {
				String fieldName = tableField.attributeValue("name");// 字段名
				if (!NeedDefaultFile.getSelection() && (("CreatedDate".equals(fieldName)) || ("CreatedTime".equals(fieldName))
								|| ("CreatedBy".equals(fieldName)) || ("ModifiedDate".equals(fieldName))
								|| ("ModifiedTime".equals(fieldName)) || ("ModifiedBy".equals(fieldName))
								|| ("RecVersion".equals(fieldName)) || ("RecId".equals(fieldName)))) {
					continue;
				}
				String type = tableField.attributeValue("type");// 字段类型

				String fiellLabel = "";// 字段标签
				String stringSize = "";// 长度/精度
				String NotNull = "";// 是否必填
				String Default = "";// 默认值
				String Label = "";// 枚举值

				NotNull = GOTHelp.getPPAttValue(tableField, "Name","NotNull");
				Element Extend = GOTHelp.getPPAttElement(tableField, "Name", "Extends");
				Element extendEle = null;
				if(Extend != null){
					String refentityid = Extend.attributeValue("refentityid");
					if(StringUtils.isNotBlank(refentityid)){
						if("Enum".equals(tableField.attributeValue("type"))){
							extendEle = enumEntitys.get(refentityid);
						}else{
							extendEle = dateTypeEntitys.get(refentityid);
						}
					}
				}
				if("Component".equals(type) && extendEle != null){
					List<Element> dataTypeArrayItems = extendEle.selectNodes("./DataTypeArray/DataTypeArrayItem");
					for (Element dataTypeArrayItem : dataTypeArrayItems) {
						Element refDataType = GOTHelp.getPPAttElement(dataTypeArrayItem, "Name", "RefDataType");
						String refId = refDataType.attributeValue("refentityid");
						if(StringUtils.isBlank(refId)){
							continue;
						}
						Element refEntity = dateTypeEntitys.get(refId);
						String refName = refEntity.attributeValue("name");
						fiellLabel = GOTHelp.getPPAttValue(refEntity, "Name", "Label");
						type = refEntity.attributeValue("type");
						if("Decimal".equals(type)){
							stringSize = GOTHelp.getPPAttValue(refEntity, "Name", "NumOfDecimals");
						}else if("String".equals(type)){
							stringSize = GOTHelp.getPPAttValue(refEntity, "Name", "StringSize");
						}
						// One table row per component part, named field_part as in the Excel
						// export.
						XWPFTableRow newRow = table.createRow();
						newRow.setHeight(400);
						printWordLine(row0,newRow,fieldName+"_"+refName,fiellLabel,type,stringSize,NotNull,Default,"");
					}
				} else {
					fiellLabel = GOTHelp.getPPAttValue(tableField, "Name", "Label");
					if (StringUtils.isBlank(fiellLabel) && extendEle != null) {
						fiellLabel = GOTHelp.getPPAttValue(extendEle, "Name", "Label");
						if (StringUtils.isBlank(fiellLabel)) {
							fiellLabel = extendEle.attributeValue("name");
						}
					}
					if ("Decimal".equals(type)) {
						stringSize = GOTHelp.getPPAttValue(tableField, "Name", "NumOfDecimals");
						if (StringUtils.isBlank(stringSize) && extendEle != null) {
							stringSize = GOTHelp.getPPAttValue(extendEle, "Name", "NumOfDecimals");
						}
					} else if ("String".equals(type)) {
						stringSize = GOTHelp.getPPAttValue(tableField, "Name", "StringSize");
						if (StringUtils.isBlank(stringSize) && extendEle != null) {
							stringSize = GOTHelp.getPPAttValue(extendEle, "Name", "StringSize");
						}
					}
					Default = GOTHelp.getPPAttValue(tableField, "Name", "Default");
					if (NeedEnumDetail.getSelection()) {
						if ("Enum".equals(tableField.attributeValue("type")) && extendEle != null) {
							List<Element> EnumItems = extendEle.elements("EnumItem");
							Label = "";
							for (Element EnumItem : EnumItems) {
								if (Label != "") {
									Label += "、";
								}
								Label += GOTHelp.getPPAttValue(EnumItem, "Name", "Label");
							}
						}
					}
					XWPFTableRow newRow = table.createRow();
					newRow.setHeight(400);
					printWordLine(row0, newRow, fieldName, fiellLabel, type, stringSize, NotNull, Default, Label);
				}
			}
			List<XWPFTableRow> rows=table.getRows();
			// A table with only its header row gets one blank data row, so the header is never
			// printed alone.
			if(rows.size() == 1){
				table.createRow().setHeight(400);
			}
			// Shades every cell by row index: row 0 gets the header colour, odd rows a band colour
			// and even rows white. For example, rows 1 and 3 are banded and row 2 is white. Each
			// cell's content is centred both vertically and horizontally.
			int currentRow=0;
			for (XWPFTableRow row : rows) {  
				List<XWPFTableCell> tableCells=row.getTableCells();
				for (XWPFTableCell cell : tableCells) { 
					CTTcPr ctTcPr=cell.getCTTc().addNewTcPr();
					CTVerticalJc ctVerticalJc=ctTcPr.addNewVAlign();
					ctVerticalJc.setVal(STVerticalJc.CENTER);
					CTShd ctShd=ctTcPr.addNewShd();
					ctShd.setColor("auto");
					ctShd.setVal(STShd.CLEAR);
					if(currentRow % 2 == 1){
						ctShd.setFill("e9edf4");
					}else{
						ctShd.setFill("FFFFFF");
					}
					// Checked after the band choice, so it overrides the fill that row 0 would
					// otherwise get as an even row.
					if(currentRow == 0){
						ctShd.setFill("4f81bd");
					}
					xwpParagraph = cell.getParagraphs().get(0);
					xwpParagraph.setAlignment(ParagraphAlignment.CENTER);
				}  
				currentRow++;
			}  
			
			// An empty paragraph with a clearing break separates this table from the next table's
			// heading.
			XWPFParagraph endParagraph = document.createParagraph();
			run = endParagraph.createRun();
			run.setText("");
			run.addBreak(BreakClear.ALL);
		}
	}

	/**
	 * Writes one data row. The cell widths repeat the header widths (2000 down to 600 and up to
	 * 2200 dxa), so the fixed layout keeps the columns aligned with the header. The required cell
	 * shows yes or no only for the exact strings true and false.
	 */
	private void printWordLine(XWPFTableRow titleRow,XWPFTableRow newRow,String fieldName,
			String fiellLabel, String type, String stringSize, 
			String notNull, String default1, String label) {
		newRow.getCell(0).setText(fieldName);
		newRow.getCell(0).getCTTc().addNewTcPr().addNewTcW().setW(BigInteger.valueOf(2000));
		newRow.getCell(1).setText(fiellLabel);
		newRow.getCell(1).getCTTc().addNewTcPr().addNewTcW().setW(BigInteger.valueOf(1600));
		newRow.getCell(2).setText(type);
		newRow.getCell(2).getCTTc().addNewTcPr().addNewTcW().setW(BigInteger.valueOf(1300));
		newRow.getCell(3).setText(stringSize);
		newRow.getCell(3).getCTTc().addNewTcPr().addNewTcW().setW(BigInteger.valueOf(600));
		if ("true".equals(notNull)) {
			newRow.getCell(4).setText("是");
		} else if ("false".equals(notNull)) {
			newRow.getCell(4).setText("否");
		}
		newRow.getCell(4).getCTTc().addNewTcPr().addNewTcW().setW(BigInteger.valueOf(600));
		newRow.getCell(5).setText(default1);
		newRow.getCell(5).getCTTc().addNewTcPr().addNewTcW().setW(BigInteger.valueOf(1200));
		newRow.getCell(6).setText(label);
		newRow.getCell(6).getCTTc().addNewTcPr().addNewTcW().setW(BigInteger.valueOf(2200));
	}

}
