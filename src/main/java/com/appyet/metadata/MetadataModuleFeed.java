/*
 * One feed of a module, linked to it by ModuleId.
 */
package com.appyet.metadata;

public class MetadataModuleFeed {
    public long Id;
    public long ModuleId;
    public String Guid, Title, Link, FeedType;
    public boolean IsAllowDelete;
}
