/*
 * Checks the JSON that GOTJSONTranslator builds from the sample model once the class-rule server
 * is running. It covers the data dictionary (enums, data types, table fields), menu items, menus,
 * the main menu, and a single form translated alone. It also unzips the gzip bytes that GOTManager
 * holds and requires them to equal the whole-model string from translator().
 */
package dravedor.erp.gotmodel.gotnode;

import static org.junit.Assert.assertEquals;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.RunningServer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 服务器启动后GOT模型转换为客户端JSON
 */
public class GOTJSONTranslatorImplTest {
	@ClassRule
	public static final TestRule SERVER = RunningServer.forClass();

	private static String value(JSONObject node, String property) {
		// Property values are nested as Properties, then the property name, then "V".
		return node.getJSONObject("Properties").getJSONObject(property).getString("V");
	}

	@Test
	public void sampleModelAsJson() throws Exception {
		GOTJSONTranslator translator = ObjectContainer.getInstance(GOTJSONTranslator.class);
		String json = translator.translator();
		JSONObject got = JSON.parseObject(json);

		JSONObject dataDictionary = got.getJSONObject("DataDictionary");
		JSONObject custType = dataDictionary.getJSONObject("Enums").getJSONObject("CustType");
		// Entity ids appear as strings, and enum items are keyed by their names under the enum.
		assertEquals("10000001", custType.getString("id"));
		assertEquals("企业", value(custType.getJSONObject("Company"), "Label"));
		assertEquals("1", value(custType.getJSONObject("Company"), "Value"));
		JSONObject custAccount = dataDictionary.getJSONObject("DataTypes").getJSONObject("CustAccount");
		assertEquals("String", custAccount.getString("type"));
		assertEquals("20", value(custAccount, "StringSize"));
		JSONObject accountNum = dataDictionary.getJSONObject("Tables").getJSONObject("Customer")
				.getJSONObject("TableFields").getJSONObject("AccountNum");
		// The table field refers to another entity by id in refentityid under its Extends
		// property, not by name.
		assertEquals("20000001", accountNum.getJSONObject("Properties").getJSONObject("Extends").getString("refentityid"));

		assertEquals("40000001", got.getJSONObject("MenuItems").getJSONObject("Customer").getJSONObject("Properties")
				.getJSONObject("Source").getString("refentityid"));
		// Under Menus, an entry that points to a menu item stays a reference node of type
		// MenuRefMenuItem.
		assertEquals("MenuRefMenuItem",
				got.getJSONObject("Menus").getJSONObject("BaseData").getJSONObject("Customer").getString("nodeType"));
		// 主菜单中菜单项引用替换为菜单项本身
		JSONObject mainMenuItem = got.getJSONObject("MainMenu").getJSONObject("BaseData").getJSONObject("Customer");
		// In the main menu the node is the menu item itself, with its position in idInMenu and the
		// item's own Label and Visible values.
		assertEquals("MenuItem", mainMenuItem.getString("nodeType"));
		assertEquals("1", mainMenuItem.getString("idInMenu"));
		assertEquals("客户", value(mainMenuItem, "Label"));
		assertEquals("true", value(mainMenuItem, "Visible"));

		// The one-entity overload returns the JSON of the Customer form alone, including its data
		// sources and design controls.
		JSONObject form = JSON.parseObject(translator.translator(
				ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Form.class, "Customer")));
		assertEquals("Customer", value(form.getJSONObject("FormDataSources").getJSONObject("Customer"), "Table"));
		assertEquals("DataGrid", form.getJSONObject("FormDesign").getJSONObject("Grid").getString("type"));

		// 启动后异步生成的压缩JSON
		byte[] bytes = ObjectContainer.getInstance(GOTManager.class).getGOTJSONByte();
		// The unzipped UTF-8 text must equal translator()'s output exactly, so the stored bytes
		// and the live translation describe the same model.
		try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
			assertEquals(json, IOUtils.toString(in, StandardCharsets.UTF_8));
		}
	}
}
