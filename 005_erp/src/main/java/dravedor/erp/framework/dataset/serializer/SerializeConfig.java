/*
 * Passed into serialization as its options object; it declares no members.
 */
package dravedor.erp.framework.dataset.serializer;

public class SerializeConfig {

}
