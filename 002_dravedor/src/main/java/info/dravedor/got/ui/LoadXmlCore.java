/*
 * Starts the designer back end and prepares the GOT configuration UI, reporting progress on
 * ConfigComposite's progress bar. init starts DesignerServer and takes the three services from
 * ObjectContainer; load rebuilds the model metadata, the empty safe-mode buffers and the grid
 * right-click menu; softModel then asks GOTService for safe-mode errors and shows them. The public
 * static fields are state shared by these calls, so softModel needs gotServices from init and the
 * buffers and menu built by load. UI work goes through Display.syncExec, which blocks the caller
 * until the UI thread has run it.
 */
package info.dravedor.got.ui;

import dravedor.designer.core.DesignerServer;
import dravedor.designer.got.RefErrorItemVO;
import dravedor.designer.services.CodeService;
import dravedor.designer.services.DatabaseService;
import dravedor.designer.services.GOTService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.gdt.designer.ProjectConstants;
import dravedor.gdt.designer.core.got.node.NodeGOT;
import dravedor.gdt.designer.core.resolvergot.ResolverUi;
import dravedor.gdt.designer.core.toolsgot.GOTXMLHelper;

import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.tool.FormDataSyn;
import info.dravedor.got.util.GOTMessageDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.Node;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;

public class LoadXmlCore {
	private static Logger log = Logger.getLogger(LoadXmlCore.class);

	/**
	 * Service调用
	 */
	public static GOTService gotServices;
	public static CodeService codeServices;
	public static DatabaseService databaseServices;

	/** 是否处于安全模式 */
	public static boolean softModel = false;

	/**
	 * 安全模式数据暂存
	 */
	public static List<Map<String, Object>> softDataRef;
	public static List<Map<String, Object>> softDataDB;
	public static Map<String, Object> softDataDuplicate;

	public static Map<String, Map<String, String>> gotMap = new HashMap<String, Map<String, String>>();


