/*
 * Quick fix processor that gets JDT's corrections for the problem locations and passes them
 * through the default JavaCompletionProposalHnadler's quick-fix filter.
 */
package dravedor.gdt.code;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.internal.ui.text.correction.QuickFixProcessor;
import org.eclipse.jdt.ui.text.java.IInvocationContext;
import org.eclipse.jdt.ui.text.java.IJavaCompletionProposal;
import org.eclipse.jdt.ui.text.java.IProblemLocation;

/**
 * 层级快速修正（plugin.xml中的quickFixProcessor）：JDT的快速修正按层级规则过滤后给出，
 * 见{@link JavaCompletionProposalHnadler#handlerQuickFixProcessor}
 */
public class LayerQuickFixProcessor extends QuickFixProcessor {

	@Override
	public IJavaCompletionProposal[] getCorrections(IInvocationContext context, IProblemLocation[] locations) throws CoreException {
		IJavaCompletionProposal[] proposals = super.getCorrections(context, locations);
		// A null result from JDT is returned as null without calling the handler.
		return proposals == null ? null : JavaCompletionProposalHnadler.getDefaultHandler().handlerQuickFixProcessor(proposals);
	}
}
