/*
 * Plain mutable holder for one dependency on a GOT entity in another layer. The dependency is
 * identified by layer, entity type, id and name, and every field starts null.
 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.gotmodel.core.EntityType;

/**
 * 表示一个方案对其它层GOT实体的依赖关系
 */
public class SolutionGOTDependency {
	private String layer;
	/**
	 * Its accessors use the upper-case GOT spelling, as in getGOTType and setGOTType.
	 */
	private EntityType gotType;
	private String gotId;
	private String gotName;

	public String getLayer() {
		return layer;
	}

	public void setLayer(String layer) {
		this.layer = layer;
	}

	public EntityType getGOTType() {
		return gotType;
	}

	public void setGOTType(EntityType gotType) {
		this.gotType = gotType;
	}

	public String getGOTId() {
		return gotId;
	}

	public void setGOTId(String gotId) {
		this.gotId = gotId;
	}

	public String getGOTName() {
		return gotName;
	}

	public void setGOTName(String gotName) {
		this.gotName = gotName;
	}
}
