/*
 * Root of the loaded app metadata: modules, their feeds, FeedQuery queries and global settings.
 */
package com.appyet.metadata;

import java.util.List;

public class Metadata {
    public List<MetadataModule> MetadataModules;
    public List<MetadataModuleFeed> MetadataModuleFeeds;
    public List<MetadataModuleFeedSql> MetadataModuleFeedSqls;
    public MetadataSetting MetadataSetting;
}
