/*
 * Builds the JSON of a form-node-to-authority map and its MD5 hex digest. Copying into a TreeMap
 * sorts the keys, so equal maps give the same JSON and digest whatever their source order. Null or
 * empty input gives the JSON of an empty map and sets allNone.
 */
package dravedor.erp.gotmodel.form.load;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.util.DigestUtils;

/**
 * <p>描述：用户组对菜单项所开表单的权限（表单节点到权限）的JSON及其MD5；没有任何限制时allNone为true，不必缓存</p>
 */
public class FormObjectAuthority {

	public final String json;

	public final String md5;

	public final boolean allNone;

	/**
	 * @param authorities 表单节点到权限，null或空表示没有限制
	 */
	public FormObjectAuthority(String menuItemId, String userGroupId, Map<String, String> authorities) {
		this.allNone = authorities == null || authorities.isEmpty();
		this.json = JSON.toJSONString(allNone ? Collections.emptyMap() : new TreeMap<String, String>(authorities));
		this.md5 = DigestUtils.md5DigestAsHex(json.getBytes(StandardCharsets.UTF_8));
	}
}
