/*
 * Collects the inconsistent-reference results of one entity in insertion order, duplicates
 * included.
 */
package dravedor.designer.reference.result;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个实体中与被引用节点不一致的引用
 */
public class ReferenceUniformityResult {
	private final String entityId;
	private final List<NodeReferenceResult> nodeResults = new ArrayList<>();

	public ReferenceUniformityResult(String entityId) {
		this.entityId = entityId;
	}

	public String getEntityId() {
		return entityId;
	}

	public void addNodeResult(NodeReferenceResult nodeResult) {
		nodeResults.add(nodeResult);
	}

	@Override
	public String toString() {
		// Prints the entity id followed directly by the list, as in E1[...].
		return entityId + nodeResults;
	}
}
