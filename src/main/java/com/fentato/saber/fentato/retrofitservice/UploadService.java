/*
 * Declares the HTTP API the app calls through Retrofit: each method names a path relative to the
 * base URL and returns a Call that sends nothing until it is executed or enqueued. Every method
 * except getTodayMotto is a form-encoded POST whose arguments go out as the named form fields, and
 * most identify the user by phone number. Calls typed as ResponseBody return the raw body, while
 * those typed as Voice, Comment, User or VoiceLike need a converter on the Retrofit instance that
 * can build those types from the response.
 */
package com.fentato.saber.fentato.retrofitservice;

import com.fentato.saber.fentato.been.Comment;
import com.fentato.saber.fentato.been.User;
import com.fentato.saber.fentato.been.Voice;
import com.fentato.saber.fentato.been.VoiceLike;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface UploadService {
    /**
     * The only GET here; it takes no parameters, so its result depends on the server alone.
     */
    @GET("nanmian/api/v1/getTodayMotto")
    Call<ResponseBody> getTodayMotto();

    /**
     * Sends phone number, upload time and title as three form fields; the time is a plain string,
     * so the caller decides its format.
     */
    @FormUrlEncoded
    @POST("nanmian/api/v1/prepareUploadVoiceByPhone")
    Call<ResponseBody> prepareUpload(@Field("phoneNum") String phoneNum,
                                     @Field("uploadTime") String uploadTime, @Field("voiceTitle") String voiceTitle);

    @FormUrlEncoded
    @POST("nanmian/api/v1/confirmUploadVoice")
    Call<ResponseBody> confirmUpload(@Field("id") String id);

    @FormUrlEncoded
    @POST("nanmian/api/v1/getTodayShare")
    Call<Voice> getTodayShare(@Field("phoneNum") String phoneNum);

    @FormUrlEncoded
    @POST("nanmian/api/v1/getAllVoiceDataByPhone")
    Call<List<Voice>> getAllVoice(@Field("phoneNum") String phoneNum);

    /**
     * The like is sent as an int id with an int type, whereas getLikeList sends its type as a
     * string field.
     */
    @FormUrlEncoded
    @POST("nanmian/api/v1/changeLikedNumByPhone")
    Call<ResponseBody> changeLikedNum(@Field("id") int id, @Field("type") int type, @Field("phoneNum") String phoneNum);

    @FormUrlEncoded
    @POST("nanmian/api/v1/changeListenedNum")
    Call<ResponseBody> changeListenedNum(@Field("id") int id);

    @FormUrlEncoded
    @POST("nanmian/api/v1/getAllComment")
    Call<List<Comment>> getAllComment(@Field("voiceId") String voiceId);

    @FormUrlEncoded
    @POST("nanmian/api/v1/getUser")
    Call<User> getUser(@Field("phoneNum") String phoneNum);

    @FormUrlEncoded
    @POST("nanmian/api/v1/changeUserNameAndIntro")
    Call<ResponseBody> changeUserNameAndIntro(@Field("phoneNum") String phoneNum,
                                              @Field("userName") String username, @Field("userIntro") String intro);

    @FormUrlEncoded
    @POST("nanmian/api/v1/getLikeListByPhone")
    Call<List<VoiceLike>> getLikeList(@Field("phoneNum") String phoneNum,
                                      @Field("type") String type);

    @FormUrlEncoded
    @POST("nanmian/api/v1/uploadComment")
    Call<ResponseBody> uploadComment(@Field("phoneNum") String phoneNum,
                                     @Field("comment") String commentary, @Field("voiceId") String voiceId,
                                     @Field("uploadTime") String commentTime);

    @FormUrlEncoded
    @POST("nanmian/api/v1/changePassword")
    Call<ResponseBody> changePassword(@Field("userPhoneNum") String userPhoneNum,
                                      @Field("userPassword") String userPassword);

    /**
     * Login and registration use a different path prefix from the other endpoints, so they resolve
     * to other routes on the same base URL.
     */
    @FormUrlEncoded
    @POST("fentato/api/v1/login")
    Call<ResponseBody> login(@Field("userPhoneNum") String phoneNum,
                             @Field("userPassword") String password);

    @FormUrlEncoded
    @POST("fentato/api/v1/register")
    Call<ResponseBody> userRegister(@Field("userPhoneNum") String phoneNum,
                                    @Field("userPassword") String password,
                                    @Field("deviceId") String deviceId);

}
