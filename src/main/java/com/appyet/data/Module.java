/*
 * Holds one module's identity, name, type, layout, JSON data and link; setLayout is its only
 * setter, so the layout is the one field that can be changed through the public methods.
 */
package com.appyet.data;

public class Module {
    Long ModuleId;
    String Guid, Name, Type, Layout, JsonData, Link;
    boolean IsActive;

    public Long getModuleId() { return ModuleId; }
    public String getGuid() { return Guid; }
    public String getName() { return Name; }
    public String getType() { return Type; }
    public String getLayout() { return Layout; }
    public void setLayout(String layout) { Layout = layout; }
    public String getJsonData() { return JsonData; }
    public String getLink() { return Link; }
}
