/*
 * Marker event with a null source, for a server having stopped.
 */
package dravedor.erp.framework.event;

public class ServerStoppedEvent extends ApplicationEvent {
}
