/*
 * Records how one Property changed: its name, change type, both values, grade, and an optional
 * list of attribute changes attached after construction.
 */
package dravedor.designer.compare.result;

import java.util.List;

/**
 * Property的变更：值的变更及其XML属性的变更
 */
public class PropertyResult {
	private final String name;
	/** 变更类型：1新增，2删除，3修改，0值未变（只有XML属性变更） */
	private final int changeType;
	private final String nowValue;
	private final String origValue;
	private final Grade grade;
	/**
	 * This field is not final and stays null until setAttributeResults is called. The single-name
	 * constructor is for the case where these attribute changes are the only change.
	 */
	private List<AttributeResult> attributeResults;

	public PropertyResult(String name, int changeType, String nowValue, String origValue, Grade grade) {
		this.name = name;
		this.changeType = changeType;
		this.nowValue = nowValue;
		this.origValue = origValue;
		this.grade = grade;
	}

	/**
	 * 值未变、只有XML属性变更的Property
	 */
	public PropertyResult(String name) {
		// Delegates with change type 0, no values, and the grade looked up from the name; for
		// example "Table" gives High.
		this(name, 0, null, null, Grade.getPropertyGrade(name));
	}

	public void setAttributeResults(List<AttributeResult> attributeResults) {
		this.attributeResults = attributeResults;
	}
}
