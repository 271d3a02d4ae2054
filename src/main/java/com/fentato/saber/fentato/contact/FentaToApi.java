/*
 * String constants: object path prefixes that end in a slash, a base url, and server paths that
 * begin with a slash.
 */
package com.fentato.saber.fentato.contact;

/**
 * 南面API
 */
public interface FentaToApi {
  
  /**
   * Interface fields are implicitly public static final, so every value here is a constant.
   */
  String FENTATO_DATA = "FentaTo";
  
  /*=============================
  =========static path===========
  =============================*/  
  
  String userAvatarPath = "useravatar/";
  
  String publicObjectPath = "public/";
  
  String voiceObjectPath = "voice/";
  
  String voiceImageObjectPath = "voiceimage/";
  
  
  /*=============================
  =========Server Path============
  =============================*/
  
  String url = "http://www.sample-host.example";
  
  /**
   * The leading slash lets this follow the base url, which has no trailing slash.
   */
  String VOICE_LIKE = "/fentato/like/";
  
  String VOICE_RECORD = "/fentato/record/";

}
