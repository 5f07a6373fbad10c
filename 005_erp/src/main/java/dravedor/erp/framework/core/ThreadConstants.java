/*
 * Key names that ThreadLocalManager and its callers use to store per-thread values such as the
 * framework session id, the user session id and the trace id.
 */
package dravedor.erp.framework.core;

public final class ThreadConstants {

    public static String DRAVEDOR_SESSION_ID = "Dravedor_ERP_Thread_Id";
    public static String USER_SESSION_ID = "Dravedor_ERP_Session_Id";
    public static String USER_SESSION = "Dravedor_ERP_Session";

    public static String WEB_SOCKET_CONTEXT = "Dravedor_Web_Socket_Context";

    @Deprecated
    public final static String REQUEST_ID = "Goongqi_Client_Request_Id";
    public final static String TRACE_ID = "Dravedor_Trace_Id";
}
