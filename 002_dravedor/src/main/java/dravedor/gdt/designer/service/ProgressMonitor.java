/*
 * Callback contract for reporting task progress, per-entity steps, a result element and
 * completion.
 */
package dravedor.gdt.designer.service;

import org.dom4j.Element;

public interface ProgressMonitor {

    public void beginTask(int totalWork);

    public void worked(int work, String entityName);

    public void reportResult(Element result);

    public void done(Throwable error);
}
