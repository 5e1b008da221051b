package com.appyet.manager;

/**
 * Remembers the module whose screen is showing.
 */
public class ModuleSelector {
    public long selectedModuleId = -1;

    public void selectModule(long moduleId) {
        selectedModuleId = moduleId;
    }
}
