package com.fentato.saber.fentato.been;

/**
 * The name and intro a user shows on the profile page.
 */
public class User {

  String userName;
  String userIntro;

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getUserIntro() {
    return userIntro;
  }

  public void setUserIntro(String userIntro) {
    this.userIntro = userIntro;
  }
}
