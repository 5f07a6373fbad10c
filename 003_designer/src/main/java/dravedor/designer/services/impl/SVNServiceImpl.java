/*
 * Implements SVNService with an empty class body and no members.
 */
package dravedor.designer.services.impl;

import dravedor.designer.services.SVNService;

public class SVNServiceImpl implements SVNService {
}
