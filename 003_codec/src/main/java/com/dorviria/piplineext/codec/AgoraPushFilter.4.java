package com.dorviria.piplineext.codec;
import android.text.TextUtils;
import com.dorviria.pipline.MomoEventHandler;
import com.dorviria.pipline.MomoInterface.MomoCodec;
import com.dorviria.pipline.MomoInterface.audio.IAudioCodecInput;
import com.dorviria.pipline.MomoInterface.logger.IMediaLogger;
import com.dorviria.pipline.MomoProcessingPipeline;
import com.dorviria.pipline.codec.MediaBaseCodecFilter;
import com.dorviria.pipline.logger.PipelineLog;
import com.dorviria.piplineext.config.LinkMicParameters;

import io.agora.rtc.IAudioFrameObserver;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.live.LiveTranscoding;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * rtmp推流
 *
 */
public class AgoraPushFilter extends MediaBaseCodecFilter implements IAudioFrameObserver, IAudioCodecInput, IMediaLogger, MomoProcessingPipeline.OnFPSRateListener {
	
	private RtcEngine mRtcEngine;
	private boolean mHighAudioQuality = false;
	private boolean mEnableVideo = true;

	private int mOldBitrateParms = 0;
	private int mOldFrameRateParms = 0;

	private LinkMicParameters mParameters = null;
	private boolean isAudioOnly = false;
	private Object mSynPublishObj = new Object();

	private boolean mMuteLocalVideo = false;
	private boolean mHavaPublish = false;
	private String mSei;

	private LiveTranscoding publishConfig = null;
	private boolean mIsAgnoreSET = false;

	private MomoEventHandler.IMomoPostEvent mPostEvent;

	/**
	 * Posts event 12545 with the code, drops to WAIT, then reports the same pair through
	 * onPusherError.
	 */
	private void postNerworkErrorMessage(int code) {
		mPostEvent.postEventFromNative(12545, code, 0, this);
		state = MomoCodec.MomoCodecState.WAIT;
		onPusherError(12545, code);
	}

	/**
	 * Returns 0 only when the stream has video and local video is not muted; audio-only or muted
	 * both give 1.
	 */
	private int isVideoMute() {
		boolean bVideoMute = false;

		// The flag is inverted relative to its name: an unmuted video stream sets bVideoMute true,
		// which maps to 0 below.
		if (!isAudioOnly) {
			if (mMuteLocalVideo)
				bVideoMute = false;
			else
				bVideoMute = true;
		} else {
			bVideoMute = false;
		}

		return bVideoMute ? 0 : 1;
	}

	private final void configEngine(int cRole, int vProfile) {
		// Role and profile are stored before preparing the writer; the engine role is set only if
		// the engine already exists.
		mParameters.mClientRole = cRole;
		mParameters.mVideoProfile = vProfile;

		// scan the cpu info for a Qualcomm chipset
		boolean qualcomm = false;
		FileReader fr = null;
		try {
			fr = new FileReader("/proc/cpuinfo");
			BufferedReader br = new BufferedReader(fr);
			String text;
			while ((text = br.readLine()) != null) {
				if (text.contains("Qualcomm") || text.contains("qualcomm") || text.contains("MSM") || text.contains("msm")) {
					qualcomm = true;
				}
			}
			fr.close();
		} catch (IOException e) {
		}

		writerTexturePrepare();
		if (this.mRtcEngine != null) {
			mRtcEngine.setClientRole(cRole);
		}
	}

	/**
	 * Parse failure returns the input unchanged, and an empty or null input returns "".
	 */
	private String getSeiAddTs(String sei) {
		if (TextUtils.isEmpty(sei)) return "";
		try {
			JSONObject jsonObject = new JSONObject(sei);
			if (jsonObject.has("ts")) {
				jsonObject.remove("ts");
			}

			// Any incoming "ts" is replaced, so the value always reflects the current anchor time.
			jsonObject.put("ts", getNetAnchorTime());

			// "conf" is stripped only when mIsAgnoreSET is set; otherwise the layout stays in the
			// extra info.
			if (jsonObject.has("conf")) {
				if (mIsAgnoreSET)
					jsonObject.remove("conf");
			}

			return jsonObject.toString();
		} catch (JSONException e) {
		}
		return sei;
	}

