/*
 * Stand-in for the recorder box's framework API: the interface of its system
 * service "ixneno", which only the box has. Just the calls that
 * IxnenoRecorderService makes.
 */
package android.app;

import android.app.SaganoChannelInfo;
import android.app.SaganoEventInfo;
import android.app.SaganoRecordInfo;
import android.app.SaganoReserveInfo;

interface ISaganoManager {
	SaganoChannelInfo getChannelInfo(int type, int key, int value);

	int insertReserveInfo(in SaganoReserveInfo reserveInfo);
	void deleteReserveInfo(in SaganoReserveInfo reserveInfo);
	void updateReserveInfo(in SaganoReserveInfo reserveInfo);
	SaganoReserveInfo[] getReserveList();

	boolean isRecording(int tuner);
	int getLivePreview();
	void setChannel(int tuner, int type, int channelNo);
	void startRecord(int tuner, int hdd, String filename);
	void stopRecord(int tuner);

	long getFreeSpace(int hdd);
	void HddSleep(int sleep);

	void insertRecordInfo(int hdd, String path, in SaganoRecordInfo recordInfo);
	void updateRecordInfo(int hdd, String path, in SaganoRecordInfo recordInfo);
	SaganoRecordInfo[] getRecordingList(int hdd);

	boolean isEpgUpdate();
	void stopEpgUpdate();
	SaganoEventInfo[] getEventInfoList(int type, int channelNo, int startTime, int endTime);
	int getDebugMode();
}
