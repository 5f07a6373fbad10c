/*
 * Event whose source is the newly created UserSession, along with client details exposed through a
 * read-only map view.
 */
package dravedor.erp.framework.event;

import edu.emory.mathcs.backport.java.util.Collections;

import dravedor.erp.framework.security.UserSession;

import java.util.HashMap;
import java.util.Map;

public class UserSessionCreatedEvent extends ApplicationEvent {
	private Map<String, Object> clientInfo = new HashMap<>();
	public UserSessionCreatedEvent(UserSession userSession, Map<String, Object> clientInfo) {
		super(userSession);
		// A non-null map is kept by reference, so changes the caller makes later show through the
		// view; null keeps the empty HashMap.
		if(clientInfo != null)this.clientInfo = clientInfo;
	}
	public UserSession getUserSession(){
		return (UserSession) getSource();
	}
	/**返回不可变的Map*/
	public Map<String, Object> getClientInfo(){
		return Collections.unmodifiableMap(clientInfo);
	}
}
