/*
 * Signs plugin archives with the inherited solution signing logic.
 */
package dravedor.designer.core.plugin;

import dravedor.designer.core.solution.SolutionSignatureImpl;

public class SolutionPluginSignatureImpl extends SolutionSignatureImpl implements SolutionPluginSignature {
}
