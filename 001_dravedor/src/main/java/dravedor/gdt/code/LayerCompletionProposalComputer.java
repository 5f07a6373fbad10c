/*
 * Java content assist computer that first collects JDT's standard proposals. For Java editor
 * contexts it then hands them to the default JavaCompletionProposalHnadler for layer filtering;
 * other contexts get the JDT list unchanged.
 */
package dravedor.gdt.code;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.internal.ui.text.java.JavaAllCompletionProposalComputer;
import org.eclipse.jdt.ui.text.java.ContentAssistInvocationContext;
import org.eclipse.jdt.ui.text.java.JavaContentAssistInvocationContext;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * 层级代码提示（plugin.xml中的javaCompletionProposalComputer）：JDT的Java提示按层级规则过滤后给出，
 * 见{@link JavaCompletionProposalHnadler#handlerJavaContentAssist}
 */
public class LayerCompletionProposalComputer extends JavaAllCompletionProposalComputer {

	@Override
	public List<ICompletionProposal> computeCompletionProposals(ContentAssistInvocationContext context, IProgressMonitor monitor) {
		List<ICompletionProposal> proposals = super.computeCompletionProposals(context, monitor);
		// The handler method takes a JavaContentAssistInvocationContext, so any other kind of
		// context bypasses it.
		if (!(context instanceof JavaContentAssistInvocationContext)) {
			return proposals;
		}
		return JavaCompletionProposalHnadler.getDefaultHandler().handlerJavaContentAssist((JavaContentAssistInvocationContext) context, proposals);
	}
}
