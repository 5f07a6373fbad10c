/*
 * Checks that a service user id starts with "service_" and is no longer than a configured limit.
 * It then gives the thread a fresh session id, starts using the given data area, registers a
 * Service-type user session inside it, and ends using the data area. The limit is the string size
 * of a data type obtained from GOTManager. It falls back to 32 when that lookup returns null or
 * throws. Session registration has to happen while the data area is in use, because
 * UserSessionManager is taken from the current data area's container.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.data.DataAreaSwitcher;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.security.SessionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeString;

import java.util.ArrayList;
import java.util.UUID;

import org.apache.log4j.Logger;

public final class ServiceGuard {

    private static final Logger log = Logger.getLogger(ServiceGuard.class);
    /**
     * Id of the data type whose string size is the maximum service user id length.
     */
    private static final String USERID_DATATYPE = "20000003";

    /**
     * serviceUserId must not be null, because startsWith is called on it first. The length check
     * counts the whole id, including the "service_" prefix. With the fallback limit of 32, a
     * 33-character id is rejected even though the part after the prefix is only 25 characters.
     */
    public static void ensureFrameworkPolicy(String serviceUserId, String dataArea) {

        if (!serviceUserId.startsWith("service_")) {
            throw new ERPException(ERPExceptionType.WARN,String.format("%s并不符合服务标识的设计规范",serviceUserId));
        }

        int validLength;
        try {
            GOT_DataTypeString got_dataTypeString= (GOT_DataTypeString) ObjectContainer.getInstance(GOTManager.class)
                    .getDataType(ServiceGuard.USERID_DATATYPE);
            if (got_dataTypeString != null) {
                validLength = got_dataTypeString.getStringSize();
            } else {
                log.warn(String.format("获取UserId对应DattaType为空：dataTypeId=%s", ServiceGuard.USERID_DATATYPE));
                validLength = 32;
            }
        } catch (Exception ex) {
            log.warn(String.format("获取UserId对应DattaType错误：dataTypeId=%s",
                    ServiceGuard.USERID_DATATYPE), ex);
            validLength = 32;
        }

        // The data area appears in this message only for context; it plays no part in the check.
        if (serviceUserId.length() > validLength) {
            throw new ERPException(ERPExceptionType.WARN,String.format("%s, %s并不符合服务标识的设计规范，长度不允许大于%s",dataArea,serviceUserId,validLength));
        }

        // A new random id is stored on every call, overwriting any value the thread already held
        // under this key.
        ThreadLocalManager.setDravedorSessionId(UUID.randomUUID().toString());

        DataAreaSwitcher dataAreaManagerExtension
                = ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF");
        dataAreaManagerExtension.startUsingDataArea(dataArea);

        // The prefix is stripped before the session is created, so "service_abc" becomes a session
        // whose user id and user name are "abc". This call sits between start and end because
        // ensureSecurityPolicy looks up UserSessionManager in the current data area.
        ensureSecurityPolicy(serviceUserId.substring("service_".length()), dataArea);

        dataAreaManagerExtension.endUsingDataArea(dataArea);

    }

    /**
     * The session id is "service_" followed by a fresh UUID, and it is also put on the thread
     * under USER_SESSION_ID. A session is built and registered only when the manager has none
     * under that id. The new session has the Service type, an empty group list and the data area
     * name as a property.
     */
    private static void ensureSecurityPolicy(String serviceUserId, String dataArea){

        String userSessionId = "service_" + UUID.randomUUID().toString();
        ThreadLocalManager.setProperty(ThreadConstants.USER_SESSION_ID,userSessionId);

        UserSessionManager userSessionManager = DataAreaObjectContainer.getCurrentDataAreaInstance(UserSessionManager.class);
        UserSession session = userSessionManager.getSession(userSessionId);
        if(session == null){
            session = new UserSession(SessionType.Service,userSessionId,serviceUserId);
            session.setUserName(serviceUserId);
            session.setUserGroups(new ArrayList<>());
            session.setProperty("Dravedor_ERP_Data_Area",dataArea);
            DataAreaObjectContainer.getCurrentDataAreaInstance(UserSessionManager.class).registerNewSession(session);
        }

    }
}
