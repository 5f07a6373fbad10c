/*
 * Exports the data dictionary from a copied sample to Excel and Word, then reads both back with
 * POI to check Customer's fields and their labels. The dialog's open() blocks in its own loop, so
 * the export runs from the handler for the dialog title. That handler writes both files and then
 * disposes the dialog so open() returns.
 */
package info.dravedor.got.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import info.dravedor.got.GotTestSupport;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * 导出数据字典为Excel和Word，读回后每张表及其字段都在，字段标签取自所继承的数据类型
 */
public class ExportDictionaryTest {

	@Test
	public void exportsSampleTablesToXlsAndDocx() throws Exception {
		File dravedorDir = GotTestSupport.newDravedorDir("dictionary");
		GotTestSupport.startPlugin(dravedorDir);
		GotTestSupport.closeMessages();
		GotTestSupport.handle("错误列表", Shell::close);
		Shell main = GotTestSupport.openMainView();
		GotTestSupport.loadGot("sys");

		File dir = new File(dravedorDir, "export");
		dir.mkdirs();
		ExportDictionary dialog = new ExportDictionary(main, SWT.DIALOG_TRIM);
		dialog.init();
		GotTestSupport.handle("导出数据字典", shell -> {
			// The flag on the shell makes the export run once, although the poller calls the
			// handler on every tick.
			if (shell.getData("exported") == null) {
				shell.setData("exported", Boolean.TRUE);
				try {
					dialog.exportAsExcel(dir.getAbsolutePath());
					dialog.exportAsWord(dir.getAbsolutePath());
				} catch (Exception e) {
					throw new RuntimeException(e);
				} finally {
					// Disposed in finally, via asyncExec, so open() returns even when an export
					// throws.
					shell.getDisplay().asyncExec(shell::dispose);
				}
			}
		});
		dialog.open();

		// Exactly one file of each kind whose name starts with 数据字典 must be written.
		File[] xls = dir.listFiles((d, name) -> name.startsWith("数据字典") && name.endsWith(".xls"));
		File[] docx = dir.listFiles((d, name) -> name.startsWith("数据字典") && name.endsWith(".docx"));
		assertEquals(1, xls.length);
		assertEquals(1, docx.length);

		// Excel：层、方案、插件、表名、表标签、字段名、字段标签、字段类型……
		Map<String, String> fieldLabels = new HashMap<String, String>();
		// Rows with an empty column 3 are fields of the table above them, so table keeps the last
		// key seen. For example, a row naming Customer sets Customer|客户|sys, and its field Name is
		// stored as Customer|客户|sys.Name.
		String table = null;
		try (HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream(xls[0]))) {
			Sheet sheet = workbook.getSheet("数据字典");
			assertEquals("表名", sheet.getRow(0).getCell(3).getStringCellValue());
			for (Row row : sheet) {
				if (row.getRowNum() > 0 && !row.getCell(3).getStringCellValue().isEmpty()) {
					table = row.getCell(3).getStringCellValue() + "|" + row.getCell(4).getStringCellValue() + "|" + row.getCell(0).getStringCellValue();
				}
				// Rows with no cell in column 5 are skipped.
				if (row.getRowNum() > 0 && row.getCell(5) != null && !row.getCell(5).getStringCellValue().isEmpty()) {
					fieldLabels.put(table + "." + row.getCell(5).getStringCellValue(), row.getCell(6).getStringCellValue());
				}
			}
		}
		assertEquals("名称", fieldLabels.get("Customer|客户|sys.Name"));
		assertEquals("客户编号", fieldLabels.get("Customer|客户|sys.AccountNum"));
		assertTrue(fieldLabels.keySet().toString(), fieldLabels.keySet().containsAll(List.of("Customer|客户|sys.CustType",
				"Customer|客户|sys.CreditLimit", "Customer|客户|sys.OpenDate", "Customer|客户|sys.Blocked")));

		// Word：表前的段落是表名，表中每行一个字段
		try (XWPFDocument document = new XWPFDocument(new FileInputStream(docx[0]))) {
			// All paragraph texts are joined without separators and then searched for the table
			// name.
			String text = document.getParagraphs().stream().map(p -> p.getText()).reduce("", String::concat);
			assertTrue(text, text.contains("Customer"));
			List<String> fields = new ArrayList<String>();
			for (XWPFTable wordTable : document.getTables()) {
				for (XWPFTableRow row : wordTable.getRows()) {
					// Each row is read as name=label, and the header row reads 字段名=字段标签.
					fields.add(row.getCell(0).getText() + "=" + row.getCell(1).getText());
				}
			}
			assertTrue(fields.toString(), fields.containsAll(List.of("字段名=字段标签", "AccountNum=客户编号", "Name=名称", "CustType=客户类型")));
		}
	}
}
