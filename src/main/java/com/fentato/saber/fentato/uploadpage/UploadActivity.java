/*
 * Records one clip from the microphone into a fixed cache file and uploads it under a typed title
 * in three chained steps. First, prepareUpload sends the phone, date and title and gets back an
 * id. Next, uploadFile PUTs the clip to media storage under that id. Finally, confirmUpload tells
 * the server the upload is done and closes the screen. The loading view is shown before the first
 * step and hidden at every end of the chain; NO_USER hides it directly, and every other failure
 * goes through uploadFailed. The mediaRecorder field is non-null while a take is running, and both
 * the record button and upload rely on this.
 */
package com.fentato.saber.fentato.uploadpage;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fentato.saber.fentato.ErrorCode;
import com.fentato.saber.fentato.R;
import com.fentato.saber.fentato.contact.FentaToApi;
import com.fentato.saber.fentato.homepage.MainActivity;
import com.fentato.saber.fentato.retrofitservice.UploadService;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 上传页：录一段声音，起个标题，上传到服务器
 */
public class UploadActivity extends AppCompatActivity implements View.OnClickListener {

    TextView back;
    TextView mottoText;
    EditText titleEditText;
    Button recordBtn;
    Button uploadBtn;
    AVLoadingIndicatorView loadingView;
    Context context;
    SharedPreferences sharedPreferences;
    /**
     * An empty value means no phone is logged in; upload then shows a dialog instead of sending
     * anything.
     */
    String phoneNum = "";

    MediaRecorder mediaRecorder;
    /**
     * One file, record.m4a in the cache dir, is reused for every take, and each new take deletes
     * the previous one.
     */
    File recordFile;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.uploadpage_layout);
        context = this;
        initView();
        initData();
    }

    private void initView() {
        back = findViewById(R.id.back);
        mottoText = findViewById(R.id.motto_text);
        titleEditText = findViewById(R.id.title_edittext);
        recordBtn = findViewById(R.id.record);
        uploadBtn = findViewById(R.id.upload_voice);
        loadingView = findViewById(R.id.loading);

        back.setOnClickListener(this);
        recordBtn.setOnClickListener(this);
        uploadBtn.setOnClickListener(this);
    }

    private void initData() {
        sharedPreferences = getSharedPreferences("FentaTo", MODE_PRIVATE);
        phoneNum = sharedPreferences.getString("phone", "");
        recordFile = new File(getCacheDir(), "record.m4a");
        getTodayMotto();
    }

    private UploadService createService() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://www.voice-server.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit.create(UploadService.class);
    }

    private void getTodayMotto() {
        // The motto's body is shown as plain text. A failure or an empty body leaves the view as
        // the layout set it.
        createService().getTodayMotto().enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.body() != null) {
                        mottoText.setText(response.body().string());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.record:
                // The recorder field doubles as the recording flag, so one button both starts a
                // take and stops it.
                if (mediaRecorder == null) {
                    startRecord();
                } else {
                    stopRecord();
                }
                break;
            case R.id.upload_voice:
                upload();
                break;
        }
    }

    private void startRecord() {
        // Deleting first means that a take which fails to start leaves no old clip behind for
        // upload to accept.
        recordFile.delete();
        mediaRecorder = new MediaRecorder();
        try {
            // MediaRecorder needs this order: source, then format, then encoder and file, then
            // prepare, then start.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(recordFile.getAbsolutePath());
            mediaRecorder.prepare();
            mediaRecorder.start();
            recordBtn.setText("停止录音");
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            releaseRecorder();
            showToast("录音失败...请检查麦克风权限");
        }
    }

    private void stopRecord() {
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // 录音太短时stop会失败，这段录音不能用
            recordFile.delete();
        }
        // Releasing in both paths resets the field to null, so the next tap starts a new take.
        releaseRecorder();
        recordBtn.setText("重新录音");
    }

    private void releaseRecorder() {
        // The null check lets onDestroy and the error paths call this whether or not a take is
        // running.
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    private void upload() {
        String title = titleEditText.getText().toString();
        if (title.equals("")) {
            showToast("给你的声音起个标题吧");
            return;
        }
        // A take that is still running is stopped first, so the file is complete before its size
        // is checked.
        if (mediaRecorder != null) {
            stopRecord();
        }
        // A zero-length file counts as no take, and so does a short take that stopRecord deleted.
        if (!recordFile.exists() || recordFile.length() == 0) {
            showToast("你还没有录音呀");
            return;
        }
        if (phoneNum.equals("")) {
            showBaseDialog("啊", "登录信息异常，请重新登录下");
            return;
        }
        loadingView.smoothToShow();
        // Only the day is sent, for example 2026-12-01, using the device's default time zone.
        String uploadTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        createService().prepareUpload(phoneNum, uploadTime, title).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // The body is either the new voice's id as text or the NO_USER code. For a
                    // non-2xx answer Retrofit gives a null body, so string() throws a
                    // NullPointerException, and the catch turns it into uploadFailed.
                    String id = response.body().string();
                    if (id.equals("" + ErrorCode.NO_USER)) {
                        loadingView.smoothToHide();
                        showToast("好奇怪，找不到你这个用户诶，要不重新注册下...");
                    } else {
                        uploadFile(id);
                    }
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                    uploadFailed();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                uploadFailed();
            }
        });
    }

    /**
     * 录音文件放到媒体存储的 voice/<id>.mp3，成功后再确认上传
     */
    private void uploadFile(final String id) {
        Request request = new Request.Builder()
                .url("http://media-bucket.example/" + FentaToApi.voiceObjectPath + id + ".mp3")
                .put(RequestBody.create(MediaType.parse("audio/mpeg"), recordFile))
                .build();
        // OkHttp runs these callbacks on a background thread, which is why uploadFailed and
        // showToast post to the UI thread. confirmUpload is also started from that thread.
        new OkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                uploadFailed();
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                // Closing the body frees the connection; the status code read next is still
                // available.
                response.close();
                if (response.isSuccessful()) {
                    confirmUpload(id);
                } else {
                    uploadFailed();
                }
            }
        });
    }

    private void confirmUpload(String id) {
        createService().confirmUpload(id).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The id is confirmed only after the file has been stored, and a non-2xx answer at
                // this step still counts as a failed upload.
                if (!response.isSuccessful()) {
                    uploadFailed();
                    return;
                }
                loadingView.smoothToHide();
                showToast("上传成功！");
                // The flag is set only on full success, just before the screen closes.
                MainActivity.needRefresh = true;
                finish();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                uploadFailed();
            }
        });
    }

    private void uploadFailed() {
        // This is reached from Retrofit callbacks and from OkHttp's background thread, so the view
        // and toast work is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingView.smoothToHide();
                showToast("上传失败...请重试");
            }
        });
    }

    /**
     * The button's listener is empty, so pressing the button only dismisses the dialog.
     */
    private void showBaseDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton("知道啦", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }

    private void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the screen mid-take frees the microphone, but the unfinished file stays in the
        // cache.
        releaseRecorder();
    }
}
