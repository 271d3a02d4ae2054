/*
 * Shows the voice items returned by getLikeList for the phone number saved in the "FentaTo"
 * preferences and the "type" extra of the launching intent, and plays them one at a time through
 * OnLinePlayer. Play state lives in three fields that the player listeners, the row click handler
 * and onBindViewHolder all read and write: playingMap under key PLAYING_NOW holds the index of the
 * playing row or null, playState says whether sound is running, and currentPosition keeps the
 * index of a paused row. After each state change the adapter is refreshed so only the playing row
 * shows a pause icon. When a track ends its listen is reported, then it repeats in cycle mode or
 * the next row starts.
 */
package com.fentato.saber.fentato.infopage;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.fentato.saber.fentato.R;
import com.fentato.saber.fentato.been.VoiceLike;
import com.fentato.saber.fentato.retrofitservice.UploadService;
import com.fentato.saber.fentato.utils.OnLinePlayer;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class VoiceListActivity extends AppCompatActivity implements View.OnClickListener {

    TextView back;
    TextView cycleText;
    AVLoadingIndicatorView loadingView;
    RecyclerView voiceList;
    Context context;

    /**
     * List category taken from the launching intent's "type" extra, 0 when the extra is absent.
     */
    int type=0;
    VoiceListAdapter voiceListAdapter;
    List<VoiceLike> voiceDataList = new ArrayList<>();
    OnLinePlayer onLinePlayer;

    int PLAYING = 1;
    int NO_PLAY = 0;
    /**
     * PLAYING while sound is running; set back to NO_PLAY on pause, on error, on leaving the
     * screen, or after the last row finishes.
     */
    int playState = NO_PLAY;
    //正在播放的key值，为100
    int PLAYING_NOW = 100;
    //暂停时所在的位置，-1表示没有暂停的
    int currentPosition = -1;
    //键为PLAYING_NOW值为null表示没有在播放，为其他表示播放的索引
    Map<Integer,Integer> playingMap = new HashMap<>();
    /**
     * Read by the completion listener at the moment a track ends, so toggling it mid-track already
     * applies to the current track.
     */
    boolean isCycle=false;

    SharedPreferences sharedPreferences;
    String phoneNum="";

    /**
     * The single button's listener does nothing, so pressing it only dismisses the dialog.
     */
    private void showBaseDialog(String title,String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setNegativeButton("知道啦", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to stay ahead
        // of it.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.voicelike_layout);
        context=this;
        initView();
        initData();
    }

    private void initView() {
        back=findViewById(R.id.back);
        loadingView=findViewById(R.id.loading);
        voiceList=findViewById(R.id.voice_like_list);
        ((DefaultItemAnimator) voiceList.getItemAnimator()).setSupportsChangeAnimations(false);
        voiceList.setLayoutManager(new LinearLayoutManager(context));
        voiceListAdapter=new VoiceListAdapter();
        voiceList.setAdapter(voiceListAdapter);
        cycleText=findViewById(R.id.cycle_text);

        back.setOnClickListener(this);
        cycleText.setOnClickListener(this);
    }

    private void initData() {
        // The phone number saved under "phone" identifies the user; the empty default makes
        // getLikeList show a login dialog instead of sending a request.
        sharedPreferences=getSharedPreferences("FentaTo",MODE_PRIVATE);
        phoneNum=sharedPreferences.getString("phone","");
        type=getIntent().getIntExtra("type",0);
        getLikeList(type);
    }

    private void getLikeList(int type) {
        // With no stored phone nothing is requested and the list stays empty.
        if (phoneNum.equals("")){
            showBaseDialog("啊","登录信息异常，请重新登录下");
        }else {
            showLoading();
            // A new Retrofit client with a Gson converter is built on every request;
            // changeListenedNum builds an identical one.
            Retrofit retrofit=new Retrofit.Builder()
                    .baseUrl("http://www.voiceapp.example")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            UploadService uploadService=retrofit.create(UploadService.class);
            // The category is sent as a string, e.g. type 2 becomes "2".
            Call<List<VoiceLike>> call=uploadService.getLikeList(phoneNum,""+type);
            call.enqueue(new Callback<List<VoiceLike>>() {
                @Override
                public void onResponse(Call<List<VoiceLike>> call, Response<List<VoiceLike>> response) {
                    hideLoading();
                    // The body replaces the list as a whole and is null on a non-success response,
                    // which getItemCount treats as empty; the adapter is refreshed only when rows
                    // arrived.
                    voiceDataList=response.body();
                    if (voiceDataList!=null&&voiceDataList.size()>0){
                        voiceListAdapter.notifyDataSetChanged();
                    }else {
                        showToast("当前还没有数据呀");
                    }
                }
                @Override
                public void onFailure(Call<List<VoiceLike>> call, Throwable t) {
                    hideLoading();
                    showToast("出了点小状况...数据请求失败");
                }
            });
        }
    }

    private void showLoading(){
        loadingView.smoothToShow();
    }

    private void hideLoading(){
        loadingView.smoothToHide();
    }

    private void showToast(String msg){
        // Posting through runOnUiThread lets the player listeners and network callbacks call this
        // without regard to which thread they run on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context,msg,Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Each call builds a fresh player for the URL and starts it; callers must already have stored
     * the row index in playingMap, because the completion listener reads it to find the voice to
     * count and the row after it.
     */
    private void playVoice(String url){
        //释放上一个播放器，暂停中的那个也不再恢复
        if (onLinePlayer!=null){
            onLinePlayer.mediaPlayer.release();
        }
        // Once another player exists the paused one can no longer be resumed, so the saved pause
        // index is cleared.
        currentPosition=-1;
        onLinePlayer=new OnLinePlayer(url, new MediaPlayer.OnCompletionListener() {
            // Each finished play reports one listen for the row held in playingMap before deciding
            // what plays next.
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                //有听完一次+1
                changeListenedNum(voiceDataList.get(playingMap.get(PLAYING_NOW)).getVoiceId());
                if (isCycle){
                    //重新播放
                    onLinePlayer.replay();
                }else {
                    onLinePlayer.stop();
                    int lastPosition=playingMap.get(PLAYING_NOW);
                    playingMap.put(PLAYING_NOW,null);
                    voiceListAdapter.notifyDataSetChanged();
                    // Auto-advance example: with 3 rows, finishing row 1 starts row 2, while
                    // finishing row 2 fails 2 < 2, ends playback and shows the finished toast;
                    // playState stays PLAYING while advancing.
                    if (lastPosition<voiceDataList.size()-1){
                        playingMap.put(PLAYING_NOW,lastPosition+1);
                        voiceListAdapter.notifyDataSetChanged();
                        //开始播放下一个
                        playVoice("http://media.voiceapp.example/voice/"+voiceDataList.get(playingMap.get(PLAYING_NOW)).getVoiceId()+".mp3");
                    }else {
                        playState=NO_PLAY;
                        showToast("全部听完啦~");
                    }
                }
            }
        }, new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                showToast("播放好像出了点小问题...");
                onLinePlayer.stop();
                //已处理，不再回调onCompletion（否则会计一次收听并播放下一个）
                playingMap.put(PLAYING_NOW,null);
                playState=NO_PLAY;
                voiceListAdapter.notifyDataSetChanged();
                return true;
            }
        });
        onLinePlayer.play();
    }


    /**
     *听完一次后发送消息改变听的次数+1
     */
    private void changeListenedNum(int id) {
        // Reports one finished listen of the given voice id; the reply is not read and neither
        // callback acts on the outcome.
        Retrofit retrofit=new Retrofit.Builder()
                .baseUrl("http://www.voiceapp.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        UploadService uploadService=retrofit.create(UploadService.class);
        Call<ResponseBody> call=uploadService.changeListenedNum(id);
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
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.back:
                //如果有正在播放中的，点击返回的时候则先停止
                if (playingMap.get(PLAYING_NOW)!=null){
                    onLinePlayer.stop();
                    playingMap.put(PLAYING_NOW,null);
                    playState=NO_PLAY;
                }
                finish();
                break;
            case R.id.cycle_text:
                // The label is swapped together with the flag, so it always follows isCycle's two
                // states.
                if (isCycle){
                    cycleText.setText("单曲循环");
                    //不是循环播放
                    isCycle=false;
                }else {
                    cycleText.setText("结束循环");
                    //是循环播放
                    isCycle=true;
                }

                break;
            default:
                break;
        }
    }

    //系统返回键也要先停止播放
    @Override
    public void onBackPressed() {
        //如果有正在播放中的，点击返回的时候则先停止
        if (playingMap.get(PLAYING_NOW)!=null){
            onLinePlayer.stop();
            playingMap.put(PLAYING_NOW,null);
            playState=NO_PLAY;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when nothing was ever played; otherwise the last player is released whether it is
        // playing, paused or stopped.
        if (onLinePlayer!=null){
            onLinePlayer.mediaPlayer.release();
        }
    }

    /**
     * Rows come straight from voiceDataList and each bind reads playingMap, so every play state
     * change calls notifyDataSetChanged to redraw the icons.
     */
    class VoiceListAdapter extends RecyclerView.Adapter{
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view=LayoutInflater.from(context).inflate(R.layout.voice_list_item,parent,false);
            return new MyHolder(view);
        }
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final MyHolder myHolder=(MyHolder)holder;
            // An empty title is shown as a fixed fallback text.
            myHolder.itemTitle.setText(voiceDataList.get(position).getVoiceTitle().equals("")?"李雷好帅呀":voiceDataList.get(position).getVoiceTitle());
            // The cover URL is built from the voice id, e.g. id 42 loads ".../voiceimage/42.jpg";
            // the placeholder shows until the image arrives.
            Glide.with(context)
                    .load("http://media.voiceapp.example/voiceimage/"+voiceDataList.get(position).getVoiceId()+".jpg")
                    .placeholder(R.mipmap.background_default)
                    .into(myHolder.itemImage);

            // Only the row whose index equals the stored playing index shows the pause icon;
            // pausing clears that index, so a paused row shows play.
            if (playingMap.get(PLAYING_NOW)!=null&&playingMap.get(PLAYING_NOW)==position){
                myHolder.itemPlay.setImageResource(R.mipmap.pause_white);
            }else {
                myHolder.itemPlay.setImageResource(R.mipmap.play_white);
            }

            // The cover image acts as the play control for its row, using the position captured at
            // this bind.
            myHolder.itemImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //如果正在播放的不是当前位置，切换到当前位置播放
                    if (playingMap.get(PLAYING_NOW)!=null&&playingMap.get(PLAYING_NOW)!=position){
                        // Switching rows: the new index is stored before playVoice so the new
                        // player's completion listener finds the right row.
                        int id=voiceDataList.get(position).getVoiceId();
                        playingMap.put(PLAYING_NOW,position);
                        voiceListAdapter.notifyDataSetChanged();
                        onLinePlayer.stop();
                        playVoice("http://media.voiceapp.example/voice/"+id+".mp3");
                    }else {
                        // Nothing is sounding here, either because no row was started yet or
                        // because a row was paused.
                        if (playState==NO_PLAY){
                            int id=voiceDataList.get(position).getVoiceId();
                            playingMap.put(PLAYING_NOW,position);
                            voiceListAdapter.notifyDataSetChanged();
                            //如果currentPosition==position 那么这个播放就是恢复播放，不要重新播放
                            playState=PLAYING;
                            // Example: pausing row 2 saves currentPosition 2; tapping row 2 again
                            // keeps the existing player and calls pause() on it instead of
                            // building a new one, while tapping row 4 calls playVoice, which
                            // releases the paused player.
                            if (currentPosition==position){
                                currentPosition=-1;
                                onLinePlayer.pause();
                            }else {
                                playVoice("http://media.voiceapp.example/voice/"+id+".mp3");
                            }
                        }else {//如果在播放了，那么就要暂停这个播放了
                            // The tapped row is the one playing: its index is kept for a later
                            // resume and cleared from playingMap so its icon turns back to play.
                            currentPosition=playingMap.get(PLAYING_NOW);
                            playingMap.put(PLAYING_NOW,null);
                            voiceListAdapter.notifyDataSetChanged();
                            playState=NO_PLAY;
                            onLinePlayer.pause();
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            //请求失败时列表可能为null
            return voiceDataList==null?0:voiceDataList.size();
        }

        /**
         * Holds the three views of voice_list_item so binding does not look them up again.
         */
        class MyHolder extends RecyclerView.ViewHolder{
            ImageView itemImage;
            ImageView itemPlay;
            TextView itemTitle;

            public MyHolder(View itemView) {
                super(itemView);
                itemImage=itemView.findViewById(R.id.item_image);
                itemPlay=itemView.findViewById(R.id.item_play);
                itemTitle=itemView.findViewById(R.id.item_title);
            }
        }
    }
}
