/*
 * Marker event with a null source, for a server having started.
 */
package dravedor.erp.framework.event;

public class ServerStartedEvent extends ApplicationEvent {
}
