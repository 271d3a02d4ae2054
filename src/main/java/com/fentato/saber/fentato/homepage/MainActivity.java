/*
 * Home screen that loads voice recordings from a server, shows them in a snapping carousel, and
 * lets the user play, like and comment on them. Each server call builds a Retrofit UploadService
 * and runs asynchronously; its callback updates voiceList or commentList and then notifies the
 * matching adapter. The activity and the carousel adapter share playback state through three
 * fields: playingMap (the index shown as playing), playState and currentPosition. playVoice builds
 * a fresh OnLinePlayer each time, and that player moves on to the next item when it completes. The
 * comment panel slides in and out by animation, and currentCommentPosition ties it to one item
 * only from the end of the open animation to the end of the close animation.
 */
package com.fentato.saber.fentato.homepage;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.leochuan.ScaleLayoutManager;
import com.fentato.saber.fentato.ErrorCode;
import com.fentato.saber.fentato.R;
import com.fentato.saber.fentato.been.Comment;
import com.fentato.saber.fentato.been.Voice;
import com.fentato.saber.fentato.infopage.ProfileActivity;
import com.fentato.saber.fentato.retrofitservice.UploadService;
import com.fentato.saber.fentato.uploadpage.UploadActivity;
import com.fentato.saber.fentato.utils.DeviceUtil;
import com.fentato.saber.fentato.utils.OnLinePlayer;
import com.sackcentury.shinebuttonlib.ShineButton;
import com.tencent.bugly.crashreport.CrashReport;
import com.wang.avi.AVLoadingIndicatorView;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    TextView infoText;
    TextView uploadText;
    FrameLayout likeLayout;
    FrameLayout commentLayout;
    ShineButton likeBtn;
    AVLoadingIndicatorView loadingView;
    Context context;
    SharedPreferences sharedPreferences;
    CardView commentDetailLayout;
    FrameLayout commentBackgroundLayout;
    AVLoadingIndicatorView commentLoadingView;
    TextView commentSize;
    EditText commentEditText;
    ImageView sendComment;
    RecyclerView commentRecyclerView;
    CommentListAdapter commentListAdapter;
    TextView gotoCurrentPlaying;
    RecyclerView homeVoiceList;
    HomeVolistAdapter homeVolistAdapter;
    ScaleLayoutManager scaleLayoutManager;
    OnLinePlayer onLinePlayer;

    String TAG = "MainActivity";
    /**
     * Empty until onCreate reads the stored value. While it is empty, getAllVoiceList, sendComment
     * and changeLikedNum show a dialog and never call the server.
     */
    String phoneNum = "";
    /**
     * Index into voiceList of the item whose comments are shown. -1 means the panel is not bound
     * to any item, which holds before the open animation ends and after closeCommentLayout
     * finishes; send_comment refuses to post while it is -1.
     */
    int currentCommentPosition = -1;
    int PLAYING = 1;
    int NO_PLAY = 0;
    /**
     * PLAYING while a tapped item counts as playing, and NO_PLAY after a pause, a stop or the end
     * of the list. The adapter's click handler combines it with playingMap to choose between
     * start, resume and pause. Auto-advance in playVoice leaves it at PLAYING.
     */
    int playState = NO_PLAY;
    /**
     * Index of the item last paused by a tap. A later tap on that same item calls pause() on the
     * existing player instead of building a new one. playVoice resets it to -1.
     */
    int currentPosition = -1;
    /**
     * The only key ever used in playingMap.
     */
    int PLAYING_NOW = 100;
    /**
     * Read and cleared in onResume, and when it is true the voice list is requested again. Because
     * it is public and static, it can be set without a reference to this activity.
     */
    public static boolean needRefresh = false;
    /**
     * Under PLAYING_NOW it holds the voiceList index shown with the pause icon, or null when
     * nothing is marked. A key put with null and a missing key both read back as null.
     * onBindViewHolder compares this value with each position to pick the icon.
     */
    Map<Integer,Integer> playingMap = new HashMap<>();
    /**
     * Registered in onCreate and switched off in onDestroy.
     */
    MyPhoneListener phoneListener = new MyPhoneListener();

    /**
     * getAllVoiceList replaces this by reference with the server's list. Both adapters read the
     * field on every call, so they pick up the new list after notifyDataSetChanged.
     */
    List<Voice> voiceList = new ArrayList<>();
    /**
     * Replaced by each non-empty comment response, and cleared when the panel finishes closing.
     */
    List<Comment> commentList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, so this call has to stay above
        // it.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.homepage_layout);
        // Assigned before checkPermissions and initView, because both pass context to builders and
        // layout managers.
        context = this;


        // The permission request runs asynchronously, so initView and the data load go ahead
        // without waiting for its result.
        checkPermissions();

        initView();

        //初始化用户信息
        sharedPreferences = getSharedPreferences("FentaTo",MODE_PRIVATE);
        // Must be read before initData, because getAllVoiceList sends phoneNum and stops at a
        // dialog when it is empty.
        phoneNum = sharedPreferences.getString("phone","");
        // Tags crash reports with the same stored value, which can be empty.
        CrashReport.setUserId(phoneNum);
        //监听来电状态
        TelephonyManager tpm1 = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // The listener stays registered until onDestroy switches it to LISTEN_NONE.
        tpm1.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

        initData();
    }

    /**
     * Asks for the storage and audio permissions through AndPermission. Denial is ignored, so the
     * screen keeps running with whatever was granted.
     */
    private void checkPermissions() {
        AndPermission.with(context)
                .permission(Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.RECORD_AUDIO)
                .rationale(new Rationale() {
                    @Override
                    public void showRationale(Context context, List<String> permissions, final RequestExecutor executor) {
                        showBaseDialog("哎呀","不给权限咋用啊，小笨蛋");
                        // The request resumes at once instead of waiting for the dialog to be
                        // dismissed, so the dialog and the system prompt can appear together.
                        executor.execute();
                    }
                })
                .onDenied(new Action() {
                    @Override
                    public void onAction(List<String> permissions) {
                        return;
                    }
                })
                .start();
    }

    /**
     * Shows an alert with a single button. The button's listener is empty because clicking an
     * AlertDialog button already dismisses the dialog.
     */
    private void showBaseDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton("知道啦", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Binds the views, sets up the comment list and the voice carousel, and routes every clickable
     * view to this activity's onClick.
     */
    private void initView() {
        infoText = findViewById(R.id.info_text);
        uploadText = findViewById(R.id.upload);
        likeLayout = findViewById(R.id.like_layout);
        commentLayout = findViewById(R.id.comment_layout);
        likeBtn = findViewById(R.id.like_btn);
        loadingView = findViewById(R.id.loading);
        commentDetailLayout = findViewById(R.id.comment_detail_layout);
        commentBackgroundLayout = findViewById(R.id.comment_background_layout);
        commentLoadingView = findViewById(R.id.comment_loading);
        sendComment = findViewById(R.id.send_comment);
        commentSize = findViewById(R.id.comment_size);
        commentEditText = findViewById(R.id.comment_edittext);
        gotoCurrentPlaying = findViewById(R.id.goto_currentplaying);

        //设置评论列表
        commentRecyclerView = findViewById(R.id.comment_recyclerview);
        commentListAdapter = new CommentListAdapter();
        commentRecyclerView.setAdapter(commentListAdapter);
        commentRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        //设置语音播放列表
        homeVoiceList = findViewById(R.id.home_voice_list);
        // scaleLayoutManager.getCurrentPosition() is what the scroll listener, onClick and the
        // comment animation use to decide which voice is on screen.
        scaleLayoutManager = new ScaleLayoutManager(context, 0);
        homeVoiceList.setLayoutManager(scaleLayoutManager);
        homeVolistAdapter = new HomeVolistAdapter();
        homeVoiceList.setAdapter(homeVolistAdapter);

        //屏蔽动画效果
        DefaultItemAnimator itemAnimator = (DefaultItemAnimator) homeVoiceList.getItemAnimator();
        // The carousel is rebound with notifyDataSetChanged on every scroll stop and every play
        // state change. Turning off change animations keeps those full rebinds from animating each
        // item.
        itemAnimator.setSupportsChangeAnimations(false);

        //设置惯性滑动
        PagerSnapHelper snapHelper = new PagerSnapHelper();
        // Snapping leaves exactly one item settled, which is the item getCurrentPosition reports
        // once scrolling is idle.
        snapHelper.attachToRecyclerView(homeVoiceList);
        homeVoiceList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Runs only when scrolling stops. The rebind refreshes the play icons and counts,
                // then likeBtn is synced with the isLike flag of the item now in focus. The size
                // check avoids calling get on an empty list before the first response arrives.
                if(newState == RecyclerView.SCROLL_STATE_IDLE){
                    homeVolistAdapter.notifyDataSetChanged();
                  if(voiceList.size()  > 0){
                      if(voiceList.get(scaleLayoutManager.getCurrentPosition()).getIsLike() == 1){
                          likeBtn.setChecked(true);
                      }else{
                          likeBtn.setChecked(false);
                      }
                  }
                }
            }
        });

        infoText.setOnClickListener(this);
        uploadText.setOnClickListener(this);
        likeLayout.setOnClickListener(this);
        commentLayout.setOnClickListener(this);
        commentBackgroundLayout.setOnClickListener(this);
        sendComment.setOnClickListener(this);
        gotoCurrentPlaying.setOnClickListener(this);
    }

    /**
     * Kept as its own method so onResume can reload through the same call.
     */
    private void initData() {
        //从服务器获取语音列表
        getAllVoiceList();

    }

    @Override
    protected void onResume() {
        super.onResume();
        if(needRefresh){
            //刷新界面
            initData();
            // Cleared after the reload starts, so each time the flag is set the list reloads only
            // once.
            needRefresh = false;
        }
    }

    private void showLoading(){
        loadingView.smoothToShow();
    }

    private void hideLoading(){
        loadingView.smoothToHide();
    }

    /**
     * Fetches all voices for phoneNum. The list is replaced only when the count differs from what
     * is held. For example, holding 5 items and receiving 5 leaves the local like and listen
     * counts untouched. Receiving 6 replaces the list, scrolls back to item 0 and syncs likeBtn
     * with item 0. A null or empty body keeps the old list and shows a toast.
     */
    private void getAllVoiceList(){
        if(phoneNum.equals("")){
            showBaseDialog("啊","登录信息异常，请重新登录下");
        }else{
            showLoading();
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("http://www.voice-server.example")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            UploadService uploadService = retrofit.create(UploadService.class);
            Call<List<Voice>> call = uploadService.getAllVoice(phoneNum);
            call.enqueue(new Callback<List<Voice>>() {
                @Override
                public void onResponse(Call<List<Voice>> call, Response<List<Voice>> response) {
                    // Hidden on both success and failure, so the spinner never stays up after the
                    // call ends.
                    hideLoading();
                    if(response.body() != null && response.body().size() > 0){
                        if(voiceList == null ||  voiceList.size() != response.body().size()){
                            voiceList = response.body();
                            homeVolistAdapter.notifyDataSetChanged();
                            homeVoiceList.smoothScrollToPosition(0);
                            // Item 0 is where the carousel settles after the scroll, so the like
                            // button follows it.
                            if(voiceList.get(0).getIsLike() == 1){
                                likeBtn.setChecked(true);
                            }else{
                                likeBtn.setChecked(false);
                            }

                        }
                    }else{
                        showToast("当前还没有数据呀");
                    }

                }

                @Override
                public void onFailure(Call<List<Voice>> call, Throwable t) {
                    hideLoading();
                    showToast("出了点小状况...数据请求失败");
                }
            });

        }

    }

    /**
     * One handler for every view registered in initView, dispatching on the view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.info_text:
                Intent infoIntent = new Intent(this, ProfileActivity.class);
                startActivity(infoIntent);
                // Leaving for the profile screen stops playback and clears the playing marker, so
                // the carousel shows play icons on return.
                if(playingMap.get(PLAYING_NOW) != null){
                    onLinePlayer.stop();
                    playingMap.put(PLAYING_NOW,null);
                    playState = NO_PLAY;
                    homeVolistAdapter.notifyDataSetChanged();
                }
                break;
            case R.id.upload:
                Intent intent = new Intent(this, UploadActivity.class);
                // The scene transition options animate into the upload screen. Playback is stopped
                // the same way as for the profile screen.
                startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(MainActivity.this).toBundle());
                if(playingMap.get(PLAYING_NOW) != null){
                    onLinePlayer.stop();
                    playingMap.put(PLAYING_NOW,null);
                    playState = NO_PLAY;
                    homeVolistAdapter.notifyDataSetChanged();
                }
                break;
            case R.id.like_layout:
                // There is nothing to like before the list has loaded.
                if(voiceList.size() == 0) break;
                // The checked state of likeBtn decides the action. Checked means the focused item
                // is liked, so a tap sends type 0 to unlike; otherwise it sends type 1 to like.
                // The position is captured now and passed on, so the callback updates that item
                // even if the carousel moves meanwhile.
                if(likeBtn.isChecked()){
                    //取消点赞
                    int position = scaleLayoutManager.getCurrentPosition();
                    changeLikedNum(voiceList.get(position).getId(),0,position);
                }else{
                    //点赞
                    int position = scaleLayoutManager.getCurrentPosition();
                    changeLikedNum(voiceList.get(position).getId(),1,position);
                }
                break;
            case R.id.comment_layout:
                if(voiceList != null && voiceList.size() > 0){
                    commentBackgroundLayout.setVisibility(View.VISIBLE);
                    //启动translat 动画
                    ValueAnimator animator1 = ObjectAnimator.ofFloat(commentDetailLayout,"translationY", DeviceUtil.dp2px(context, 1000), DeviceUtil.dp2px(context, 30));
                    animator1.setDuration(400);
                    animator1.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            commentLoadingView.smoothToShow();
                            // The item is fixed when the animation ends, not at the tap, and stays
                            // bound until the panel closes.
                            currentCommentPosition = scaleLayoutManager.getCurrentPosition();
                            getAllCommentList(voiceList.get(currentCommentPosition).getId()+"");
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    animator1.start();
                }
                break;
            case R.id.comment_background_layout:
                closeCommentLayout();
                break;
            case R.id.send_comment:
                String commentText = commentEditText.getText().toString();
                if(commentText.equals("")){
                    //输入为空
                    showToast("你还没有输入内容哟~");
                    return;
                }
                // Blocks sending between the tap that opens the panel and the end of its
                // animation, and again after the panel has closed.
                if(currentCommentPosition == -1){
                    showToast("评论状态异常...请重新打开评论界面试试");
                    return;
                }
                //上传评论,隐藏软键盘
                sendComment(commentText,voiceList.get(currentCommentPosition).getId()+"");
                break;
            case R.id.goto_currentplaying:
                // Scrolls back to the item marked as playing. Nothing happens when no item is
                // marked.
                if(playingMap.get(PLAYING_NOW) != null && homeVoiceList != null){
                    homeVoiceList.smoothScrollToPosition(playingMap.get(PLAYING_NOW));
                }
                break;
        }
    }

    /**
     * Plays the reverse of the open animation. Only after it ends does it hide the background,
     * reset the count, empty the list and unbind currentCommentPosition, and from then on sending
     * is refused.
     */
    private void closeCommentLayout() {
        ValueAnimator animator2 = ObjectAnimator.ofFloat(commentDetailLayout,"translationY", DeviceUtil.dp2px(context, 30), DeviceUtil.dp2px(context, 1000));
        animator2.setDuration(400);
        animator2.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                commentBackgroundLayout.setVisibility(View.GONE);
                commentSize.setText("0条评论");
                commentList.clear();
                commentListAdapter.notifyDataSetChanged();
                currentCommentPosition = -1;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator2.start();
    }

    /**
     * Posts a comment for voiceId with today's date formatted as yyyy-MM-dd. The reply body is
     * compared as text with the ErrorCode values, and any other text counts as success. On success
     * the comments are reloaded through getAllCommentList, which also hides the spinner. The bound
     * item's local comment count then rises by one, for example from 3 to 4, without fetching the
     * voices again.
     */
    private void sendComment(String commentText, String voiceId) {
        if(phoneNum.equals("")){
            showBaseDialog("啊","登录信息异常，请重新登录下");
        }else{
            commentLoadingView.smoothToShow();
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("http://www.voice-server.example")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            UploadService uploadService = retrofit.create(UploadService.class);
            Date date = new Date();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String uploadTime = simpleDateFormat.format(date);

            Call<ResponseBody> call = uploadService.uploadComment(phoneNum, commentText, voiceId, uploadTime);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    Log.d(TAG, "onResponse: ");
                    // Non-2xx replies are passed to this callback's own onFailure, so the spinner
                    // and the error toast are handled in one place.
                    if(!response.isSuccessful()){
                        onFailure(call, new IOException("HTTP " + response.code()));
                        return;
                    }
                    try {
                        // Reading the body as a string can throw IOException, which is why it sits
                        // inside the try.
                        String id = response.body().string();
                        if(id.equals(""+ErrorCode.NO_USER)){
                            commentLoadingView.smoothToHide();
                            showToast("好奇怪，找不到你这个用户诶，要不重新注册下...");
                        }else if(id.equals(""+ErrorCode.COMMENT_TOOMANY)){
                            commentLoadingView.smoothToHide();
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            commentEditText.setText("");
                            showBaseDialog("哎呀","每天只能评论三次，好好珍惜这三次机会哟~");
                        }else{
                            //当前存在用户
                            showToast("评论成功!");
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            commentEditText.setText("");
                            //刷新评论列表
                            getAllCommentList(voiceId);
                            // Checked again because the panel may have closed while the request
                            // was in flight, which resets the position to -1.
                            if(currentCommentPosition != -1)
                            {  Voice v = voiceList.get(currentCommentPosition);
                                v.setCommentNum(v.getCommentNum() + 1);
                                homeVolistAdapter.notifyDataSetChanged();
                            }
                        }

                    } catch (IOException e) {
                        commentLoadingView.smoothToHide();
                        e.printStackTrace();
                        showToast("评论变成蝴蝶飞走啦...请重试");
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    commentLoadingView.smoothToHide();
                    showToast("评论变成蝴蝶飞走啦...请重试");
                }
            });
        }

    }

    /**
     * Loads the comments for voiceId. A non-empty body replaces commentList. A null or empty body
     * leaves commentList as it is and shows a toast; after a close the list is already empty, so
     * the count shows 0. The count text and the scroll to the top run in both cases.
     */
    private void getAllCommentList(String voiceId){
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://www.voice-server.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        UploadService uploadService = retrofit.create(UploadService.class);
        Call<List<Comment>> call = uploadService.getAllComment(voiceId);
        call.enqueue(new Callback<List<Comment>>() {
            @Override
            public void onResponse(Call<List<Comment>> call, Response<List<Comment>> response) {
             Log.d(TAG, "onResponse: ");
                // Hides the spinner started either by opening the panel or by sendComment.
                commentLoadingView.smoothToHide();
             if(response.body() != null && response.body().size() > 0){
                 commentList = response.body();
             }else{
                 showToast("暂无评论");

             }
                commentSize.setText(commentList.size()+"条评论");
                commentListAdapter.notifyDataSetChanged();
                commentRecyclerView.smoothScrollToPosition(0);
            }

            @Override
            public void onFailure(Call<List<Comment>> call, Throwable t) {
                commentLoadingView.smoothToHide();
                showToast("获取评论失败...请重试");
            }
        });

    }

    /**
     * Sends a like (type 1) or an unlike (type 0) for voice id; position is the voiceList index to
     * update. likeBtn, isLike and likedNum change locally only when the reply is not NORMAL_ERROR,
     * so the screen follows the server's answer rather than the tap. For example, likedNum 7
     * becomes 8 on a like and 6 on an unlike.
     */
    private void changeLikedNum(int id,int type,int position){
        if(phoneNum.equals("")){
            showBaseDialog("啊","登录信息异常，请重新登录下");
        }else{
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("http://www.voice-server.example")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            UploadService uploadService = retrofit.create(UploadService.class);
            Call<ResponseBody> call =uploadService.changeLikedNum(id,type,phoneNum);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    Log.d(TAG, "onResponse: ");
                    if(!response.isSuccessful()){
                        onFailure(call, new IOException("HTTP " + response.code()));
                        return;
                    }
                    try {
                        String msg = response.body().string();
                        if(msg.equals(""+ErrorCode.NORMAL_ERROR)){
                            showToast("你的赞好像被我吃了...");
                        }else{
                            if(type == 1){
                                // The button's effect plays only for a like, not for an unlike.
                                likeBtn.showAnim();
                                likeBtn.setChecked(true);
                                Voice voice = voiceList.get(position);
                                voice.setIsLike(1);
                                voice.setLikedNum(voice.getLikedNum() + 1);
                                homeVolistAdapter.notifyDataSetChanged();
                            }else{
                                 //取消点赞
                                likeBtn.setChecked(false);
                                Voice voice = voiceList.get(position);
                                voice.setIsLike(0);
                                voice.setLikedNum(voice.getLikedNum() - 1);
                                homeVolistAdapter.notifyDataSetChanged();
                            }
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        showToast("你的赞好像被我吃了...");
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    showToast("你的赞好像被我吃了...");
                }
            });
        }
    }


    /**
     * Posts the toast through runOnUiThread, so it can be called from any thread, including
     * network callbacks.
     */
    private void showToast(final String message){
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context,message,Toast.LENGTH_SHORT).show();
            }
        });
    }

    //点击播放语音
    private void playVoice(String dataSource){
        //释放上一个播放器，暂停中的那个也不再恢复
        if(onLinePlayer != null){
            // Only one MediaPlayer is kept alive. The field is overwritten just below, so without
            // this release the old player would become unreachable while still holding its
            // resources.
            onLinePlayer.mediaPlayer.release();
        }
        // The new player has nothing paused, so the remembered paused index is reset. Otherwise a
        // later tap on that item would call pause() on the new player.
        currentPosition = -1;
        // The completion listener counts a full listen and moves on to the next item, while the
        // error listener clears the playing marker. Both call stop on the onLinePlayer field,
        // which refers to this player unless a later playVoice has replaced it.
        onLinePlayer = new OnLinePlayer(dataSource,new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onLinePlayer.stop();
                // A null marker means the user paused or stopped, so only playState is reset.
                if(playingMap.get(PLAYING_NOW) == null){
                    //结束播放
                    playState = NO_PLAY;
                    playingMap.put(PLAYING_NOW,null);
                    homeVolistAdapter.notifyDataSetChanged();
                }else{
                    // Example with 3 items, finishing index 1: listenedNum rises by one locally
                    // and on the server, the carousel scrolls to 2, the marker becomes 2 and item
                    // 2 starts. Finishing index 2 fails the check below, so playback ends with
                    // playState set to NO_PLAY.
                    int lastPosition = playingMap.get(PLAYING_NOW);
                    Voice voice = voiceList.get(lastPosition);
                    playingMap.put(PLAYING_NOW,null);
                    //播放完成,更新数据
                    voice.setListenedNum(voice.getListenedNum() + 1);
                    homeVolistAdapter.notifyDataSetChanged();
                    //同时后台更新数据
                    changeListenedNum(voiceList.get(lastPosition).getId());

                    if(lastPosition < voiceList.size()-1){
                        //确保不在最后一条
                        homeVoiceList.smoothScrollToPosition(lastPosition+1);
                        playingMap.put(PLAYING_NOW,lastPosition+1);
                        homeVolistAdapter.notifyDataSetChanged();
                        // Calls playVoice again, which builds a new player for the next item;
                        // playState stays PLAYING throughout.
                        playVoice("http://media-bucket.example/voice/"+ voiceList.get(playingMap.get(PLAYING_NOW)).getId()+".mp3");
                    }else{
                        playState = NO_PLAY;
                        showToast("全部听完啦~");
                    }
                }
            }
        }, new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
               showToast("播放好像出了点小问题...");
                onLinePlayer.stop();
                playingMap.put(PLAYING_NOW,null);
                homeVolistAdapter.notifyDataSetChanged();
                // Returning false reports the error as not handled here. The marker is already
                // cleared, so every item shows the play icon again.
                return false;
            }
        });
        onLinePlayer.play();
    }

    /**
     * Tells the server that a full listen happened. Both callbacks are empty because the local
     * count was already raised in the completion listener.
     */
    private void changeListenedNum(int id) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://www.voice-server.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        UploadService uploadService = retrofit.create(UploadService.class);
        Call<ResponseBody> call = uploadService.changeListenedNum(id);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open comment panel and stays on this screen. Only when the panel is
        // hidden does it stop playback and leave.
        if(commentBackgroundLayout.getVisibility() == View.VISIBLE){
            closeCommentLayout();
        }else{
            //释放资源
            if(playingMap.get(PLAYING_NOW) != null){
                onLinePlayer.stop();
                playingMap.put(PLAYING_NOW,null);
                playState = NO_PLAY;
                homeVolistAdapter.notifyDataSetChanged();
            }
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        // onLinePlayer is still null if nothing was ever played.
        if(onLinePlayer != null){
            onLinePlayer.mediaPlayer.release();
        }
    }

    /**
     * Carousel adapter over voiceList. Each bind reads the playing marker to choose the icon, and
     * installs a click listener that drives start, pause, resume and switching.
     */
    class HomeVolistAdapter extends RecyclerView.Adapter{

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.home_voice_list_item,parent,false);
            MyHolder myHolder = new MyHolder(view);
            return myHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            MyHolder myHolder = (MyHolder)holder;
            // A null or empty title is replaced with a fixed default text.
            myHolder.voiceTitle.setText(voiceList.get(position).getTitle() == null || voiceList.get(position).getTitle().equals("") ? "张三好帅呀" : voiceList.get(position).getTitle());
            myHolder.listenedNum.setText(""+voiceList.get(position).getListenedNum());
            myHolder.likedNum.setText(""+voiceList.get(position).getLikedNum());
            myHolder.commentNum.setText(""+voiceList.get(position).getCommentNum());
            // The cover image address is built from the voice id, and a placeholder shows until
            // the image loads.
            Glide.with(context)
                    .load("http://media-bucket.example/voiceimage/"+voiceList.get(position).getId()+".jpg"+"?x-oss-process=image/resize,l_640")
                    .placeholder(R.mipmap.background_default)
                    .centerCrop()
                    .into(myHolder.voiceImage);

            // The marker is unboxed and compared with position, so only the marked item gets the
            // pause icon.
            if(playingMap.get(PLAYING_NOW) != null && playingMap.get(PLAYING_NOW) == position ){
                myHolder.playVoice.setImageResource(R.mipmap.pause);
            }else{
                myHolder.playVoice.setImageResource(R.mipmap.play);
            }

            myHolder.playVoice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Case one: a different item is marked. The marker moves here, the old player
                    // stops, and a new one starts for this item while playState stays PLAYING.
                    // position is refreshed on every rebind, because notifyDataSetChanged runs
                    // this method again.
                    if(playingMap.get(PLAYING_NOW) != null && playingMap.get(PLAYING_NOW) != position){
                        Log.d(TAG, "onClick position:"+position);
                        //当前position的item不是正在播放的item 停止正在播放音频
                        int id = voiceList.get(position).getId();
                        playingMap.put(PLAYING_NOW,position);
                        homeVolistAdapter.notifyDataSetChanged();
                        onLinePlayer.stop();
                        playVoice("http://media-bucket.example/voice/"+id+".mp3");
                    }else{
                        // Case two: either nothing is marked or this item is, and nothing is
                        // playing. The item is marked and PLAYING is set. If this item was the one
                        // paused earlier (currentPosition equals position), pause() is called on
                        // the existing player; otherwise a new player is built.
                        if(playState == NO_PLAY){
                            int id = voiceList.get(position).getId();
                            playingMap.put(PLAYING_NOW,position);
                            homeVolistAdapter.notifyDataSetChanged();
                            playState = PLAYING;
                            if(currentPosition == position){
                                //暂停播放
                                currentPosition = -1;
                                onLinePlayer.pause();
                            }else{
                                playVoice("http://media-bucket.example/voice/"+id+".mp3");
                            }
                        }else{
                            // Case three: playState is PLAYING. With no marker, the state is only
                            // repaired. With this item marked, its index is kept in
                            // currentPosition, the marker is cleared and the player paused. For
                            // example, tapping item 2 plays it, a second tap pauses it and stores
                            // 2, and a third tap finds currentPosition at 2 and reuses the same
                            // player.
                            if(playingMap.get(PLAYING_NOW) == null){
                            //结束播放 容错策略
                                playState = NO_PLAY;
                                playingMap.put(PLAYING_NOW,null);
                                homeVolistAdapter.notifyDataSetChanged();
                            }else{
                                currentPosition = playingMap.get(PLAYING_NOW);
                                playingMap.put(PLAYING_NOW,null);
                                homeVolistAdapter.notifyDataSetChanged();
                                //暂停播放
                                playState = NO_PLAY;
                                onLinePlayer.pause();
                            }
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return voiceList.size();
        }

        /**
         * Holds each row's views so a bind does not have to look them up again.
         */
        class MyHolder extends RecyclerView.ViewHolder{
            ImageView playVoice;
            ImageView voiceImage;
            TextView likedNum;
            TextView listenedNum;
            TextView voiceTitle;
            TextView commentNum;

            public MyHolder(View itemView) {
                super(itemView);
                playVoice = itemView.findViewById(R.id.play_voice);
                voiceImage = itemView.findViewById(R.id.voice_image);
                likedNum = itemView.findViewById(R.id.liked_num);
                listenedNum = itemView.findViewById(R.id.listened_num);
                voiceTitle = itemView.findViewById(R.id.voice_title);
                commentNum = itemView.findViewById(R.id.comment_num);
            }
        }
    }

     /**
      * Shows commentList in the comment panel, with an avatar, the text and the date on each row.
      */
     class CommentListAdapter extends RecyclerView.Adapter{

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.comment_list_item,parent,false);
            MyHolder myHolder = new MyHolder(view);
            return myHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            MyHolder myHolder = ((MyHolder)holder);
            Comment comment = commentList.get(position);

            // The avatar is looked up by the comment's user id with both memory and disk caching
            // turned off, so each bind requests it again.
            Glide.with(context)
                    .load("http://media-bucket.example/useravatar/"+commentList.get(position).getUserId()+".jpg"+"?x-oss-process=image/resize,l_48")
                    .placeholder(R.mipmap.background_default)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .centerCrop()
                    .into(myHolder.commentImage);
            myHolder.commentContext.setText(comment.getContext());
            myHolder.commentTime.setText(comment.getUploadTime());
        }

        @Override
        public int getItemCount() {
            return commentList.size();
        }

         class MyHolder extends RecyclerView.ViewHolder{
            ImageView commentImage;
            TextView commentTime;
            TextView commentContext;
            public MyHolder(View itemView) {
                super(itemView);
                commentImage = itemView.findViewById(R.id.comment_image);
                commentTime = itemView.findViewById(R.id.comment_time);
                commentContext = itemView.findViewById(R.id.comment_context);
            }
        }
    }
     //检测电话状态，来电时暂停播放，挂断后恢复
    private final class MyPhoneListener extends PhoneStateListener{
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Only the ringing and idle states are handled. An off-hook state falls to default and
            // changes nothing, so a call that never rings on this phone does not reach
            // callIsComing.
            switch (state){
                case TelephonyManager.CALL_STATE_IDLE:
                    // The player exists only after the first playVoice, hence the null checks in
                    // both branches.
                    if(onLinePlayer != null){
                        onLinePlayer.callIsDown();
                    }

                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    //来电
                    if(onLinePlayer != null){
                        onLinePlayer.callIsComing();
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
