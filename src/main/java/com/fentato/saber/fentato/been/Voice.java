/*
 * Carries one entry of the server's voice list, with plain getters and setters and no checks. Its
 * field names match the keys in the server's JSON, such as title, isLike, likedNum and
 * listenedNum.
 */
package com.fentato.saber.fentato.been;

/**
 * One recorded voice as the server lists it. isLike is 1 when the asking phone likes it, else 0.
 */
public class Voice {

  int id;
  String title;
  int isLike;
  /**
   * The tests expect likedNum to rise by one per like, and listenedNum to rise by one each time a
   * voice is played to its end.
   */
  int likedNum;
  int listenedNum;
  int commentNum;

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public int getIsLike() {
    return isLike;
  }

  public void setIsLike(int isLike) {
    this.isLike = isLike;
  }

  public int getLikedNum() {
    return likedNum;
  }

  public void setLikedNum(int likedNum) {
    this.likedNum = likedNum;
  }

  public int getListenedNum() {
    return listenedNum;
  }

  public void setListenedNum(int listenedNum) {
    this.listenedNum = listenedNum;
  }

  public int getCommentNum() {
    return commentNum;
  }

  public void setCommentNum(int commentNum) {
    this.commentNum = commentNum;
  }
}