	/**
	 * Returns without pushing anything when the merge canvas has no positive size, when "mid" is
	 * absent or empty, or when neither "conf" nor "has" is present.
	 */
	public void setJsonForWindowPostion(String pos) {
		if (mParameters == null || pos == null) return;

		if (publishConfig == null) {
			publishConfig = new LiveTranscoding();
		}

		// Canvas fields are written before the size check, so an early return still leaves them on
		// publishConfig.
		publishConfig.backgroundColor = 0;
		publishConfig.width = mParameters.mergeCanvaWidth;
		publishConfig.height = mParameters.mergeCanvaHeight;
		publishConfig.videoGop = 15;
		
		if (publishConfig.width <= 0 || publishConfig.height <= 0) {
			return;
		}
		try {
			JSONObject obj = new JSONObject(pos);
			if (obj != null) {
				String mid = "";
				if (obj.has("mid")) {
					mid = obj.getString("mid");
				}

				if (TextUtils.isEmpty(mid)) return;

				if (obj != null) {

					JSONArray array = null;

					if (obj.has("conf")) {
						array = obj.getJSONArray("conf");
					} else {
						if (!obj.has("has")) return;

						array = obj.getJSONArray("has");
						if (array != null) {
							LiveTranscoding.TranscodingUser first = new LiveTranscoding.TranscodingUser();
							first.zOrder = 1;
							first.alpha = 1.0F;
							first.uid = Integer.parseInt(mid);
							// Host window as fractions of the canvas, e.g. 720x1280 gives x=16,
							// width=188 and height=320.
							first.x = (int) (publishConfig.width * 0.0228F);
							first.y = publishConfig.height * 0;
							first.width = (int) (publishConfig.width * 0.2614F);
							first.height = (int) (publishConfig.height * 0.25004F);
							publishConfig.addUser(first);
							publishConfig.userConfigExtraInfo = getSeiAddTs(mSei);
						}
					}

					if (array == null) return;

					// Entry coordinates are canvas fractions that default to a full-canvas window;
					// a given "z" is shifted up by one, so z=0 becomes zOrder 1.
					for (int i = 0; i < array.length(); i++) {

						JSONObject itemObject = (JSONObject) array.get(i);
						String id = "";
						double x = 0.0;
						double y = 0.0;
						double w = 1.0;
						double h = 1.0;
						int z = 1;
						double alpha = 1.0;
						String renderMode = "";

						if ((itemObject != null) && (itemObject.has("id"))) {
							id = itemObject.getString("id");
						}

						if ((itemObject != null) && (itemObject.has("x"))) {
							x = itemObject.getDouble("x");
						}
						if ((itemObject != null) && (itemObject.has("y"))) {
							y = itemObject.getDouble("y");
						}
						if ((itemObject != null) && (itemObject.has("w"))) {
							w = itemObject.getDouble("w");
						}
						if ((itemObject != null) && (itemObject.has("h"))) {
							h = itemObject.getDouble("h");
						}
						if ((itemObject != null) && (itemObject.has("z"))) {
							z = itemObject.getInt("z");
							z++;
						}

						if ((itemObject != null) && (itemObject.has("alpha"))) {
							alpha = itemObject.getDouble("alpha");
						}
						if ((itemObject != null) && (itemObject.has("renderMode"))) {
							renderMode = itemObject.getString("renderMode");
						}

						LiveTranscoding.TranscodingUser transcodingUser = new LiveTranscoding.TranscodingUser();
						// A missing "id" leaves "", which Integer.parseInt rejects with
						// NumberFormatException; the catch below handles only JSONException.
						transcodingUser.uid = Integer.parseInt(id);
						transcodingUser.zOrder = z;
						transcodingUser.x = (int) (publishConfig.width * x);
						transcodingUser.y = (int) (publishConfig.height * y);
						transcodingUser.width = (int) (publishConfig.width * w);
						transcodingUser.height = (int) (publishConfig.height * h);
						transcodingUser.alpha = (float) alpha;
						publishConfig.addUser(transcodingUser);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		publishConfig.userConfigExtraInfo = getSeiAddTs(mSei);
		configLiveTransCoding(mParameters.mRtmpPath);
	}

	private void setJsonForWindowPostionEx(String pos) {
		if (mParameters == null || pos == null) return;

		if (publishConfig == null) {
			publishConfig = new LiveTranscoding();
		}

		// Falls back to the video size when no merge canvas is configured.
		if(mParameters.mergeCanvaWidth > 0){
			publishConfig.width = mParameters.mergeCanvaWidth;
			publishConfig.height = mParameters.mergeCanvaHeight;
		}else{
			publishConfig.width = mParameters.videoWidth;
			publishConfig.height = mParameters.videoHeight;
		}
		
		if (publishConfig.width <= 0 || publishConfig.height <= 0) return ;
		
		publishConfig.backgroundColor = 0;
		publishConfig.videoGop = 15;
			
		try {
			
			// Stamps "ts" into the layout itself; if pos is not valid JSON the call ends here.
			try{
				JSONObject j = null;
				j = new JSONObject(pos);
				if (j.has("ts")) {
					j.remove("ts");
				}

				j.put("ts", getNetAnchorTime());
				pos = j.toString();
			}catch(JSONException e2){
				return;
			}
			
			
			JSONObject obj = new JSONObject(pos);
			if (obj != null) {
				String mid = "";
				if (obj.has("mid")) {
					mid = obj.getString("mid");
				}

				if (TextUtils.isEmpty(mid)) return;

				if (obj != null) {

					JSONArray array = null;

					if (obj.has("conf")) {
						array = obj.getJSONArray("conf");
					} else {
						if (!obj.has("has")) return;
						
						array = obj.getJSONArray("has");
						// In this variant the host fills the whole canvas instead of an inset
						// window.
						if (array != null) {
							LiveTranscoding.TranscodingUser first = new LiveTranscoding.TranscodingUser();
							first.uid = Integer.parseInt(mid);
							first.zOrder = 1;
							first.x = 0;
							first.y = 0;
							first.width = publishConfig.width;
							first.height = publishConfig.height;
							first.alpha = 1.0F;
							publishConfig.addUser(first);
							
							publishConfig.userConfigExtraInfo = getSeiAddTs(mSei);
						}
					}

					if (array == null) return;

					for (int i = 0; i < array.length(); i++) {

						JSONObject itemObject = (JSONObject) array.get(i);
						String id = "";
						double x = 0.0;
						double y = 0.0;
						double w = 1.0;
						double h = 1.0;
						int z = 1;
						double alpha = 1.0;
						String renderMode = "";

						if ((itemObject != null) && (itemObject.has("id"))) {
							id = itemObject.getString("id");
						}

						if ((itemObject != null) && (itemObject.has("x"))) {
							x = itemObject.getDouble("x");
						}
						if ((itemObject != null) && (itemObject.has("y"))) {
							y = itemObject.getDouble("y");
						}
						if ((itemObject != null) && (itemObject.has("w"))) {
							w = itemObject.getDouble("w");
						}
						if ((itemObject != null) && (itemObject.has("h"))) {
							h = itemObject.getDouble("h");
						}
						if ((itemObject != null) && (itemObject.has("z"))) {
							z = itemObject.getInt("z");
							z++;
						}

						if ((itemObject != null) && (itemObject.has("alpha"))) {
							alpha = itemObject.getDouble("alpha");
						}
						if ((itemObject != null) && (itemObject.has("renderMode"))) {
							renderMode = itemObject.getString("renderMode");
						}

						LiveTranscoding.TranscodingUser transcodingUser = new LiveTranscoding.TranscodingUser();
						transcodingUser.uid = Integer.parseInt(id);
						transcodingUser.zOrder = z;
						
						transcodingUser.x = (int) (publishConfig.width * x);
						transcodingUser.y = (int) (publishConfig.height * y);
						transcodingUser.width = (int) (publishConfig.width * w);
						transcodingUser.height = (int) (publishConfig.height * h);
						transcodingUser.alpha = (float) alpha;
						
						publishConfig.addUser(transcodingUser);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		publishConfig.userConfigExtraInfo = getSeiAddTs(mSei);
		configLiveTransCoding(mParameters.mRtmpPath);
	}

	public void setJsonForPostion(String pos) {
		if (mParameters == null || pos == null) return;

		if (publishConfig == null) {
			publishConfig = new LiveTranscoding();
		}

		if(mParameters.mergeCanvaWidth > 0){
			publishConfig.width = mParameters.mergeCanvaWidth;
			publishConfig.height = mParameters.mergeCanvaHeight;
			// Landscape UDP links swap the canvas to width=mergeCanvaHeight,
			// height=mergeCanvaWidth, matching setVideoBitrate's encode swap.
			if(mParameters.isLandMode && mParameters.isUdpLink() == 1){
				publishConfig.width = mParameters.mergeCanvaHeight;
				publishConfig.height = mParameters.mergeCanvaWidth;
			}
		}else{
			publishConfig.width = mParameters.videoWidth;
			publishConfig.height = mParameters.videoHeight;
		}
		
		if (publishConfig.width <= 0 || publishConfig.height <= 0) return ;
		
		publishConfig.backgroundColor = 0;
		
		try {
			
			// A parse failure here is ignored, but the same text is parsed again below and that
			// failure returns through the outer catch.
			try{
				JSONObject j = null;
				j = new JSONObject(pos);
				if (j.has("ts")) {
					j.remove("ts");
				}

				j.put("ts", getNetAnchorTime());
				pos = j.toString();
			}catch(JSONException e2){

			}
			
			
			JSONObject obj = new JSONObject(pos);
			if (obj != null) {
				String mid = "";
				if (obj.has("mid")) {
					mid = obj.getString("mid");
				}

				if (TextUtils.isEmpty(mid)) return;

				if (obj != null) {

					JSONArray array = null;

					if (obj.has("conf")) {
						array = obj.getJSONArray("conf");
					} else {
						if (!obj.has("has")) return;
						
						array = obj.getJSONArray("has");
						if (array != null) {
							LiveTranscoding.TranscodingUser first = new LiveTranscoding.TranscodingUser();
							first.uid = Integer.parseInt(mid);
							first.zOrder = 1;
							first.x = 0;
							first.y = 0;
							first.width = publishConfig.width;
							first.height = publishConfig.height;
							first.alpha = 1.0F;
							publishConfig.addUser(first);
							
							// Extra info comes from the layout itself rather than mSei, with "ts"
							// stamped again.
							publishConfig.userConfigExtraInfo = getSeiAddTs(pos);
						}
					}

					if (array == null) return;

					for (int i = 0; i < array.length(); i++) {

						JSONObject itemObject = (JSONObject) array.get(i);
						String id = "";
						double x = 0.0;
						double y = 0.0;
						double w = 1.0;
						double h = 1.0;
						int z = 1;
						double alpha = 1.0;
						String renderMode = "";

						if ((itemObject != null) && (itemObject.has("id"))) {
							id = itemObject.getString("id");
						}

						if ((itemObject != null) && (itemObject.has("x"))) {
							x = itemObject.getDouble("x");
						}
						if ((itemObject != null) && (itemObject.has("y"))) {
							y = itemObject.getDouble("y");
						}
						if ((itemObject != null) && (itemObject.has("w"))) {
							w = itemObject.getDouble("w");
						}
						if ((itemObject != null) && (itemObject.has("h"))) {
							h = itemObject.getDouble("h");
						}
						if ((itemObject != null) && (itemObject.has("z"))) {
							z = itemObject.getInt("z");
							z++;
						}

						if ((itemObject != null) && (itemObject.has("alpha"))) {
							alpha = itemObject.getDouble("alpha");
						}
						if ((itemObject != null) && (itemObject.has("renderMode"))) {
							renderMode = itemObject.getString("renderMode");
						}

						LiveTranscoding.TranscodingUser transcodingUser = new LiveTranscoding.TranscodingUser();
						transcodingUser.uid = Integer.parseInt(id);
						transcodingUser.zOrder = z;
						// Per-entry "alpha" is parsed, but every user is composited fully opaque.
						transcodingUser.alpha = 1.0F;
						
						transcodingUser.x = (int) (publishConfig.width * x);
						transcodingUser.y = (int) (publishConfig.height * y);
						transcodingUser.width = (int) (publishConfig.width * w);
						transcodingUser.height = (int) (publishConfig.height * h);
						
						publishConfig.addUser(transcodingUser);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		publishConfig.userConfigExtraInfo = getSeiAddTs(pos);
		configLiveTransCoding(mParameters.mRtmpPath);
	}

	/**
	 * Only the owner configures transcoding; others return before mLifeCycle changes.
	 */
	private void configPublisher(boolean owner, int width, int high, int br, int fr, String rtmpPushUrl) {
		if (rtmpPushUrl == null) rtmpPushUrl = "";
		
		if(!owner) return ;
		
		// Marks the configured state; the field starts at 2.
		mLifeCycle = 1;
		
		// Both branches set the same values: 128 audio bitrate, stereo, 44.1 kHz, plus the given
		// size, bitrate and frame rate.
		if (mHighAudioQuality) {
			if(publishConfig == null) publishConfig = new LiveTranscoding();
			publishConfig.width = width;
			publishConfig.height = high;
			publishConfig.videoBitrate = br;
			publishConfig.videoFramerate = fr;
			publishConfig.audioBitrate = 128;
			publishConfig.audioChannels = 2;
			publishConfig.audioSampleRate = LiveTranscoding.AudioSampleRateType.TYPE_44100;
		} else {
			if(publishConfig == null) publishConfig = new LiveTranscoding();
			publishConfig.width = width;
			publishConfig.height = high;
			publishConfig.audioBitrate = 128;
			publishConfig.audioChannels = 2;
			publishConfig.audioSampleRate = LiveTranscoding.AudioSampleRateType.TYPE_44100;
			publishConfig.videoBitrate = br;
			publishConfig.videoFramerate = fr;
		}
		
		PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "config" + publishConfig);
		
		configLiveTransCoding(rtmpPushUrl);
	}
	
	private void configLiveTransCoding(String rtmpPushUrl)
	{
		// Nothing is sent until the engine exists, a non-empty URL is given and at least one user
		// has been added.
		if ((mRtcEngine == null) || (publishConfig == null) || (rtmpPushUrl == null) 
				|| (TextUtils.isEmpty(rtmpPushUrl)) || (publishConfig.getUsers().size() <= 0)) {
			return ;
		}
		
		// Layout JSON lists each user's pixel rectangle on the canvas; it goes to
		// notifyRealLayloutChange together with the extra info.
		String layout = "{ \"canvas\":{ \"w\":" + publishConfig.width + ",\"h\":" + publishConfig.height + ",\"conf\":[";
		for (LiveTranscoding.TranscodingUser user: publishConfig.getUsers()) {
			PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA","llcqxl:<<<<<<<<<,uid:" + user.uid + ",x:" + user.x + ",y:" + user.y + ",width:" + user.width + ",height:" + user.height + ",alpha:" + user.alpha + ",zOrder:" + user.zOrder + ">>>>>>>>>>");
			layout = layout + "{\"id\":" + user.uid + ",\"x\":" + user.x + ",\"y\":" + user.y + ",\"width\":" + user.width + ",\"height\":" + user.height + "},";
		}
		
		layout = layout + "]";
		
		// Low latency and a GOP of 15 are reapplied on every push, overriding earlier values.
		publishConfig.lowLatency = true;
		publishConfig.videoGop = 15;
		mRtcEngine.setLiveTranscoding(publishConfig);
		// userConfigExtraInfo must already be set; every caller assigns it before reaching here.
		notifyRealLayloutChange(layout.getBytes(), publishConfig.userConfigExtraInfo.getBytes());
		setRtcEnginePublishStreamUrl(mParameters.mRtmpPath);
		PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "addPublishStreamUrl configLiveTransCoding");
	}

	private void setRtcEnginePublishStreamUrl(String rtmpUrl) {
		// Serialized on mSynPublishObj so the URL is added at most once while mHavaPublish is
		// false; this method never sets that flag.
		synchronized (this.mSynPublishObj) {
			if (!this.mHavaPublish) {
				mRtcEngine.addPublishStreamUrl(rtmpUrl, true);
				this.mediaLogsReporters.mediaLogs("setRtcEnginePublishStreamUrl", "[" +rtmpUrl+"]" );
				PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "onStreamPublished addPublishStreamUrl:url=" + rtmpUrl);
			}
		}
	}

	public void changeVideoEncodeSize() {
		if(mParameters == null || isAudioOnly) return;

		PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA","changeVideoEncodeSize(setVideoProfile):" + mParameters.encodeWidth + "," + mParameters.encodeHeight);
		// Key-frame interval is set before the profile so the new size takes effect with the
		// interval applied.
		mRtcEngine.setParameters("{\"che.video.keyFrameInterval\":1}");
		// Fixed at 15 fps; bitrate is divided by 1000, e.g. 800000 becomes 800.
		mRtcEngine.setVideoProfile(mParameters.encodeWidth,
				mParameters.encodeHeight, 15, mParameters.videoBitrate / 1000);
	}

	private void setVideoBitrate() {
		if(mParameters == null) return;

		PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA",
                "setVideoProfileEx1 bitrate:" + mParameters.encodeWidth + "<>" +
                        mParameters.encodeHeight + "<>" + mParameters.videoBitrate + "<mergecanvasWidth>" + mParameters.mergeCanvaWidth);

		// Applied even for audio-only, which then skips the profile below.
		enableVideo(mEnableVideo);
		if (!isAudioOnly) {
			mRtcEngine.setParameters("{\"che.video.keyFrameInterval\":1}");

			// Landscape UDP links encode with width and height swapped, matching
			// setJsonForPostion's canvas.
			if(mParameters.isLandMode && mParameters.isUdpLink() == 1) {
				mRtcEngine.setVideoProfile(mParameters.encodeHeight, mParameters.encodeWidth, 15, mParameters.videoBitrate / 1000);
			}else{
				mRtcEngine.setVideoProfile(mParameters.encodeWidth, mParameters.encodeHeight, 15, mParameters.videoBitrate / 1000);
			}
		}
	}
	private int mLifeCycle = 2;

}
