/*
 * Caches the objects built for forms. FormObjectStandard objects live in one static map keyed by
 * form id. User settings, authorities and prefetch results live in maps stored in the current
 * DataArea through DataAreaHelper under fixed names. Each getter returns the cached object or
 * builds and stores a new one, and each clear method drops entries so that the next get rebuilds
 * them. In debug mode initForm returns before building, so the standard cache is not filled. A
 * getter returns null when the DataArea map it needs was never set up.
 */
package dravedor.gdt.designer.utils.cache;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.gotmodel.form.load.FormObjectAuthority;
import dravedor.erp.gotmodel.form.load.FormObjectStandard;
import dravedor.erp.gotmodel.form.load.FormObjectUserSet;
import dravedor.erp.gotmodel.form.load.FormPrefetchCommandResult;
import dravedor.erp.gotmodel.userset.form.UserSetFormDAO;

import info.dravedor.got.ui.LoadXmlCore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CacheManager {

	private static Logger log = Logger.getLogger(CacheManager.class);

	/**
	 * Static map shared by every DataArea. It stays null until init or initForm creates it.
	 */
	private static Map<String, FormObjectStandard> mapFormObjectStandard;

	@SuppressWarnings("unchecked")
	private static void initMapFormObjectUserSet() {
		DataAreaHelper.put("mapFormObjectUserSet",
				new HashMap<String, FormObjectUserSet>());

	}

	@SuppressWarnings("unchecked")
	private static void initMapFormObjectAuthority() {
		DataAreaHelper
				.put("mapFormObjectAuthority",
						new HashMap<String, Map<String, FormObjectAuthority>>());
	}

	@SuppressWarnings("unchecked")
	private static void initMapFormPrefetchCommandResult() {
		DataAreaHelper.put("mapFormPrefetchCommandResult",
				new HashMap<String, FormPrefetchCommandResult>());
	}

	@SuppressWarnings("unchecked")
	private static Map<String, FormObjectUserSet> mapFormObjectUserSet() {
		return (Map<String, FormObjectUserSet>) DataAreaHelper
				.get("mapFormObjectUserSet");
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Map<String, FormObjectAuthority>> mapFormObjectAuthority() {
		return (Map<String, Map<String, FormObjectAuthority>>) DataAreaHelper
				.get("mapFormObjectAuthority");
	}

	@SuppressWarnings("unchecked")
	private static Map<String, FormPrefetchCommandResult> mapFormPrefetchCommandResult() {
		return (Map<String, FormPrefetchCommandResult>) DataAreaHelper
				.get("mapFormPrefetchCommandResult");
	}

	/**
	 * Outside debug mode, this replaces the standard map with an empty one and so drops every
	 * cached FormObjectStandard.
	 */
	public static void init() {

		if (FrameworkEnvironment.isDebug()) {
			return;
		}

		mapFormObjectStandard = new HashMap<String, FormObjectStandard>();
	}

	/**
	 * 在当前DataArea初始化FormObjectUserSet
	 */
	public static void initForCurrentDataArea() {
		initMapFormObjectUserSet();
		initMapFormObjectAuthority();
		initMapFormPrefetchCommandResult();
	}

	/**
	 * 刷新指定的Form
	 * 
	 * @param formId
	 */
	public synchronized static void initForm(String formId) {

		if (formId == null) {
			return;
		}

		if (LoadXmlCore.gotServices.getEntity(formId) == null) {
			return;
		}

		if (FrameworkEnvironment.isDebug()) {
			return;
		}

		if (mapFormObjectStandard == null) {
			mapFormObjectStandard = new HashMap<String, FormObjectStandard>();
		}

		if (mapFormObjectUserSet() == null) {
			initMapFormObjectUserSet();
		}

		if (mapFormObjectAuthority() == null) {
			initMapFormObjectAuthority();
		}

		if (mapFormPrefetchCommandResult() == null) {
			initMapFormPrefetchCommandResult();
		}

		// 清除本FormObjectStandard的FormObjectStandard
		clearFormObjectStandard(formId);

		// The log line takes the form "formId->md5" and records the checksum of the rebuilt
		// object.
		FormObjectStandard formObjectStandard = new FormObjectStandard(formId);
		log.debug(new StringBuilder(String.valueOf(formId)).append("->")
				.append(formObjectStandard.md5).toString());
		mapFormObjectStandard.put(formId, formObjectStandard);

		// 清除本FormObjectStandard对应的BL预取数据
		clearFormPrefetchCommandResult(formId);

	}

	/**
	 * 获取标准表单对象，如果没有则创建
	 * 
	 * @param formId
	 * @return
	 */
	public synchronized static FormObjectStandard getFormObjectStandard(String formId) {
		if (mapFormObjectStandard != null && mapFormObjectStandard.containsKey(formId)) {
			return mapFormObjectStandard.get(formId);
		} else {
			initForm(formId);
			// initForm can return before creating the map when init was never called.
			if (mapFormObjectStandard == null) {
				return null;
			}
			return mapFormObjectStandard.get(formId);
		}
	}

	/**
	 * 获取BL预取结果对象，如果没有则创建
	 * 
	 * @param formId
	 * @return
	 */
	public synchronized static FormPrefetchCommandResult getFormPrefetchCommandResult(
			String formId) {

		// 如果当前DataArea无FormPrefetchCommand
		if (mapFormPrefetchCommandResult() == null) {
			return null;
		}

		if (mapFormPrefetchCommandResult().containsKey(formId)) {
			return mapFormPrefetchCommandResult().get(formId);
		} else {
			FormPrefetchCommandResult formPrefetchCommandResult = new FormPrefetchCommandResult(
					formId);

			mapFormPrefetchCommandResult().put(formId,
					formPrefetchCommandResult);

			return formPrefetchCommandResult;
		}
	}

	/**
	 * 获取表单对象的用户设置对象，如果没有则创建
	 * 
	 * @param formId
	 * @param menuItemId
	 * @param userId
	 * @return
	 */
	public synchronized static FormObjectUserSet getFormObjectUserSet(
			String formId, String menuItemId, String userId) {

		// 如果当前DataArea无mapFormObjectUserSet
		if (mapFormObjectUserSet() == null) {
			return null;
		}

		if (LoadXmlCore.gotServices.getEntity(formId) == null) {
			return null;
		}

		String key = new StringBuilder(String.valueOf(formId)).append(".")
				.append(menuItemId).append(".").append(userId)
				.toString();

		if (mapFormObjectUserSet().containsKey(key)) {
			return mapFormObjectUserSet().get(key);
		} else {
			FormObjectUserSet formObjectUserSet = new FormObjectUserSet(formId,
					menuItemId, userId);

			log.debug(new StringBuilder(String.valueOf(formId)).append(".").append(menuItemId)
					.append(".").append(userId).append("->")
					.append(formObjectUserSet.md5).toString());

			mapFormObjectUserSet().put(key, formObjectUserSet);

			return formObjectUserSet;
		}
	}

	/**
	 * 获取表单对象的权限对象，如果没有则创建
	 * 
	 * @param menuItemId
	 * @param userGroupId
	 * @return
	 */
	public synchronized static FormObjectAuthority getFormObjectAuthority(
			String menuItemId, String userGroupId) {

		// 如果当前DataArea无mapFormObjectAuthority
		if (mapFormObjectAuthority() == null) {
			return null;
		}

		if (mapFormObjectAuthority().containsKey(userGroupId)) {
			Map<String, FormObjectAuthority> map = mapFormObjectAuthority()
					.get(userGroupId);
			if (map != null && map.containsKey(menuItemId)) {
				return map.get(menuItemId);
			}
		}

		FormObjectAuthority formObjectAuthority = new FormObjectAuthority(
				menuItemId, userGroupId, null);
		// An authority with allNone set is returned but not stored, so it is built again on every
		// call.
		if (!formObjectAuthority.allNone) {

			log.debug(new StringBuilder(String.valueOf(menuItemId)).append(".")
					.append(userGroupId).append("->")
					.append(formObjectAuthority.md5).toString());

			Map<String, FormObjectAuthority> map = mapFormObjectAuthority()
					.get(userGroupId);
			// The inner map for a user group is created the first time an authority for that group
			// is stored.
			if (map == null) {
				map = new HashMap<String, FormObjectAuthority>();
				mapFormObjectAuthority().put(userGroupId, map);
			}
			map.put(menuItemId, formObjectAuthority);
		}

		return formObjectAuthority;
	}

	/**
	 * 清除FormObjectStandard
	 * 
	 * @param formId
	 */
	public synchronized static void clearFormObjectStandard(String formId) {
		if (mapFormObjectStandard != null) {
			mapFormObjectStandard.remove(formId);
		}
	}

	/**
	 * 清除指定用户组的FormObjectAuthority
	 * 
	 * @param userGroupId
	 */
	public synchronized static void clearFormObjectAuthority(String userGroupId) {
		if (mapFormObjectAuthority() != null) {
			mapFormObjectAuthority().remove(userGroupId);
		}
	}

	/**
	 * 清除FormPrefetchCommandResult
	 * 
	 * @param formId
	 */
	public synchronized static void clearFormPrefetchCommandResult(String formId) {
		if (mapFormPrefetchCommandResult() != null) {
			mapFormPrefetchCommandResult().remove(formId);
		}
	}

	/**
	 * 清除用户设置FormObjectUserSet
	 * 
	 * @param formId
	 * @param menuItemId
	 * @param userId
	 */
	@SuppressWarnings("unchecked")
	public synchronized static void clearFormObjectUserSet(String formId,
			String menuItemId, String userId) {
		if (mapFormObjectUserSet() == null) {
			return;
		}
		String key = new StringBuilder(String.valueOf(formId)).append(".")
				.append(menuItemId).append(".").append(userId)
				.toString();
		if (mapFormObjectUserSet().containsKey(key)) {
			mapFormObjectUserSet().remove(key);
		}

		// 同时清除以该用户为默认用户的其他用户设置
		UserSetFormDAO userSetFormDAO = (UserSetFormDAO) ObjectContainer
				.getInstance(UserSetFormDAO.class);
		List<String> list = userSetFormDAO.listUsersByDefaultUserId(formId,
				menuItemId, userId);
		for (String user : list) {
			String tmp = new StringBuilder(String.valueOf(formId)).append(".").append(menuItemId)
					.append(".").append(user).toString();
			if (mapFormObjectUserSet().containsKey(tmp)) {
				mapFormObjectUserSet().remove(tmp);
			}
		}
	}
}
