/*
 * Builds a Kettle transformation that copies whole tables from a source database to a target
 * database and saves it as XML. Each table gets a hop, a TableInput step on the source connection
 * and a TableOutput step on the target connection, laid out one row per table. Both connections
 * are validated before any step is built, and a failed save raises an ERROR ERPException.
 */
package dravedor.designer.services.impl;

import dravedor.designer.got.GOTManager;
import dravedor.designer.services.KettleService;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.io.FileIOXML;
import dravedor.erp.gotmodel.core.EntityType;

import info.dravedor.got.Table;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 导出Kettle转换（.ktr）：每张表一个表输入到表输出（先清空目标表）的数据流。
 * 连接参数：sourceUrl、sourceUser、sourcePassword、targetUrl、targetUser、targetPassword，
 * 可选sourceDriver、targetDriver（默认MySQL驱动）与outputFile（默认&lt;工启根目录&gt;/BakProject/DataTransfer_时间.ktr）
 */
public class KettleServiceImpl implements KettleService {
	private static Logger log = Logger.getLogger(KettleServiceImpl.class);

	private static final String DEFAULT_DRIVER = "com.mysql.cj.jdbc.Driver";

	@Override
	public void exportDataTransferScript(Map<String, String> connectionMap, String[] tables) {
		// A null array means every Table entity in the model, ordered by name. An empty array
		// gives a transformation with no steps.
		Collection<String> tableNames = tables != null ? Arrays.asList(tables)
				: ObjectContainer.getInstance(GOTManager.class).getEntitys(EntityType.Table).values().stream()
						.map(table -> table.attributeValue("name")).sorted().collect(Collectors.toList());
		Element root = DocumentHelper.createElement("transformation");
		root.addElement("info").addElement("name").setText("DataTransfer");
		addConnection(root, "source", connectionMap);
		addConnection(root, "target", connectionMap);
		Element order = root.addElement("order");
		int y = 0;
		for (String tableName : tableNames) {
			// Step names use the database table name, so Input_<db> and Output_<db> match the
			// hop's from and to.
			String dbTableName = Table.toDBName(tableName);
			String input = "Input_" + dbTableName;
			String output = "Output_" + dbTableName;
			Element hop = order.addElement("hop");
			hop.addElement("from").setText(input);
			hop.addElement("to").setText(output);
			hop.addElement("enabled").setText("Y");
			// Rows advance 80 units per table: the first table sits at y 80 and the second at 160,
			// with inputs at x 100 and outputs at x 400.
			y += 80;
			Element inputStep = addStep(root, input, "TableInput", "source", 100, y);
			// Backticks quote the table name in MySQL style, matching the default driver.
			inputStep.addElement("sql").setText(String.format("SELECT * FROM `%s`", dbTableName));
			inputStep.addElement("limit").setText("0");
			Element outputStep = addStep(root, output, "TableOutput", "target", 400, y);
			outputStep.addElement("table").setText(dbTableName);
			outputStep.addElement("commit").setText("1000");
			// Rows are committed every 1000, and the target table is truncated before loading.
			outputStep.addElement("truncate").setText("Y");
		}
		String outputFile = connectionMap.get("outputFile");
		if (StringUtils.isBlank(outputFile)) {
			// The timestamp uses the pattern yyyyMMdd_HHmmss, and the path is made absolute before
			// it is saved and logged.
			outputFile = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(), String.format(
					"BakProject/DataTransfer_%s.ktr", new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()))).getAbsolutePath();
		}
		if (!FileIOXML.saveDocument(outputFile, DocumentHelper.createDocument(root))) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("保存数据迁移脚本错误：%s", outputFile));
		}
		log.info(String.format("导出数据迁移脚本（%s张表）：%s", tableNames.size(), outputFile));
	}

	private void addConnection(Element root, String name, Map<String, String> connectionMap) {
		// Keys are built with the connection name as prefix. Source is added before target, so a
		// missing sourceUrl is reported first and no file is written.
		String url = connectionMap.get(name + "Url");
		if (StringUtils.isBlank(url)) {
			throw new ERPException(ERPExceptionType.WARN, String.format("未设置数据迁移的%s数据库连接（%sUrl）", name, name));
		}
		Element connection = root.addElement("connection");
		connection.addElement("name").setText(name);
		connection.addElement("type").setText("GENERIC");
		connection.addElement("access").setText("Native");
		// A missing user or password becomes empty text.
		connection.addElement("username").setText(StringUtils.defaultString(connectionMap.get(name + "User")));
		connection.addElement("password").setText(StringUtils.defaultString(connectionMap.get(name + "Password")));
		Element attributes = connection.addElement("attributes");
		addAttribute(attributes, "CUSTOM_URL", url);
		// defaultIfEmpty keeps a whitespace-only driver as given; only a null or empty value falls
		// back to the MySQL driver.
		addAttribute(attributes, "CUSTOM_DRIVER_CLASS", StringUtils.defaultIfEmpty(connectionMap.get(name + "Driver"), DEFAULT_DRIVER));
	}

	private void addAttribute(Element attributes, String code, String value) {
		Element attribute = attributes.addElement("attribute");
		attribute.addElement("code").setText(code);
		attribute.addElement("attribute").setText(value);
	}

	private Element addStep(Element root, String name, String type, String connection, int x, int y) {
		Element step = root.addElement("step");
		step.addElement("name").setText(name);
		step.addElement("type").setText(type);
		step.addElement("connection").setText(connection);
		Element gui = step.addElement("GUI");
		gui.addElement("xloc").setText(Integer.toString(x));
		gui.addElement("yloc").setText(Integer.toString(y));
		return step;
	}
}
