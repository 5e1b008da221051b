/*
 * Links a module, by ModuleId, to the Query that FeedCache runs.
 */
package com.appyet.metadata;

public class MetadataModuleFeedSql {
    public long ModuleId;
    public String Query;
}
