/*
 * Declares Retrofit HTTP calls for voice uploads: preparing an upload for a device and time,
 * confirming one by id, and fetching all voice records or today's motto.
 */
package com.fentato.saber.fentato.homepage.retrofitservice;

import com.fentato.saber.fentato.been.Voice;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface UploadService {
    @FormUrlEncoded
    @POST("nanmian/api/v1/confirmUploadVoice")
    Call<ResponseBody> confirmUpload(@Field("id") String id);

    @FormUrlEncoded
    @POST("nanmian/api/v1/prepareUploadVoice")
    Call<ResponseBody> prepareUpload(@Field("deviceId") String deviceId, @Field("uploadTime") String time);

    /**
     * Only this call returns a typed list, so the Retrofit instance needs a converter that can
     * build Voice objects.
     */
    @GET("nanmian/api/v1/getAllVoiceData")
    Call<List<Voice>> getAllVoice();

    @GET("nanmian/api/v1/getTodayMotto")
    Call<ResponseBody> getTodayMotto();
}
