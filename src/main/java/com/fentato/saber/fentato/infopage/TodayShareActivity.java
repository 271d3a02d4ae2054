/*
 * Shows a daily share card. On creation it asks for storage and audio permissions, binds the
 * views, reads the stored phone number, fetches that user's voice record over HTTP to fill the
 * card's text and image, and writes today's day and month into the date labels. The download and
 * share buttons render the card view to a JPEG on external storage. After a successful save,
 * sharing slides up a bottom panel whose platform icons hand that file to OnekeyShare. The panel's
 * visibility is the one piece of shared UI state: back presses and taps on the overlay slide it
 * away before the activity can close.
 */
package com.fentato.saber.fentato.infopage;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.bumptech.glide.Glide;
import com.fentato.saber.fentato.R;
import com.fentato.saber.fentato.been.Voice;
import com.fentato.saber.fentato.retrofitservice.UploadService;
import com.fentato.saber.fentato.utils.DeviceUtil;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class TodayShareActivity extends Activity implements View.OnClickListener {
    String TAG = "TodayShareActivity";
    TextView back;
    FrameLayout download;
    CardView todayShareImageLayout;
    TextView todayShareText;
    TextView todayShareFromText;
    TextView monthText;
    TextView monthEnglishText;
    TextView dayText;
    FrameLayout share;
    ImageView todayImage;
    FrameLayout shareLayout;
    LinearLayout shareBottomLayout;
    ImageView wechatShare;
    ImageView wxTimeLineShare;
    ImageView weiboShare;
    Context context;
    SharedPreferences sharedPreferences;
    /**
     * Stays empty when no phone was ever stored, and getTodayShare treats empty as not logged in.
     */
    String phoneNum = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.today_share_layout);
        context = this;
        checkPermissions();
        // Must run before getTodayShare and initData, since both write into the views looked up
        // here.
        initView();
        sharedPreferences = getSharedPreferences("FentaTo", MODE_PRIVATE);
        // Reads the phone number saved under key "phone" in the private "FentaTo" preferences,
        // defaulting to the empty string.
        phoneNum = sharedPreferences.getString("phone", "");
        getTodayShare();
        initData();
    }

    /**
     * Requests external storage read/write and audio recording. When a rationale is needed it
     * shows the dialog and continues the request right away, and a denial does nothing here.
     */
    private void checkPermissions() {
        AndPermission.with(context)
                .permission(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                        , Manifest.permission.RECORD_AUDIO
                )
                .rationale(new Rationale() {
                    @Override
                    public void showRationale(Context context, List<String> permissions, RequestExecutor executor) {
                        // The dialog's only button calls finish(), so dismissing this rationale
                        // closes the screen even though the permission request goes on.
                        showBaseDialog("哎呀", "不给权限咋用啊，小笨蛋");
                        executor.execute();
                    }
                })
                .onDenied(new Action() {
                    @Override
                    public void onAction(List<String> permissions) {

                    }
                })
                .start();
    }

    /**
     * Builds a one-button alert whose button finishes the activity. It is used for both the
     * permission rationale and the no-upload case, so either message ends this screen once
     * acknowledged.
     */
    private void showBaseDialog(String title, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder
                .setMessage(message)
                .setNegativeButton("知道啦", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void getTodayShare() {
        // Without a phone number no request is made and the card keeps its layout defaults.
        if (phoneNum.equals("")) {
            Toast.makeText(context, "登录信息异常...请重新登录下", Toast.LENGTH_SHORT).show();
        } else {
            showLoading();
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("http://www.voiceapp.example")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            UploadService uploadService = retrofit.create(UploadService.class);
            Call<Voice> call = uploadService.getTodayShare(phoneNum);
            // Retrofit delivers these callbacks on the main thread, so the views are updated
            // directly.
            call.enqueue(new Callback<Voice>() {
                @Override
                public void onResponse(Call<Voice> call, Response<Voice> response) {
                    hideLoading();
                    // The body is null for an unsuccessful HTTP status or an empty response, and
                    // both cases are treated as the user having no uploaded voice.
                    Voice voice = response.body();
                    if (voice != null) {
                        todayShareText.setText(voice.getTitle());
                        // The image URL is built from the voice id, so id 42 loads
                        // ".../voiceimage/42.jpg", with the default background shown until it
                        // arrives.
                        if (todayImage != null) {
                            Glide.with(context)
                                    .load("http://images.voiceapp.example/voiceimage/" + voice.getId() + ".jpg")
                                    .placeholder(R.mipmap.background_default)
                                    .centerCrop()
                                    .into(todayImage);
                        }
                    } else {
                        showBaseDialog("哎呀", "你好像还没有上传过声音呀，先去上传再来这里吧~");
                    }
                }

                @Override
                public void onFailure(Call<Voice> call, Throwable t) {
                    hideLoading();
                    showToast("出了点小状况...数据请求失败");
                }
            });
        }
    }

    /**
     * Posting through runOnUiThread lets this be called from any thread.
     */
    private void showToast(final String msg) {//包装Toast类
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showLoading() {
    }

    private void hideLoading() {
    }

    private void initView() {
        back = findViewById(R.id.back);
        download = findViewById(R.id.download);
        todayShareImageLayout = findViewById(R.id.today_share_image_layout);
        todayShareText = findViewById(R.id.today_share_text);
        todayShareFromText = findViewById(R.id.today_share_from_text);
        monthText = findViewById(R.id.month);
        monthEnglishText = findViewById(R.id.month_english);
        dayText = findViewById(R.id.day);
        share = findViewById(R.id.share);
        todayImage = findViewById(R.id.today_share_image);
        shareLayout = findViewById(R.id.share_layout);
        shareBottomLayout = findViewById(R.id.share_bottom_layout);
        wechatShare = findViewById(R.id.share_wechat);
        wxTimeLineShare = findViewById(R.id.share_wxtimeline);
        weiboShare = findViewById(R.id.share_weibo);
        // The bundled asset font is applied to the quote and its source line only.
        Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/font.ttf");
        todayShareText.setTypeface(typeFace);
        todayShareFromText.setTypeface(typeFace);
        //添加监听事件
        back.setOnClickListener(this);
        download.setOnClickListener(this);
        share.setOnClickListener(this);
        wechatShare.setOnClickListener(this);
        wxTimeLineShare.setOnClickListener(this);
        weiboShare.setOnClickListener(this);
        // The overlay itself is clickable, so a tap outside the platform icons reaches onClick and
        // dismisses the panel.
        shareLayout.setOnClickListener(this);
    }

    /**
     * Date.toString always uses the fixed English form "EEE MMM dd HH:mm:ss zzz yyyy". For "Tue
     * Jul 08 10:00:00 ...", the first 11 characters "Tue Jul 08 " split on spaces into
     * ["Tue","Jul","08"], giving day "08" and month "JUL".
     */
    private void initData() {
        Date date = new Date();
        String[] dateStrs = date.toString().substring(0, 11).split(" ");
        String day = dateStrs[2];
        String monEnglish = dateStrs[1].toUpperCase();
        // Falls back to this value if no abbreviation below matches.
        String mon = "七  月";
        if (monEnglish.startsWith("JAN")) {
            mon = "一  月";
        } else if (monEnglish.startsWith("FEB")) {
            mon = "二  月";
        } else if (monEnglish.startsWith("MAR")) {
            mon = "三  月";
        } else if (monEnglish.startsWith("APR")) {
            mon = "四  月";
        } else if (monEnglish.startsWith("MAY")) {
            mon = "五  月";
        } else if (monEnglish.startsWith("JUN")) {
            mon = "六  月";
        } else if (monEnglish.startsWith("JUL")) {
            mon = "七  月";
        } else if (monEnglish.startsWith("AUG")) {
            mon = "八  月";
        } else if (monEnglish.startsWith("SEP")) {
            mon = "九  月";
        } else if (monEnglish.startsWith("OCT")) {
            mon = "十  月";
        } else if (monEnglish.startsWith("NOV")) {
            mon = "十一 月";
        } else if (monEnglish.startsWith("DEC")) {
            mon = "十二 月";
        }
        dayText.setText(day);
        // The English label gets a trailing dot, e.g. "JUL.".
        monthEnglishText.setText(monEnglish + ".");
        monthText.setText(mon);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.download:
                // Only the success toast is shown here, because downloadToadyShare shows its own
                // failure toast.
                if (downloadToadyShare(0)) {
                    Toast.makeText(context, "保存成功！", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.share:
                // The result is ignored because the share panel is opened inside
                // downloadToadyShare only after a successful save.
                downloadToadyShare(1);
                break;
            case R.id.share_layout:
                hideShareView();
                break;
            case R.id.share_wechat:
                // Each platform icon starts that platform's share and then slides the panel away
                // at once.
                share(Wechat.NAME);
                hideShareView();
                break;
            case R.id.share_weibo:
                share(SinaWeibo.NAME);
                hideShareView();
                break;
            case R.id.share_wxtimeline:
                share(WechatMoments.NAME);
                hideShareView();
                break;
        }
    }

    /**
     * Renders the card to the same file every time, overwriting the previous one. Type 0 only
     * saves it, and type 1 also opens the share sheet. If no bitmap is produced or the file
     * can't be written, "保存失败" is shown, no sheet appears and it returns false.
     */
    private boolean downloadToadyShare(int type) {//保存图片（0代表保存、1代表保存后分享）
        // Enabling and building the drawing cache makes getDrawingCache return a bitmap of the
        // card as currently drawn.
        todayShareImageLayout.setDrawingCacheEnabled(true);
        todayShareImageLayout.buildDrawingCache();
        Bitmap bmp = todayShareImageLayout.getDrawingCache();
        if (bmp == null) {
            Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
            return false;
        } else {
            // The target folder is the external storage root, created if it is missing.
            File foder = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
            if (!foder.exists()) { //如果文件夹不存在则创建
                foder.mkdirs();
            }
            File myCaptureFile = new File(foder, "todayShare" + ".jpg");
            try {
                if (!myCaptureFile.exists()) {
                    myCaptureFile.createNewFile();
                }
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
                // Writes JPEG at quality 90, and the stream is flushed and closed before
                // returning.
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, bos);//质量压缩
                bos.flush();
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
                // The cache is destroyed on both the failure and success paths, so the next save
                // renders the card again instead of reusing a stale bitmap.
                todayShareImageLayout.destroyDrawingCache();
                return false;
            }
            todayShareImageLayout.destroyDrawingCache();
            if (type == 1) {
                showShareView();
            }
        }
        return true;
    }

    /**
     * Makes the overlay visible first, then slides the bottom bar from 80dp below into its resting
     * place over 400 ms.
     */
    private void showShareView() {
        shareLayout.setVisibility(View.VISIBLE);
        ValueAnimator animator = ObjectAnimator.ofFloat(shareBottomLayout, "translationY", DeviceUtil.dp2px(context, 80), DeviceUtil.dp2px(context, 0));
        animator.setDuration(400);
        animator.start();
    }

    private void hideShareView() {
        // Reverses the slide, moving the bar down 80dp over 400 ms. The overlay is set to GONE
        // only when the animation ends, so the slide stays visible and the overlay keeps catching
        // taps until then.
        ValueAnimator animator = ObjectAnimator.ofFloat(shareBottomLayout, "translationY", DeviceUtil.dp2px(context, 0), DeviceUtil.dp2px(context, 80));
        animator.setDuration(400);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                shareLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    /**
     * Sends the fixed slogan text and the saved card image to the named platform, with SSO
     * disabled during authorization.
     */
    private void share(String platformName) {
        OnekeyShare oks = new OnekeyShare();
        oks.setPlatform(platformName);
        //关闭sso授权
        oks.disableSSOWhenAuthorize();
        // text是分享文本
        oks.setText("在嘈杂世界里，认真说话。");
        // imagePath是本地的图片路径
        oks.setImagePath("/sdcard/todayShare" + ".jpg");
        // 启动分享GUI
        oks.show(this);
    }

    @Override
    public void onBackPressed() {
        // While the share panel is open, back only slides it away, and a second press leaves the
        // activity.
        if (shareLayout.getVisibility() == View.VISIBLE) {
            hideShareView();
        } else {
            super.onBackPressed();
        }
    }
}
