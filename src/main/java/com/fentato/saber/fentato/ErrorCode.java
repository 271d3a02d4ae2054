/*
 * Distinct negative integer codes, each naming one failure case, from -1 down to -8.
 */
package com.fentato.saber.fentato;

/**
 * 自定义错误码
 */
public class ErrorCode {
  
  public static int NORMAL_ERROR = -1;
  
  public static int HAS_REGISTER = -5;
  
  public static int NO_USER = -6;
  
  public static int PASSWORD_ERROR = -7;
  
  public static int COMMENT_TOOMANY = -8;
  
}
