/*
 * Checks which directories count as a solution directory and what resolving one yields. Each case
 * copies the classpath sample "testsol" into its own temporary subfolder and may damage that copy.
 * isSolutionDir and resolveSolution are compared on the same directory. Deleting any required part
 * makes both refuse the directory. An Application.xml with the wrong root element passes
 * isSolutionDir but still fails resolveSolution.
 */
package dravedor.erp.framework.core.solution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 方案目录须有binary/classes、binary/lib、model/got、model/resource和根为solution的Application.xml
 */
public class SolutionResolverImplTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final SolutionResolverImpl resolver = new SolutionResolverImpl();

	/**
	 * Copies the sample into a subfolder named after the case, so removing a part from one copy
	 * never affects another copy or the sample on the classpath.
	 */
	private File copySample(String name) throws Exception {
		File dir = new File(folder.getRoot(), name);
		FileUtils.copyDirectory(new File(getClass().getResource("/solutions/testsol").toURI()), dir);
		return dir;
	}

	@Test
	public void resolvesCompleteSolutionDir() throws Exception {
		SolutionDefinition solution = resolver.resolveSolution(copySample("testsol"));

		assertEquals("testsol", solution.getSolutionName());
		assertEquals("testsol.layers.app.core.Application", solution.getSolutionClass());
		assertEquals(SolutionDeploymentMode.Source, solution.getDeploymentMode());
		// The first layer dependency of the sample solution is expected to be the sys layer.
		assertEquals("sys", solution.getLayerDependencies().get(0).getLayerName());
	}

	@Test
	public void refusesDirLackingARequiredPart() throws Exception {
		// Each required part is removed from a fresh copy in turn. The copy's folder name swaps
		// '/' for '_', so the "binary/classes" case runs in a folder named "binary_classes".
		for (String part : new String[] { "binary/classes", "binary/lib", "model/got", "model/resource", "Application.xml" }) {
			File dir = copySample(part.replace('/', '_'));
			FileUtils.forceDelete(new File(dir, part));
			assertFalse(part, resolver.isSolutionDir(dir));
			assertThrows(part, ERPException.class, () -> resolver.resolveSolution(dir));
		}

		// The file is still present but its root is application instead of solution. isSolutionDir
		// accepts it, so only resolveSolution rejects the wrong root.
		File wrongRoot = copySample("wrongRoot");
		FileUtils.write(new File(wrongRoot, "Application.xml"), "<application><name>testsol</name></application>",
				StandardCharsets.UTF_8);
		assertTrue(resolver.isSolutionDir(wrongRoot));
		assertThrows(ERPException.class, () -> resolver.resolveSolution(wrongRoot));
	}
}
