/*
 * Plain holder for one update record: an id, a minimum and a newest version, a download URL and
 * the update text, each read and written through a getter and setter with no checks.
 */
package com.fentato.saber.fentato.been;

public class UpdateInfo {
  
  Integer id;
  /**
   * Boxed Integers, so any version field is null until set; code that unboxes them must check
   * first.
   */
  Integer minVersion;
  Integer newVersion;
  String updateUrl;
  String updateContent;

  public String getUpdateContent() {
    return updateContent;
  }

  public void setUpdateContent(String updateContent) {
    this.updateContent = updateContent;
  }

  public Integer getId() {
    return id;
  }

  public void setId(Integer id) {
    this.id = id;
  }

  public String getUpdateUrl() {
    return updateUrl;
  }

  public void setUpdateUrl(String updateUrl) {
    this.updateUrl = updateUrl;
  }

  public Integer getMinVersion() {
    return minVersion;
  }

  public void setMinVersion(Integer minVersion) {
    this.minVersion = minVersion;
  }

  public Integer getNewVersion() {
    return newVersion;
  }

  public void setNewVersion(Integer newVersion) {
    this.newVersion = newVersion;
  }
}
