/*
 * Stand-in for the recorder box's system service "ixneno" (android.app.ISaganoManager),
 * which only the box has: its channels, reservations, two tuners, two HDD slots and their
 * recordings, kept in memory. The box receives no EPG here.
 */
package jp.ixneno.standin;

import android.app.ISaganoManager;
import android.app.SaganoChannelInfo;
import android.app.SaganoEventInfo;
import android.app.SaganoRecordInfo;
import android.app.SaganoReserveInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SaganoManagerStandIn extends ISaganoManager.Stub {
	// the box's channels: type, channel no, service id
	private static final int[][] CHANNELS = { { 0, 1, 1024 }, { 0, 3, 1032 }, { 0, 4, 1040 }, { 1, 101, 101 }, { 1, 103, 103 } };
	private static final String[] CHANNEL_NAMES = { "GR 1", "GR 3", "GR 4", "BS 101", "BS 103" };

	private final Map<Integer, SaganoReserveInfo> mReserves = new LinkedHashMap<Integer, SaganoReserveInfo>();
	private int mLastReserveId = 0;
	private final String[] mTunerFiles = new String[2];
	@SuppressWarnings("unchecked")
	private final List<SaganoRecordInfo>[] mRecords = new List[] { new ArrayList<SaganoRecordInfo>(), new ArrayList<SaganoRecordInfo>() };

	/** Free bytes on the HDD in each slot, -1 for a slot with no HDD. */
	public final long[] freeSpace = { 500L << 30, 500L << 30 };
	/** The tuner that shows live TV, -1 for none. */
	public volatile int livePreview = -1;
	/** HDD motor: 0 running, 1 asleep, -1 not yet told. */
	public volatile int hddSleep = -1;
	/** Whether the box is updating its EPG. */
	public volatile boolean epgUpdate = false;

	public synchronized SaganoChannelInfo getChannelInfo(int type, int key, int value) {
		int column = key == 0 ? 1 : key == 2 ? 2 : -1;  // key 0: channel no, key 2: service id
		for (int i = 0; column != -1 && i < CHANNELS.length; ++i) {
			if (CHANNELS[i][0] == type && CHANNELS[i][column] == value) {
				SaganoChannelInfo channelInfo = new SaganoChannelInfo();
				channelInfo.setChannelNo(CHANNELS[i][1]);
				channelInfo.setChannelName(CHANNEL_NAMES[i]);
				return channelInfo;
			}
		}
		return null;
	}

	public synchronized int insertReserveInfo(SaganoReserveInfo reserveInfo) {
		reserveInfo.setId(++mLastReserveId);
		mReserves.put(reserveInfo.getId(), reserveInfo);
		return reserveInfo.getId();
	}

	public synchronized void deleteReserveInfo(SaganoReserveInfo reserveInfo) {
		mReserves.remove(reserveInfo.getId());
	}

	public synchronized void updateReserveInfo(SaganoReserveInfo reserveInfo) {
		if (mReserves.containsKey(reserveInfo.getId())) {
			mReserves.put(reserveInfo.getId(), reserveInfo);
		}
	}

	/** The reservations, the next one first; null when there are none. */
	public synchronized SaganoReserveInfo[] getReserveList() {
		if (mReserves.isEmpty()) {
			return null;
		}
		List<SaganoReserveInfo> list = new ArrayList<SaganoReserveInfo>(mReserves.values());
		list.sort(Comparator.comparingInt(SaganoReserveInfo::getStartTime));
		return list.toArray(new SaganoReserveInfo[0]);
	}

	public synchronized boolean isRecording(int tuner) {
		return mTunerFiles[tuner] != null;
	}

	public int getLivePreview() {
		return livePreview;
	}

	/** The stand-in has no broadcast to tune to, and nothing asks which channel a tuner is on. */
	public void setChannel(int tuner, int type, int channelNo) {
	}

	public synchronized void startRecord(int tuner, int hdd, String filename) {
		mTunerFiles[tuner] = filename;
	}

	public synchronized void stopRecord(int tuner) {
		mTunerFiles[tuner] = null;
	}

	public synchronized long getFreeSpace(int hdd) {
		return hdd == 0 || hdd == 1 ? freeSpace[hdd] : -1;
	}

	public void HddSleep(int sleep) {
		hddSleep = sleep;
	}

	public synchronized void insertRecordInfo(int hdd, String path, SaganoRecordInfo recordInfo) {
		mRecords[hdd].add(recordInfo);
	}

	public synchronized void updateRecordInfo(int hdd, String path, SaganoRecordInfo recordInfo) {
		for (int i = 0; i < mRecords[hdd].size(); ++i) {
			if (mRecords[hdd].get(i).getFilename().equals(recordInfo.getFilename())) {
				mRecords[hdd].set(i, recordInfo);
			}
		}
	}

	/** The records on that HDD still being recorded (status not 0), or null. */
	public synchronized SaganoRecordInfo[] getRecordingList(int hdd) {
		List<SaganoRecordInfo> recording = new ArrayList<SaganoRecordInfo>();
		for (SaganoRecordInfo recordInfo : mRecords[hdd]) {
			if (recordInfo.getStatus() != 0) {
				recording.add(recordInfo);
			}
		}
		return recording.isEmpty() ? null : recording.toArray(new SaganoRecordInfo[0]);
	}

	public boolean isEpgUpdate() {
		return epgUpdate;
	}

	public void stopEpgUpdate() {
		epgUpdate = false;
	}

	public SaganoEventInfo[] getEventInfoList(int type, int channelNo, int startTime, int endTime) {
		return null;
	}

	public int getDebugMode() {
		return 0;
	}
}
