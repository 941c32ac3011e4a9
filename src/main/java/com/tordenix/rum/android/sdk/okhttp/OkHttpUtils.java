package com.tordenix.rum.android.sdk.okhttp;

import okhttp3.MediaType;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class OkHttpUtils {

  public static String tag = "OkHttp3Utils";

  /**
   * Never returns null: UTF-8 when contentType is null or contentType.charset(UTF_8) yields null,
   * otherwise that charset.
   */
  public static Charset resolveCharset(MediaType contentType) {
    Charset charset = null;
    if (null == contentType) {
      charset = StandardCharsets.UTF_8;
    } else {
      Charset declaredCharset = contentType.charset(StandardCharsets.UTF_8);
      if (null == declaredCharset) {
        charset = StandardCharsets.UTF_8;
      } else {
        charset = declaredCharset;
      }
    }
    return charset;
  }
}
