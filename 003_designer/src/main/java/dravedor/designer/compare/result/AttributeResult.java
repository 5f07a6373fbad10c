/*
 * Immutable record of one changed XML attribute: the change type, the key, the current and
 * original values, and the impact grade supplied by the caller.
 */
package dravedor.designer.compare.result;

/**
 * XML属性的变更
 */
public class AttributeResult {
	/** 变更类型：1新增，2删除，3修改 */
	private final int changeType;
	private final String key;
	private final String nowValue;
	private final String origValue;
	private final Grade grade;

	public AttributeResult(int changeType, String key, String nowValue, String origValue, Grade grade) {
		this.changeType = changeType;
		this.key = key;
		this.nowValue = nowValue;
		this.origValue = origValue;
		this.grade = grade;
	}
}
