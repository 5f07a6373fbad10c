/*
 * Empty implementation of ModuleService; the class declares no members.
 */
package dravedor.designer.services.impl;

import dravedor.designer.services.ModuleService;

public class ModuleServiceImpl implements ModuleService {
}
