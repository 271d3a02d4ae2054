/*
 * Plain holder pairing a voice item id with a device id and the item's title.
 */
package com.fentato.saber.fentato.been;

public class VoiceLike {
  
  /**
   * Integer rather than int, so voiceId stays null until set.
   */
  Integer voiceId;
  String deviceId;
  String voiceTitle;

  public Integer getVoiceId() {
    return voiceId;
  }

  public void setVoiceId(Integer voiceId) {
    this.voiceId = voiceId;
  }

  public String getDeviceId() {
    return deviceId;
  }

  public void setDeviceId(String deviceId) {
    this.deviceId = deviceId;
  }

  public String getVoiceTitle() {
    return voiceTitle;
  }

  public void setVoiceTitle(String voiceTitle) {
    this.voiceTitle = voiceTitle;
  }
}
