package com.fentato.saber.fentato.been;

/**
 * One comment on a voice: who wrote it, its text and the day it was sent.
 */
public class Comment {

  int userId;
  String context;
  String uploadTime;

  public int getUserId() {
    return userId;
  }

  public void setUserId(int userId) {
    this.userId = userId;
  }

  public String getContext() {
    return context;
  }

  public void setContext(String context) {
    this.context = context;
  }

  public String getUploadTime() {
    return uploadTime;
  }

  public void setUploadTime(String uploadTime) {
    this.uploadTime = uploadTime;
  }
}
