package jp.ixneno.recorder;

import android.app.SaganoReserveInfo;

interface IIxnenoRecorderService {
	void start();
	void update();
	void stop();
	void epgComplete();
	void startRecord();
	void setRecordEndTime(long endTime);
	SaganoReserveInfo[] getErrorReserveList();
}
