/*
 * Content assist computer that offers HQL proposals only when ASTHelper locates an HQL node at the
 * invocation point. It then builds an HQLStatement from the context and compilation unit and
 * returns that statement's proposals. Every other case, including any Exception while locating or
 * parsing, yields an empty list. Context information, error message and the session hooks do
 * nothing.
 */
package dravedor.gdt.hql;

import dravedor.gdt.util.ASTHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.ui.text.java.ContentAssistInvocationContext;
import org.eclipse.jdt.ui.text.java.IJavaCompletionProposalComputer;
import org.eclipse.jdt.ui.text.java.JavaContentAssistInvocationContext;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContextInformation;

/**
 * HQL代码提示（plugin.xml中的javaCompletionProposalComputer，Java字符串分区）：光标在HQL字符串中时提示表、别名与字段
 */
public class HQLCompletionProposalComputer implements IJavaCompletionProposalComputer {
	private static Logger log = Logger.getLogger(HQLCompletionProposalComputer.class);

	@Override
	public List<ICompletionProposal> computeCompletionProposals(ContentAssistInvocationContext context, IProgressMonitor monitor) {
		if (!(context instanceof JavaContentAssistInvocationContext)) {
			return Collections.emptyList();
		}
		ICompilationUnit unit = ((JavaContentAssistInvocationContext) context).getCompilationUnit();
		try {
			// Both ASTHelper lookups must return a node before any HQL parsing is attempted; a
			// null unit skips them.
			ASTNode node = unit == null ? null : ASTHelper.getHqlNode(context, unit);
			if (node == null || ASTHelper.findHqlNode(node) == null) {
				return Collections.emptyList();
			}
			// The proposals are copied into a new ArrayList, so the caller gets a list separate
			// from the one HQLStatement returned.
			return new ArrayList<ICompletionProposal>(new HQLStatement(context, unit).getContentAssistList(context));
		} catch (Exception e) {
			// Failures are logged only at debug level, and half-typed HQL simply produces no
			// proposals.
			log.debug("HQL代码提示错误", e);
			return Collections.emptyList();
		}
	}

	@Override
	public List<IContextInformation> computeContextInformation(ContentAssistInvocationContext context, IProgressMonitor monitor) {
		return Collections.emptyList();
	}

	@Override
	public String getErrorMessage() {
		return null;
	}

	@Override
	public void sessionStarted() {
	}

	@Override
	public void sessionEnded() {
	}
}
