/*
 * Holds one inconsistent reference. The node, property and result type are fixed at construction,
 * and the referenced entity id and inner id are set afterwards.
 */
package dravedor.designer.reference.result;

/**
 * 一个节点的一个引用属性与被引用节点不一致
 */
public class NodeReferenceResult {
	private final String nodeId;
	private final String propertyName;
	private final ResultType resultType;
	private String referenceEntityId;
	private String referenceEntityInnerId;

	public NodeReferenceResult(String nodeId, String propertyName, ResultType resultType) {
		this.nodeId = nodeId;
		this.propertyName = propertyName;
		this.resultType = resultType;
	}

	public void setReferenceEntityId(String referenceEntityId) {
		this.referenceEntityId = referenceEntityId;
	}

	public void setReferenceEntityInnerId(String referenceEntityInnerId) {
		this.referenceEntityInnerId = referenceEntityInnerId;
	}

	@Override
	public String toString() {
		// Unset reference ids print as null, for example ref=E1/null when only the entity id was
		// set.
		return String.format("%s[node=%s, property=%s, ref=%s/%s]", resultType, nodeId, propertyName, referenceEntityId,
				referenceEntityInnerId);
	}
}
