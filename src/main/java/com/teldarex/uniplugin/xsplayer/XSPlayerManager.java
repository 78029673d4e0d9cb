/*
 * Plays audio URLs in a background Service through one shared MediaPlayer, mirrors its state into
 * a MediaSession and a foreground media notification, and reports every change as explicit
 * broadcasts to XSPlayerBroadcastReceiver. init must run first, because every later call reaches
 * the Service, the session or the progress Handler created there. A source change goes setSource,
 * then prepareAsync, then the prepared listener, which starts playback, enters the foreground and
 * begins the 300 ms progress ticks. Transport commands from the notification buttons and media
 * keys come back through handleIntent and the session callback, which call play, pause, stop, seek
 * and skip. isPlaying, currentPosition, the playlist index, the cover cache and the
 * isDownloadImage flag are shared by all of these paths.
 */
package com.teldarex.uniplugin.xsplayer;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class XSPlayerManager {
    private static final String TAG = "XSPlayerManager";
    /**
     * Channel id shared by channel creation and every notification builder; a notification posted
     * under an id with no created channel is not shown on Android O and later.
     */
    private static final String CHANNEL_ID = "XSPlayerChannel2";
    /**
     * Every startForeground call uses this id, so each rebuilt notification replaces the previous
     * one.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Delay in milliseconds between progress ticks and before the first tick.
     */
    private static final int PROGRESS_UPDATE_INTERVAL = 300;

    private MediaPlayer mediaPlayer;
    private Service service;
    private MediaSessionCompat mediaSession;
    private NotificationManager notificationManager;
    private Handler progressHandler;
    /**
     * URL of the loaded source; setSource compares against it to skip reloading, and play,
     * setPlaylist and the broadcasts read it.
     */
    private String currentUrl;
    private String currentTitle = "未知";
    private String currentCoverUrl;
    private String currentArtist = "小树分级";
    /**
     * Logical playing flag, kept apart from mediaPlayer.isPlaying(); the progress loop, the
     * notification button icon and the session state all read it.
     */
    private boolean isPlaying = false;
    private float currentPlaybackRate = 1.0f;
    /**
     * Last known position in milliseconds, sampled by the progress loop or set by seekTo, and
     * reset to 0 by stop and release.
     */
    private int currentPosition = 0;
    private int duration = 0;
    /**
     * Lazily created process-wide instance returned by getInstance.
     */
    private static XSPlayerManager instance;

    public static final int LOOP_MODE_NONE = 0;
    public static final int LOOP_MODE_SINGLE = 1;
    public static final int LOOP_MODE_LIST = 2;

    /**
     * Queue of items used by playNext and playPrevious; setPlaylist assigns the caller's list
     * directly, and addToPlaylist appends to it.
     */
    private List<MediaItem> playlist;
    /**
     * Defaults to list looping, so a finished track moves on through playNext.
     */
    private int loopMode = LOOP_MODE_LIST;
    /**
     * Position of currentUrl in playlist, or -1 when it is not found or no playlist exists.
     */
    private int currentIndex = -1;
    private AudioManager audioManager;
    /**
     * True while a cover fetch is in flight; createNotification shows the placeholder instead of
     * starting a second fetch until a Fresco callback clears it.
     */
    private boolean isDownloadImage = false;

    // 使用软引用缓存图片
    private final ConcurrentHashMap<String, SoftReference<Bitmap>> imageCache = new ConcurrentHashMap<>();

    // 音频焦点管理
    private AudioFocusRequest audioFocusRequest;
    /**
     * Kept only on the pre-O path so abandonAudioFocus can pass the same listener object that was
     * registered.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener;
    /**
     * Cached result of the last focus request; requestAudioFocus returns true at once while it is
     * set, and pause and abandonAudioFocus clear it.
     */
    private boolean audioFocusGranted = false;

    /**
     * Synchronized so two threads cannot each create an instance; the returned object is unusable
     * until init has been given a Service.
     */
    public static synchronized XSPlayerManager getInstance() {
        if (instance == null) {
            instance = new XSPlayerManager();
        }
        return instance;
    }

    /**
     * Order matters: the channel must exist before any notification is posted, the player needs
     * the Service for its wake lock, and the session callback calls into the player. new Handler()
     * binds to the calling thread's Looper, so init must run on a thread that has one, normally
     * the main thread.
     */
    public void init(Service service) {
        this.service = service;
        createNotificationChannel();
        initMediaPlayer();
        initMediaSession();
        progressHandler = new Handler();
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * MediaButtonReceiver decodes the key event in the intent and dispatches it to the session
     * callback set in initMediaSession, which then calls play, pause, stop, playNext, playPrevious
     * or seekTo.
     */
    public void handleIntent(Intent intent) {
        MediaButtonReceiver.handleIntent(mediaSession, intent);
    }

    /**
     * Below Android O there are no channels and notificationManager stays null; notifications are
     * posted through startForeground, not through this field.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "小树分级",
                    NotificationManager.IMPORTANCE_DEFAULT
            );


            channel.setDescription("小树分级");

            // 设置通知的可见性和优先级
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            // 不播放通知声音
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build();
            // A null sound URI makes the channel silent, so rebuilding the notification on each
            // state change makes no sound.
            channel.setSound(null, audioAttributes);

            notificationManager = service.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * The partial wake lock keeps the CPU running while audio plays with the screen off; the three
     * listeners below drive all state changes that come from the player itself.
     */
    private void initMediaPlayer() {
        mediaPlayer = new MediaPlayer();

        // 设置媒体播放器属性
        mediaPlayer.setWakeMode(service.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

        // 设置媒体播放器的音频属性
        mediaPlayer.setAudioAttributes(
                new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build()
        );

        // Completion handling by loop mode: single mode seeks to 0 and restarts the same source;
        // list mode hands off to playNext when the playlist has items; otherwise, or with an empty
        // list, ENDED is broadcast and the state shows paused.
        mediaPlayer.setOnCompletionListener(mp -> {
            isPlaying = false;
            if (loopMode == LOOP_MODE_SINGLE) {
                mp.seekTo(0);
                mp.start();
                isPlaying = true;
                broadcastPlay();
            } else if (loopMode == LOOP_MODE_LIST) {
                if (playlist != null && !playlist.isEmpty()) {
                    playNext();
                } else {
                    broadcastEnded();
                }
            } else {
                broadcastEnded();
            }
            updatePlaybackState();
        });

        // Returning true marks the error as handled, so MediaPlayer does not also invoke the
        // completion listener; playback is not retried here, and the broadcast carries only the
        // what code.
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            isPlaying = false;
            service.stopForeground(true);
            broadcastError("播放错误: " + what);
            updatePlaybackState();

            return true;
        });

        // Runs after every prepareAsync from setSource or play: it records the duration, starts
        // playback without a separate play() call, promotes the Service to foreground with a fresh
        // notification and starts the progress loop.
        mediaPlayer.setOnPreparedListener(mp -> {
            duration = mp.getDuration();
            mp.start();
            isPlaying = true;
            service.startForeground(NOTIFICATION_ID, createNotification());
            broadcastPlay();
            updatePlaybackState();
            startProgressUpdates();
        });
    }

    /**
     * The flags declare that the session handles media buttons and transport controls; the
     * callback below maps each session command onto this class's own methods.
     */
    private void initMediaSession() {
        mediaSession = new MediaSessionCompat(service, "XSPlayerService");
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS |
                MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);

        // The initial state has only an action set and no explicit state, so controllers see the
        // supported commands before anything has played.
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
                .setActions(
                        PlaybackStateCompat.ACTION_PLAY |
                                PlaybackStateCompat.ACTION_PAUSE |
                                PlaybackStateCompat.ACTION_STOP |
                                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                                PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                                PlaybackStateCompat.ACTION_SEEK_TO
                );

        mediaSession.setPlaybackState(stateBuilder.build());

        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentTitle)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentArtist);

        // A cached rounded bitmap is preferred; with no cache entry the cover URL is published as
        // an art URI instead.
        if (currentCoverUrl != null) {
            SoftReference<Bitmap> coverReference = imageCache.get(currentCoverUrl);
            if (coverReference != null) {
                Bitmap coverBitmap = coverReference.get();
                metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, coverBitmap);
            } else {
                metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, currentCoverUrl);
            }
        }

        mediaSession.setMetadata(metadataBuilder.build());

        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                play();
            }

            @Override
            public void onPause() {
                pause();
            }

            @Override
            public void onStop() {
                stop();
            }

            @Override
            public void onSkipToPrevious() {
                playPrevious();
            }

            @Override
            public void onSkipToNext() {
                playNext();
            }

            @Override
            public void onSeekTo(long pos) {
                // Session positions are long milliseconds; the narrowing cast stays exact for
                // positions below about 24.8 days.
                seekTo((int) pos);
            }
        });

        // Media button events that reach the session with no other target are sent as a play/pause
        // request.
        mediaSession.setMediaButtonReceiver(MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_PLAY_PAUSE));
        mediaSession.setActive(true);
    }

    public void startProgressUpdates() {
        // Each tick re-posts itself every 300 ms and stops on its own once isPlaying is false or
        // the player is gone. A pending tick is dropped first, so only one chain runs.
        stopProgressUpdates();
        progressHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null && isPlaying) {
                    currentPosition = mediaPlayer.getCurrentPosition();
                    broadcastTimeUpdate();
                    progressHandler.postDelayed(this, PROGRESS_UPDATE_INTERVAL);
                }
            }
        }, PROGRESS_UPDATE_INTERVAL);
    }

    /**
     * Passing null removes every pending callback and message on the handler, which ends the
     * progress chain; anything else posted to progressHandler would be dropped too.
     */
    public void stopProgressUpdates() {
        progressHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Rebuilds both the session state and the metadata from the fields on each call; only PLAYING
     * or PAUSED is reported, so a stopped player shows as paused at position 0.
     */
    public void updatePlaybackState() {
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE |
                        PlaybackStateCompat.ACTION_STOP |
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                        PlaybackStateCompat.ACTION_SEEK_TO);

        // The session uses the position and rate to extrapolate progress between updates, e.g. at
        // rate 1.5, 2 s after a report of 10000 ms it shows 13000 ms.
        int state = isPlaying ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
        builder.setState(state, currentPosition, currentPlaybackRate);

        mediaSession.setPlaybackState(builder.build());

        // 更新元数据
        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentTitle)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentArtist)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);

        // Only the cached bitmap is added here, with no URI fallback, so the art appears once
        // loadImageAsync has filled the cache and called back into this method.
        if (currentCoverUrl != null) {
            SoftReference<Bitmap> coverReference = imageCache.get(currentCoverUrl);
            if (coverReference != null) {
                Bitmap coverBitmap = coverReference.get();
                metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, coverBitmap);
            }
        }

        mediaSession.setMetadata(metadataBuilder.build());
    }

    /**
     * The full-state broadcast carries everything a listener needs to redraw: flag, URL, position,
     * duration and rate.
     */
    public void broadcastPlaybackState() {
        Intent intent = new Intent("com.uniplugin.xsplayer.PLAYBACK_STATE_CHANGED");
        intent.putExtra("isPlaying", isPlaying);
        intent.putExtra("currentUrl", currentUrl);
        intent.putExtra("currentPosition", currentPosition);
        intent.putExtra("duration", duration);
        intent.putExtra("playbackRate", currentPlaybackRate);
        // setClassName makes the intent explicit, so it is delivered only to
        // XSPlayerBroadcastReceiver in this app's own package.
        intent.setClassName(service.getPackageName(), XSPlayerBroadcastReceiver.class.getName());
        service.sendBroadcast(intent);
    }

    /**
     * Sent on each progress tick and after each seek, so at most about three times a second while
     * playing.
     */
    public void broadcastTimeUpdate() {
        Intent intent = new Intent("com.uniplugin.xsplayer.TIME_UPDATE");
        intent.putExtra("currentPosition", currentPosition);
        intent.putExtra("duration", duration);
        intent.setClassName(service.getPackageName(), XSPlayerBroadcastReceiver.class.getName());
        service.sendBroadcast(intent);
    }

    public void broadcastPlay() {
        Intent intent = new Intent("com.uniplugin.xsplayer.PLAY");
        intent.setClassName(service.getPackageName(), XSPlayerBroadcastReceiver.class.getName());
        service.sendBroadcast(intent);
    }

    public void broadcastPause() {
        Intent intent = new Intent("com.uniplugin.xsplayer.PAUSE");
        intent.setClassName(service.getPackageName(), XSPlayerBroadcastReceiver.class.getName());
        service.sendBroadcast(intent);
    }

    public void broadcastPrevious() {
        Intent intent = new Intent("com.uniplugin.xsplayer.PREVIOUS");
        intent.setClassName(service.getPackageName(), XSPlayerBroadcastReceiver.class.getName());
        service.sendBroadcast(intent);
    }

    public void broadcastNext() {
        Intent intent = new Intent("com.uniplugin.xsplayer.NEXT");
        intent.setClassName(service.getPackageName(), XSPlayerBroadcastReceiver.class.getName());
        service.sendBroadcast(intent);
    }

    public void broadcastEnded() {
        Intent intent = new Intent("com.uniplugin.xsplayer.ENDED");
        intent.setClassName(service.getPackageName(), XSPlayerBroadcastReceiver.class.getName());
        service.sendBroadcast(intent);
    }

    public void broadcastError(String error) {
        Intent intent = new Intent("com.uniplugin.xsplayer.ERROR");
        intent.putExtra("error", error);
        intent.setClassName(service.getPackageName(), XSPlayerBroadcastReceiver.class.getName());
        service.sendBroadcast(intent);
    }

    /**
     * The early return on the same URL means a second call with the loaded source neither restarts
     * nor re-prepares it. Title, artist and cover must already be set, since addToPlaylist records
     * the current values when the URL is new.
     */
    public void setSource(String url) {
        try {
            if (currentUrl != null && currentUrl.equals(url)) {
                return;
            }

            currentUrl = url;

            // 添加到播放列表
            addToPlaylist(url, currentTitle, currentArtist, currentCoverUrl);

            // 更新当前索引
            if (playlist != null) {
                // The first entry whose URL equals the new one gives the index; entries are unique
                // by URL because addToPlaylist skips duplicates.
                for (int i = 0; i < playlist.size(); i++) {
                    if (playlist.get(i).getUrl().equals(url)) {
                        currentIndex = i;
                        break;
                    }
                }
            }

            if (mediaPlayer != null) {
                // reset returns the player to its idle state so setDataSource is accepted whatever
                // state it was in; playback itself starts later in the prepared listener.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(url);
                mediaPlayer.prepareAsync();
                // Posted before preparation finishes, so it shows the play icon and the fields as
                // they are at this point.
                updateNotification();
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError("设置音频源失败: " + e.getMessage());
        }
    }


    /**
     * 添加媒体项到播放列表
     */
    private void addToPlaylist(String url, String title, String artist, String coverUrl) {
        // A null URL is ignored, and a URL already in the list is not added again; the scan is
        // linear in the playlist size.
        if (url == null) {
            return;
        }

        if (playlist == null) {
            playlist = new ArrayList<>();
        }

        // 检查是否已存在
        for (MediaItem item : playlist) {
            if (item.getUrl().equals(url)) {
                return;
            }
        }

        // 添加新项
        MediaItem item = new MediaItem(url, title, artist, coverUrl);
        playlist.add(item);
    }

    /**
     * Only a player that is ready and actually playing is paused; otherwise the call just logs.
     * Clearing audioFocusGranted without abandoning focus makes the next resume issue a fresh
     * focus request.
     */
    public void pause() {
        Log.e(TAG, "开始执行暂停操作");
        if (mediaPlayer != null && isMediaPlayerReady(mediaPlayer) && mediaPlayer.isPlaying()) {
            Log.e(TAG, "执行媒体播放器暂停");
            mediaPlayer.pause();
            isPlaying = false;
            audioFocusGranted = false;

            // 更新Service状态
            updateNotification();  // 更新通知状态
            broadcastPause();     // 广播暂停事件
            updatePlaybackState();  // 更新MediaSession状态
            stopProgressUpdates();  // 停止进度更新
            Log.d(TAG, "暂停操作完成");
        } else {
            Log.d(TAG, "不满足暂停条件：mediaPlayer=null 或 未就绪 或 未播放状态");
        }
    }

    /**
     * Four paths: an unready player is re-prepared from currentUrl; a stopped one at position 0 or
     * less is also re-prepared, and the prepared listener starts it; a paused one with a position
     * resumes after gaining audio focus; one already playing only has its flag, notification,
     * session and broadcasts resynced.
     */
    public void play() {
        // 处理从暂停状态继续播放的情况
        Log.e(TAG, "开始执行播放操作");
        if (mediaPlayer != null && currentUrl != null) {
            try {
                if (!isMediaPlayerReady(mediaPlayer)) {
                    Log.e(TAG, "媒体播放器未就绪，重置并准备数据源");
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(currentUrl);
                    mediaPlayer.prepareAsync();
                } else if (!mediaPlayer.isPlaying()) {
                    if (mediaPlayer.getCurrentPosition() <= 0) {
                        Log.e(TAG, "当前播放位置为0，重置并准备新数据源");
                        mediaPlayer.reset();
                        mediaPlayer.setDataSource(currentUrl);
                        mediaPlayer.prepareAsync();
                    } else {
                        Log.e(TAG, "请求音频焦点");
                        if (requestAudioFocus()) {
                            Log.e(TAG, "成功获取音频焦点，从暂停状态继续播放");
                            mediaPlayer.start();
                            isPlaying = true;
                            updateNotification();
                            broadcastPlay();
                            updatePlaybackState();
                            startProgressUpdates();
                            Log.d(TAG, "播放操作完成");
                        } else {
                            Log.e(TAG, "无法获取音频焦点，尝试延迟重试");
                            // 延迟重试请求焦点
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                if (mediaPlayer == null) {
                                    return; // released meanwhile
                                }
                                if (requestAudioFocus()) {
                                    Log.d(TAG, "重试后成功获取音频焦点");
                                    mediaPlayer.start();
                                    isPlaying = true;
                                    updateNotification();
                                    broadcastPlay();
                                    updatePlaybackState();
                                    startProgressUpdates();
                                } else {
                                    Log.e(TAG, "重试后仍无法获取音频焦点");
                                    broadcastError("无法获取音频焦点");
                                }
                            }, 500);
                        }
                    }
                } else {
                    Log.d(TAG, "播放器已经在播放状态");
                    // 播放器已经在播放状态，但确保Service状态正确
                    isPlaying = true;
                    updateNotification();
                    broadcastPlay();
                    updatePlaybackState();
                    startProgressUpdates();
                }
            } catch (IllegalStateException | IOException e) {
                Log.e(TAG, "播放过程中发生异常: " + e.getMessage());
                e.printStackTrace();
                try {
                    // 尝试重新准备播放器
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(currentUrl);
                    mediaPlayer.prepareAsync();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    broadcastError("重新准备音频失败: " + ex.getMessage());
                }
            }
        }
    }

    /**
     * reset leaves currentUrl, the playlist and the index untouched, so a later play() re-prepares
     * the same source from its start; the foreground notification is removed.
     */
    public void stop() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            isPlaying = false;
            currentPosition = 0;
            stopProgressUpdates();
            updatePlaybackState();
            // The stop is reported with the same PAUSE broadcast as a pause.
            broadcastPause();
            service.stopForeground(true);
        }
    }

    /**
     * The position is stored and broadcast right away instead of after the seek completes, so the
     * UI jumps at once; calls on an unready player are ignored.
     */
    public void seekTo(int position) {
        if (mediaPlayer != null && isMediaPlayerReady(mediaPlayer)) {
            mediaPlayer.seekTo(position);
            currentPosition = position;
            broadcastTimeUpdate();
        }
    }

    /**
     * Only stores the value; it appears in the notification and session on their next rebuild.
     */
    public void setTitle(String title) {
        currentTitle = title;
    }

    /**
     * Only stores the URL; the cover fetch starts the next time createNotification runs.
     */
    public void setCover(String coverUrl) {
        currentCoverUrl = coverUrl;
    }

    /**
     * Ignored below Android M, where PlaybackParams do not exist; there the stored rate stays
     * unchanged.
     */
    public void setPlaybackRate(float rate) {
        if (mediaPlayer != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    // The new speed is stored before being applied and is then reported in the
                    // session state as the playback rate.
                    if (mediaPlayer.isPlaying() || isMediaPlayerReady(mediaPlayer)) {
                        currentPlaybackRate = rate;
                        PlaybackParams params = mediaPlayer.getPlaybackParams();
                        params.setSpeed(rate);
                        mediaPlayer.setPlaybackParams(params);
                        // A non-zero speed starts a paused player, so it is paused again.
                        if (!isPlaying && mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                        }
                        updatePlaybackState();
                    } else {
                        Log.w(TAG, "MediaPlayer not ready to set playback speed");
                    }
                } catch (IllegalStateException e) {
                    Log.e(TAG, "Failed to set playback rate: MediaPlayer not in a valid state", e);
                }
            }
        }
    }

    /**
     * 创建圆角图片
     */
    private Bitmap getRoundedCornerBitmap(Context context, Bitmap bitmap, float radiusDp) {
        // Center-crops to a square and masks it with rounded corners. Example: a 300x200 bitmap
        // has aspect 1.5, so cropWidth becomes 200 and x = (300-200)/2 = 50, giving a 200x200
        // square; at 20 dp and density 3.0 the corner radius is 60 px.
        if (bitmap == null || context == null) {
            return null;
        }

        try {
            // 将dp转换为px
            float density = context.getResources().getDisplayMetrics().density;
            float radiusPx = radiusDp * density;

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            // 裁剪图片为正方形
            int cropWidth = width;
            int cropHeight = height;
            int x = 0;
            int y = 0;

            // 根据图片宽高比例计算裁剪区域
            float aspectRatio = (float) width / height;
            if (aspectRatio > 1) {
                // 宽图，裁剪左右
                cropWidth = height;
                x = (width - cropWidth) / 2;
            } else if (aspectRatio < 1) {
                // 高图，裁剪上下
                cropHeight = width;
                y = (height - cropHeight) / 2;
            }

            // 裁剪为正方形
            Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, x, y, cropWidth, cropHeight);

            // 创建输出图片
            Bitmap output = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, cropWidth, cropHeight);
            final RectF rectF = new RectF(rect);

            paint.setAntiAlias(true);
            // Clears the output to transparent so pixels outside the rounded rectangle stay fully
            // transparent.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(Color.BLACK);
            canvas.drawRoundRect(rectF, radiusPx, radiusPx, paint);

            // SRC_IN keeps source pixels only where the rounded rectangle was drawn, so the image
            // takes its shape; the black paint colour itself never shows.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(croppedBitmap, rect, rect, paint);

            return output;
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the uncropped original is returned, so callers always get a usable
            // bitmap for non-null input.
            return bitmap;
        }
    }

    /**
     * On a cache hit the bitmap goes straight into the given views. On a miss the given views are
     * not touched: the result is rounded and cached, and updateNotification builds a new
     * notification whose createNotification call then finds the cache entry.
     */
    private void loadImageAsync(String imageUrl, RemoteViews remoteViews) {

        SoftReference<Bitmap> reference = imageCache.get(imageUrl);
        if (reference != null) {
            Bitmap bitmap = reference.get();
            // A soft reference can be cleared by the garbage collector and a bitmap can be
            // recycled; either case falls through to a fresh fetch.
            if (bitmap != null && !bitmap.isRecycled()) {
                remoteViews.setImageViewBitmap(R.id.notification_cover, bitmap);
                isDownloadImage = false;
                return;
            }
        }

        // Use Fresco to load image
        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl))
                .setProgressiveRenderingEnabled(true)
                .build();

        DataSource<CloseableReference<CloseableImage>> dataSource =
                Fresco.getImagePipeline().fetchDecodedImage(imageRequest, service);

        BaseBitmapDataSubscriber subscriber = new BaseBitmapDataSubscriber() {
            @Override
            protected void onNewResultImpl(@Nullable Bitmap bitmap) {
                if (bitmap != null) {
                    // 20 dp corner radius, converted to pixels inside getRoundedCornerBitmap.
                    Bitmap roundedBitmap = getRoundedCornerBitmap(service.getBaseContext(), bitmap, 20f);
                    imageCache.put(imageUrl, new SoftReference<>(roundedBitmap));
                    isDownloadImage = false;

                    // Update notification with the loaded image
                    updatePlaybackState();
                    updateNotification();
                } else {
                    isDownloadImage = false;
                }
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                isDownloadImage = false;
            }
        };

        // CallerThreadExecutor runs the callbacks on whatever thread delivers the result, so the
        // notification and session updates above run on that thread.
        dataSource.subscribe(subscriber, CallerThreadExecutor.getInstance());
    }

    /**
     * Rebuilt from scratch on every state change, so the play/pause button, icon and labels always
     * match isPlaying at build time. Each button sends a media button intent that returns through
     * handleIntent.
     */
    private Notification createNotification() {
        RemoteViews remoteViews = new RemoteViews(service.getPackageName(), R.layout.notification_player);

        // 设置标题
        remoteViews.setTextViewText(R.id.notification_title, currentTitle);

        Intent intent = service.getPackageManager()
                .getLaunchIntentForPackage(service.getPackageName());
        // Tapping the notification reopens the app's launch activity; with no launch intent an
        // empty intent is used instead.
        if (intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent = new Intent();
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(
                service,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE
        );

        // 设置按钮点击事件
        PendingIntent previousIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(service,
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
        PendingIntent playPauseIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(service,
                isPlaying ? PlaybackStateCompat.ACTION_PAUSE : PlaybackStateCompat.ACTION_PLAY);
        PendingIntent nextIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(service,
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
        PendingIntent closeIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(service,
                PlaybackStateCompat.ACTION_STOP);

        remoteViews.setOnClickPendingIntent(R.id.btn_previous, previousIntent);
        remoteViews.setOnClickPendingIntent(R.id.btn_play_pause, playPauseIntent);
        remoteViews.setOnClickPendingIntent(R.id.btn_next, nextIntent);
        remoteViews.setOnClickPendingIntent(R.id.btn_close, closeIntent);

        // 更新播放按钮图标
        remoteViews.setImageViewResource(R.id.btn_play_pause,
                isPlaying ? R.drawable.icon_xxzz_pause : R.drawable.icon_xxzz_play);

        // 更新封面图片
        if (currentCoverUrl != null && !isDownloadImage) {
            isDownloadImage = true;
            loadImageAsync(currentCoverUrl, remoteViews);
        } else {
            remoteViews.setImageViewResource(R.id.notification_cover, R.drawable.placeholder_cover);
        }

        androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(mediaSession.getSessionToken());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, CHANNEL_ID)
                .setContentTitle(currentTitle)
                .setSmallIcon(R.drawable.icon_xxzz_logo)
                .setContentText(currentArtist)
                .setLargeIcon(currentCoverUrl == null ? null : getCurrentAlbumBitmap(currentCoverUrl))
                .setCustomContentView(remoteViews)
                .setCustomBigContentView(remoteViews)
                .setContentIntent(pendingIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // On devices whose brand or manufacturer matches the literal below, ignoring case, the
        // notification uses the decorated custom view style with no added actions; all others get
        // the four actions plus MediaStyle.
        if (!isHuawei()) {
            // 添加控制按钮
            builder
                    .addAction(new NotificationCompat.Action(
                            R.drawable.icon_xxzz_previous,
                            "上一曲",
                            previousIntent))
                    .addAction(new NotificationCompat.Action(
                            isPlaying ? R.drawable.icon_xxzz_pause : R.drawable.icon_xxzz_play,
                            isPlaying ? "暂停" : "播放",
                            playPauseIntent))
                    .addAction(new NotificationCompat.Action(
                            R.drawable.icon_xxzz_next,
                            "下一曲",
                            nextIntent))
                    .addAction(new NotificationCompat.Action(
                            R.drawable.icon_xxzz_close,
                            "停止",
                            closeIntent));


            // Indices 0 to 3 refer to the four actions in the order added: previous, play/pause,
            // next, stop.
            mediaStyle.setShowActionsInCompactView(0, 1, 2, 3);
            builder.setStyle(mediaStyle);
        } else {
            // 华为适配，DecoratedCustomView
            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        }
        return builder.build();
    }

    /**
     * Returns null when the URL has no entry, its reference was cleared or the bitmap was
     * recycled.
     */
    Bitmap getCurrentAlbumBitmap(String imageUrl) {
        SoftReference<Bitmap> reference = imageCache.get(imageUrl);
        if (reference != null) {
            Bitmap bitmap = reference.get();
            if (bitmap != null && !bitmap.isRecycled()) {
                return bitmap;
            }
        }
        return null;
    }

    private boolean isHuawei() {
        String brand = Build.BRAND;
        String manufacturer = Build.MANUFACTURER;
        return "huawei".equalsIgnoreCase(brand) || "huawei".equalsIgnoreCase(manufacturer);
    }

    public void updateNotification() {
        Notification notification = createNotification();
        // startForeground is called on each update, both to keep the Service in the foreground and
        // to replace the visible notification.
        service.startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Tears down the session and the player; mediaPlayer is set to null so later calls skip their
     * player work through the null checks. The playlist, loop mode and singleton are kept, while
     * the cover cache and audio focus are given up.
     */
    public void release() {
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        service.stopForeground(true);
        stopProgressUpdates();
        currentUrl = null;
        currentPosition = 0;
        isPlaying = false;

        // 清空图片缓存
        imageCache.clear();

        // 释放音频焦点
        abandonAudioFocus();
    }

    /**
     * Probes the state with getPlaybackParams, which throws IllegalStateException when the player
     * cannot answer; below Android M no probe exists and the player always counts as ready.
     */
    private boolean isMediaPlayerReady(MediaPlayer mediaPlayer) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mediaPlayer.getPlaybackParams();
            }
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    // Getters
    public String getCurrentUrl() {
        return currentUrl;
    }

    public void setCurrentUrl(String currentUrl) {
        this.currentUrl = currentUrl;
    }

    public String getCurrentTitle() {
        return currentTitle;
    }

    public void setCurrentTitle(String currentTitle) {
        this.currentTitle = currentTitle;
    }

    public String getCurrentCoverUrl() {
        return currentCoverUrl;
    }

    public void setCurrentCoverUrl(String currentCoverUrl) {
        this.currentCoverUrl = currentCoverUrl;
    }

    public String getCurrentArtist() {
        return currentArtist;
    }

    public void setArtist(String currentArtist) {
        this.currentArtist = currentArtist;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setPlaying(boolean playing) {
        isPlaying = playing;
    }

    public float getCurrentPlaybackRate() {
        return currentPlaybackRate;
    }

    public void setCurrentPlaybackRate(float currentPlaybackRate) {
        this.currentPlaybackRate = currentPlaybackRate;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * 媒体项数据类
     */
    public static class MediaItem {
        private String url;
        private String title;
        private String coverUrl;
        private String artist;

        public MediaItem(String url, String title, String artist, String coverUrl) {
            this.url = url;
            this.title = title;
            this.coverUrl = coverUrl;
            this.artist = artist;
        }

        public String getUrl() {
            return url;
        }

        public String getTitle() {
            return title;
        }

        public String getCoverUrl() {
            return coverUrl;
        }

        public String getArtist() {
            return artist;
        }
    }

    /**
     * 设置播放列表
     */
    public void setPlaylist(List<MediaItem> newPlaylist) {
        // After replacing the list, currentIndex is set to the first entry matching currentUrl, or
        // to -1 when there is no match, no current URL or a null list.
        this.playlist = newPlaylist;
        if (currentUrl != null && newPlaylist != null) {
            for (int i = 0; i < newPlaylist.size(); i++) {
                if (currentUrl.equals(newPlaylist.get(i).getUrl())) {
                    currentIndex = i;
                    return;
                }
            }
        }
        currentIndex = -1;
    }

    /**
     * 播放下一个
     */
    public void playNext() {
        Log.d(TAG, "playNext");
        // Advancing happens only when the app has no tasks, e.g. after its UI was removed;
        // otherwise only the NEXT broadcast is sent. Wrap-around example: size 3 with index 2
        // gives index 0, and an index of -1 also moves to 0.
        if (isAppTaskStackEmpty(service.getApplicationContext())) {
            if (playlist != null && !playlist.isEmpty()) {
                if (currentIndex < playlist.size() - 1) {
                    currentIndex++;
                } else {
                    currentIndex = 0;
                }
                playCurrentItem();
            }

        }

        broadcastNext();
    }

    /**
     * 播放上一个
     */
    public void playPrevious() {
        Log.d(TAG, "playPrevious");
        // Mirrors playNext: with no app tasks the index moves back, wrapping from 0 or -1 to
        // size-1 (e.g. 2 for a list of 3); the PREVIOUS broadcast is sent either way.
        if (isAppTaskStackEmpty(service.getApplicationContext())) {
            if (playlist != null && !playlist.isEmpty()) {

                if (currentIndex > 0) {
                    currentIndex--;
                } else {
                    currentIndex = playlist.size() - 1;
                }
                playCurrentItem();
            }
        }

        broadcastPrevious();
    }

    /**
     * 播放当前索引的项
     */
    private void playCurrentItem() {
        // Callers have already checked that playlist is non-null. setSource runs before setTitle
        // and setCover, so the notification it posts still shows the previous item's title and
        // cover; play() then re-prepares or resumes as its branches decide.
        if (currentIndex >= 0 && currentIndex < playlist.size()) {
            MediaItem item = playlist.get(currentIndex);
            setSource(item.getUrl());
            setTitle(item.getTitle());
            setCover(item.getCoverUrl());
            play();
        }
    }

    /**
     * 请求音频焦点
     */
    private boolean requestAudioFocus() {
        // Returns false when init has not yet supplied an AudioManager, so play() falls back to
        // its delayed retry.
        if (audioManager == null) {
            return false;
        }

        if (audioFocusGranted) {
            return true;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            // Delayed gain is accepted, and the request result counts only as GRANTED, so a
            // delayed result reads as not granted and play() retries later.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(audioAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusChange -> {
                        // 焦点变化不在此处理
                    })
                    .build();

            int result = audioManager.requestAudioFocus(audioFocusRequest);
            audioFocusGranted = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        } else {
            // Pre-O path: the transient duck drops volume to 30%, and regaining focus raises it back.
            // The listener is kept so that abandonAudioFocus can name it.
            int result = audioManager.requestAudioFocus(
                    audioFocusChangeListener = focusChange -> {
                        // 可降低音量时只调小音量
                        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                            if (mediaPlayer != null) {
                                mediaPlayer.setVolume(0.3f, 0.3f);
                            }
                        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                            if (mediaPlayer != null) {
                                mediaPlayer.setVolume(1.0f, 1.0f);
                            }
                        }
                    },
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN
            );
            audioFocusGranted = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        }

        return audioFocusGranted;
    }

    /**
     * 释放音频焦点
     */
    private void abandonAudioFocus() {
        if (audioManager == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusRequest != null) {
                audioManager.abandonAudioFocusRequest(audioFocusRequest);
            }
        } else {
            audioManager.abandonAudioFocus(audioFocusChangeListener);
        }
        audioFocusGranted = false;
    }

    /**
     * 设置循环模式
     */
    public void setLoopMode(int mode) {
        // Values outside 0 to 2 are ignored without notice, e.g. setLoopMode(3) keeps the current
        // mode.
        if (mode >= LOOP_MODE_NONE && mode <= LOOP_MODE_LIST) {
            loopMode = mode;
            Log.d(TAG, "设置循环模式: " + mode);
        }
    }

    /**
     * 获取当前循环模式
     */
    public int getLoopMode() {
        return loopMode;
    }


    /**
     * 检查应用的任务栈是否为空
     * @param context 上下文
     * @return 任务栈是否为空
     */
    public static boolean isAppTaskStackEmpty(Context context) {

        // getAppTasks lists only this app's own tasks; a null or empty list counts as empty and is
        // logged as the interface having been reclaimed.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.AppTask> appTasks = am.getAppTasks();
        boolean empty = appTasks == null || appTasks.isEmpty();
        if (empty){
            Log.e(TAG, "界面被回收了~");
        }else{
            Log.e(TAG, "界面存活中：" + appTasks.size());
        }
        return empty;
    }
}
