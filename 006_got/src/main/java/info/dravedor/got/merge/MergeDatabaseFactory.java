/*
 * Hands every caller the same MergeDatabaseImpl, created once when the class loads.
 */
package info.dravedor.got.merge;

/**
 * 合并数据库组件的工厂
 */
public final class MergeDatabaseFactory {
	private static final MergeDatabase instance = new MergeDatabaseImpl();

	public static MergeDatabase getInstance() {
		return instance;
	}
}
