/*
 * Drives the designer backend through a state machine held in a volatile static field. start moves
 * from STOPPED or FAILED to STARTING and then to STARTED or FAILED. On the way it sets the g3.dir
 * system property, registers managed objects, runs DesignerManager.init and initializes the
 * GOTManager, in that order. getErrors and reloadGOT require STARTED and throw otherwise. start
 * and reloadGOT are synchronized on the class, so they never overlap, while getState reads the
 * volatile field without locking.
 */
package dravedor.designer.core;

import dravedor.designer.got.GOTManager;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManagerImpl;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManagerImpl;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinitionManagerImpl;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 设计器后台的启动入口：在开发工具进程内注册设计器托管对象并加载GOT模型
 */
public class DesignerServer {
	private static Logger log = Logger.getLogger(DesignerServer.class);

	/**
	 * 设计器状态
	 */
	public enum State {
		/**
		 * Only STARTED makes start return early. After FAILED, start may be called again and
		 * repeats the whole sequence.
		 */
		STOPPED, STARTING, STARTED, FAILED
	}

	/**
	 * 读取数据库全部表结构时忽略的表名正则：框架自建的表，不由GOT模型定义
	 */
	public static final List<String> db_ignoreRegexs = new ArrayList<>(
			Arrays.asList("(?i)act_.*", "(?i)SysNumSeq", "(?i)SysNumSeqReleased"));

	private static volatile State state = State.STOPPED;

	/**
	 * 启动设计器：以工启根目录注册框架与设计器托管对象，再初始化GOT模型
	 *
	 * @param dravedorDir 工启根目录，其下有Project/Server/DravedorERP与conf/environment.cfg
	 */
	public static synchronized void start(File dravedorDir) {
		// Repeat calls after a successful start do nothing, even when given a different directory.
		if (state == State.STARTED) {
			return;
		}
		if (dravedorDir == null || !dravedorDir.isDirectory()) {
			// Validation happens before the state changes, so a bad directory leaves the previous
			// state unchanged.
			throw new ERPException(ERPExceptionType.ERROR, String.format("无效的工启根目录：%s", dravedorDir));
		}
		state = State.STARTING;
		try {
			log.info(String.format("设计器开始启动，工启根目录：%s", dravedorDir.getAbsolutePath()));
			System.setProperty("g3.dir", dravedorDir.getAbsolutePath());
			DesignerManager.registerObjects();
			DesignerManager.init();
			ObjectContainer.getInstance(GOTManager.class).initialize();
			state = State.STARTED;
			log.info("设计器启动成功");
		} catch (RuntimeException | Error e) {
			state = State.FAILED;
			log.error("设计器启动错误", e);
			throw e;
		}
	}

	public static State getState() {
		return state;
	}

	/**
	 * @return GOT模型的校验错误：ref（关联引用）、db（GOT与数据库结构不一致）、duplicateId（内部节点编号重复）
	 */
	public static Map<String, Object> getErrors() {
		// Refused unless STARTED, which includes the period after a failed reload.
		checkStarted();
		return ObjectContainer.getInstance(GOTManager.class).getErrors();
	}

	/**
	 * 重新解析层链、方案、方案插件、方案扩展，并重新加载GOT模型
	 */
	public static synchronized void reloadGOT() {
		checkStarted();
		log.info("重新加载GOT模型");
		try {
			// Order matters: layers are resolved first, then the solution, plugin and extension
			// managers are replaced with fresh instances. Only after that is the GOT model
			// destroyed and initialized again against them.
			ObjectContainer.getInstance(LayerDefinationManager.class).resolveLayers();
			ObjectContainer.registerInstance(SolutionDefinitionManager.class, new SolutionDefinitionManagerImpl());
			ObjectContainer.registerInstance(SolutionPluginDefinitionManager.class, new SolutionPluginDefinitionManagerImpl());
			ObjectContainer.registerInstance(SolutionExtensionDefinitionManager.class, new SolutionExtensionDefinitionManagerImpl());
			GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
			// destroy and initialize run on the same instance. If either throws, the state becomes
			// FAILED, and checkStarted refuses later calls until start succeeds again.
			gotManager.destroy();
			gotManager.initialize();
		} catch (RuntimeException | Error e) {
			// GOT模型未能加载：与启动失败相同，须重新启动设计器
			state = State.FAILED;
			log.error("重新加载GOT模型错误", e);
			throw e;
		}
	}

	private static void checkStarted() {
		if (state != State.STARTED) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("设计器未启动，当前状态：%s", state));
		}
	}
}