	/**
	 * 启动Designer服务，并根据GOTXmlNode数据加载或者重新加载树
	 */
	public static void init(final Tree tree, final Table table) {
		// Services are fetched only when this call starts the server; if it is already STARTED the
		// method does nothing, and the closure does not run either.
		if (DesignerServer.getState() != DesignerServer.State.STARTED) {
			try {
				DesignerServer.start(ProjectConstants.getBasePath());
				gotServices = (GOTService) ObjectContainer.getInstance(GOTService.class);
				codeServices = (CodeService) ObjectContainer.getInstance(CodeService.class);
				databaseServices = (DatabaseService) ObjectContainer.getInstance(DatabaseService.class);
				ConfigComposite.progressBar.setProgressBar(20);

				Display.getDefault().syncExec(new LoadXmlCoreClosure(tree, table));


			} catch (final Throwable e) {
				log.error("Designer初始化错误", e);
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						ConfigComposite.progressBar.setShellText("加载配置错误");
						ConfigComposite.progressBar.setProgressBar(100);
						ConfigComposite.configComposite.init();
						ConfigComposite.configComposite.button_restart.setEnabled(true);
					}
				});
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						GOTMessageDialog.alert("Designer初始化错误" + e.getMessage());
					}
				});
				return;
			}
		}
	}

	public static void load() {
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				ConfigComposite.progressBar.setShellText("正在加载GOT");
				ConfigComposite.progressBar.setProgressBar(30);
			}
		});

		// 实例模型元数据
		GotXmlDto.getInstance().init();
		ResolverUi.init();
		// 安全模式初始化
		LoadXmlCore.softDataRef = new ArrayList<Map<String, Object>>();
		LoadXmlCore.softDataDB = new ArrayList<Map<String, Object>>();
		LoadXmlCore.softDataDuplicate = new HashMap<String, Object>();

		NodeGOT.gridRightMenuData = GOTXMLHelper.createElementByXMLString(NodeGOT.gridRightMenuDataString);

	}

	public static void softModel() {
		try {
			// Outside safe mode the buffers keep what load left in them, which is nothing, so no
			// error dialog appears below.
			if (LoadXmlCore.gotServices.isSafeMode()) {
				LoadXmlCore.log.info("进入安全模式");
				// 安全模式调用，获取异常的数据结构
				Map<String, Object> map = (Map) LoadXmlCore.gotServices.getErrors();
				// Each ref error bean becomes a map through javaBeanMap; db rows are appended as
				// they are.
				List<RefErrorItemVO> ref = (List<RefErrorItemVO>) map.get("ref");
				if (!ref.isEmpty()) {
					for (RefErrorItemVO mapNode : ref) {
						LoadXmlCore.softDataRef.add(javaBeanMap(mapNode));
					}
				}
				List<Map<String, Object>> db = (List<Map<String, Object>>) map.get("db");
				if (!db.isEmpty()) {
					LoadXmlCore.softDataDB.addAll(db);
				}
				Map<String, Object> duplicateId = (Map<String, Object>) map.get("duplicateId");
				// A non-empty duplicateId map replaces the buffer instead of merging into it.
				if (!duplicateId.isEmpty()) {
					LoadXmlCore.softDataDuplicate = duplicateId;
				}
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						// For example, 2 ref errors, 1 db row and 3 duplicate ids give a count of
						// 6.
						int softDataSize = LoadXmlCore.softDataRef.size() + LoadXmlCore.softDataDB.size() + LoadXmlCore.softDataDuplicate.size();
						ConfigComposite.label_soft.setText("异常数量:" + softDataSize);
						ConfigComposite.label_soft.setVisible(true);
					}
				});
				// xml 加入修改继承关系的菜单项
				String xml = "<menuitem label='修改继承关系' func='modifyExtends'/>";
				Element addele = GOTXMLHelper.createElementByXMLString(xml);
				// detach removes the parsed element from any parent it has, because dom4j will not
				// add a node that still belongs to another parent. load rebuilds this menu from
				// its string, so the item is added once per load-then-softModel pass.
				NodeGOT.gridRightMenuData.add((Node) addele.detach());

				LoadXmlCore.softModel = true;
			}
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					// Needs at least one registered tree UI, and runs whether or not safe mode is
					// on.
					FormDataSyn.treeUis.get(0).afterInit();
					if ((LoadXmlCore.softDataRef != null && !LoadXmlCore.softDataRef.isEmpty()) || (LoadXmlCore.softDataDB != null && !LoadXmlCore.softDataDB.isEmpty())
							|| (LoadXmlCore.softDataDuplicate != null && !LoadXmlCore.softDataDuplicate.isEmpty())) {
						GOTMessageDialog.showsoftView(LoadXmlCore.softDataRef, LoadXmlCore.softDataDB, LoadXmlCore.softDataDuplicate);
					}
				}
			});
		} catch (Exception e) {
			Logger.getLogger(LoadXmlCore.class).error("", e);
			GOTMessageDialog.alert(e);
		}
	}

	/**
	 * 安全模式，javaBean转换
	 */
	public static Map<String, Object> javaBeanMap(RefErrorItemVO javaBean) {
		// Only non-null bean properties are copied, so a missing key means the property was null.
		Map<String, Object> map = new HashMap<String, Object>();
		if (javaBean.getEntityId() != null) {
			map.put("entityId", javaBean.getEntityId());
		}
		if (javaBean.getErrorInfo() != null) {
			map.put("errorInfo", javaBean.getErrorInfo());
		}
		if (javaBean.getInnerId() != null) {
			map.put("innerId", javaBean.getInnerId());
		}
		if (javaBean.getNodeType() != null) {
			map.put("nodeType", javaBean.getNodeType());
		}
		if (javaBean.getPropertyName() != null) {
			map.put("propertyName", javaBean.getPropertyName());
		}
		// These last three keys start with a capital letter, unlike the first five; readers of the
		// map must use these exact spellings.
		if (javaBean.getEntityName() != null) {
			map.put("EntityName", javaBean.getEntityName());
		}
		if (javaBean.getInnerName() != null) {
			map.put("InnerName", javaBean.getInnerName());
		}
		if (javaBean.getEntityType() != null) {
			map.put("EntityType", javaBean.getEntityType());
		}
		return map;
	}

}
