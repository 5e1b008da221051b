/*
 * One module's configuration from the metadata, identified by Id.
 */
package com.appyet.metadata;

public class MetadataModule {
    public long Id;
    public String Guid, Name, Type, Layout, JsonData, Link;
    public boolean IsActive;
}
