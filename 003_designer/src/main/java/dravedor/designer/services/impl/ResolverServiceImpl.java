/*
 * Implements ResolverService with an empty class body and no members.
 */
package dravedor.designer.services.impl;

import dravedor.designer.services.ResolverService;

public class ResolverServiceImpl implements ResolverService {
}
