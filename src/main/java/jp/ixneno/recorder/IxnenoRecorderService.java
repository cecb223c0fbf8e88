/*
 * Runs an Android service that schedules and starts timed TV recordings through the ISaganoManager
 * system service, and manages an HDD's sleep state around them. AlarmManager alarms call back into
 * onStartCommand with one of the action strings, which leads to HDD checks, EPG refreshes,
 * recording start or recording stop. Reservations come from the ISaganoManager reserve list, and
 * their start and end times count minutes since the epoch. Bound clients drive the schedule
 * through the IIxnenoRecorderService binder. A background thread serves a small binary TCP
 * protocol for looking up channels and for adding, deleting and listing reservations.
 */
package jp.ixneno.recorder;

import android.app.AlarmManager;
import android.app.ISaganoManager;
import android.app.PendingIntent;
import android.app.SaganoChannelInfo;
import android.app.SaganoEventInfo;
import android.app.SaganoRecordInfo;
import android.app.SaganoReserveInfo;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;

public class IxnenoRecorderService extends Service {
	private String TAG = "IxnenoRecorderService";

    /**
     * Each action string is the identity of one alarm, because SetAlarm and CancelNextAlarm build
     * their PendingIntents from this class and the action alone. So at most one alarm per action
     * is pending. The two *_ACTIVITY actions are only sent as broadcasts and are never scheduled.
     */
    private static final String ACTION_READY_RECORDING           = "jp.ixneno.recording.intent.action.ACTION_READY_RECORDING";
	private static final String ACTION_START_RECORDING           = "jp.ixneno.recording.intent.action.ACTION_START_RECORDING";
	private static final String ACTION_STOP_RECORDING            = "jp.ixneno.recording.intent.action.ACTION_STOP_RECORDING";
	private static final String ACTION_START_EPG                 = "jp.ixneno.recording.intent.action.ACTION_START_EPG";
	private static final String ACTION_START_EPG_ACTIVITY        = "jp.ixneno.recording.intent.action.ACTION_START_EPG_ACTIVITY";
	private static final String ACTION_START_RECORDING_ACTIVITY  = "jp.ixneno.recording.intent.action.ACTION_START_RECORDING_ACTIVITY";
	private static final String ACTION_CHECK_HDD                 = "jp.ixneno.recording.intent.action.ACTION_CHECK_HDD";

	/**
	 * Stays null if the system service lookup in onCreate fails; the socket thread is only started
	 * once it is non-null.
	 */
	private ISaganoManager mService = null;
	
	/**
	 * Set by ReadyRecording when a reservation is about to start, so CheckHdd stops putting the
	 * disk to sleep while the screen is off; StartRecording clears it again.
	 */
	private boolean HddReady = false;
	/**
	 * Chooses the delay of the next EPG alarm: true gives one minute, false gives three hours.
	 */
	private boolean mFirstRetrieveEpg = true;
	
	/**
	 * Reservations that could not be recorded for lack of a disk or a free tuner. Its own monitor
	 * guards it because StartRecording can run on the main thread (alarms) or a binder thread
	 * (startRecord), while getErrorReserveList drains it from a binder thread.
	 */
	private ArrayList<SaganoReserveInfo> errorReserveInfo = new ArrayList<SaganoReserveInfo>();
	
	/**
	 * Binder methods run on binder threads, not the main thread, so they share the fields above
	 * with the alarm handlers.
	 */
	private final IIxnenoRecorderService.Stub mBinder = new IIxnenoRecorderService.Stub() {
		@Override
		public void start() {
			Log.d(TAG, "start");
			// Schedules the HDD check first, so the disk state is polled again one minute later,
			// and then the recording and EPG alarms from the current reservation list.
			SetNextCheckHdd();
			SetNextStartRecordingAlarm();
			SetNextStartEpgAlarm();
		}
		@Override
		public void update() {
			Log.d(TAG, "update");
			// Resetting the flag before SetNextStartEpgAlarm makes the next EPG fetch run in one
			// minute instead of three hours.
			mFirstRetrieveEpg = true;
			SetNextCheckHdd();
			SetNextStartRecordingAlarm();
			SetNextStartEpgAlarm();
		}
		@Override
		public void stop() {
			Log.d(TAG, "stop");
			// Only the recording-start and EPG alarms are cancelled; any pending ready, HDD-check
			// or stop alarm still fires.
			CancelNextAlarm(ACTION_START_RECORDING);
			CancelNextAlarm(ACTION_START_EPG);
		}
		@Override
		public void epgComplete() {
			Log.d(TAG, "epgComplete");
			// Only changes the interval used the next time an EPG alarm is scheduled; no alarm is
			// rescheduled here.
			mFirstRetrieveEpg = false;
		}
		@Override
		public void startRecord() {
			Log.d(TAG, "startRecord");
			StartRecording();
		}
		@Override
		public void setRecordEndTime(long endTime) {
			Log.d(TAG, "setRecordEndTime");
            // The caller passes minutes since the epoch; for example, 28,000,000 becomes
            // 1,680,000,000,000 ms, the unit AlarmManager expects.
            endTime = endTime * 60 * 1000;
			Log.d(TAG, "endTime = " + endTime);
			SetStopAlarm(endTime);
		}
		@Override
		public SaganoReserveInfo[] getErrorReserveList() {
            SaganoReserveInfo reserveInfo[] = null;
			Log.d(TAG, "getErrorReserveList");
            mFirstRetrieveEpg = true;
            // Copies then clears under the lock, so each failed reservation is returned to exactly
            // one caller; an empty list gives null rather than an empty array.
            synchronized (errorReserveInfo) {
                if (errorReserveInfo.size() == 0) {
                    reserveInfo = null;
                } else {
                    reserveInfo = errorReserveInfo.toArray(new SaganoReserveInfo[0]);
                    errorReserveInfo.clear();
                }
            }
            return reserveInfo;
		}
	};

	/**
	 * Each request is: a 2-byte body length, then the body, whose first int is the command. Every
	 * integer uses native byte order. The reply begins with one status byte: 0 ok, 1 reservation
	 * operation failed, 2 channel not found, 3 encoding error, 4 remote call failed, 5 unknown
	 * command. Clients are served one at a time on this thread, and the accept loop never exits.
	 */
	private void startSocketServer() {
		Thread thread = new Thread() {
			public void run() {
			    int servPort = 6667;
			    ServerSocket servSock;
			    try {
				    // If the port cannot be bound, the thread ends and no socket service is
				    // offered for the life of the process.
				    servSock = new ServerSocket(servPort);
			    } catch (IOException e) {
				    e.printStackTrace();
				    return;
			    }
			    byte[] data;
			    byte[] body;
                while (true) {
                    // try-with-resources closes the socket even when a handler uses continue or
                    // throws.
                    try (Socket clntSock = servSock.accept()) {
                        Log.d(TAG, "Connect from iEPG client");
                        InputStream is = clntSock.getInputStream();
                        OutputStream os = clntSock.getOutputStream();
                        data = new byte[2];
                        int recvLength = is.read(data, 0, 2);
                        if (recvLength < 0) {
                        	Log.d(TAG, "Fail: read header");
                        	continue;
                        }
                        // The header is a signed 16-bit length, so bodies above 32767 bytes read
                        // as negative and no body array is allocated.
                        ByteBuffer bb = ByteBuffer.wrap(data,0,2);
                        bb.order(ByteOrder.nativeOrder());
                        int dataLength = bb.getShort();
                        Log.d(TAG, "RecvLength = " + dataLength);
                        body = null;
                        if (dataLength > 0) {
                            body = new byte[dataLength];
                        	// InputStream.read may return fewer bytes than asked for, so the loop
                        	// keeps reading until the whole body has arrived or the stream ends
                        	// (-1).
                        	for (int offset = 0; offset < dataLength && recvLength >= 0; offset += recvLength) {
                        		recvLength = is.read(body, offset, dataLength - offset);
                        	}
                        	if (recvLength < 0) {
                            	Log.d(TAG, "Fail: read body");
                            	continue;
                        	}
                        }
                        try {
                            bb = ByteBuffer.wrap(body,0,dataLength);
                            bb.order(ByteOrder.nativeOrder());
                    		// Reads from the start of the body, so every command's fields follow
                    		// this 4-byte command code in a fixed order.
                    		int command = bb.getInt();
                    		// Command 0 maps a type and service_id to a channel. The reply is
                    		// status 0 plus the 4-byte channel number, or status 2 alone.
                    		if (command == 0) {
                                int type = bb.getInt();
                                int service_id = bb.getInt();
                                Log.d(TAG, "type       = " + type);
                                Log.d(TAG, "service_id = " + service_id);
                                // The middle argument picks the lookup key: 2 here with the
                                // service id, and 0 in command 1 with the channel number.
                                SaganoChannelInfo channelInfo = mService.getChannelInfo(type, 2, service_id);
                                if (channelInfo != null) {
                                    data = new byte[1];
                                    data[0] = 0;
                                    os.write(data, 0, 1);
                                    bb = ByteBuffer.allocate(4);
                                    bb.order(ByteOrder.nativeOrder());
                                    bb.putInt(channelInfo.getChannelNo());
                    				os.write(bb.array());
                                } else {
                                    data = new byte[1];
                                    data[0] = 2;  // channel no.がない
                                    os.write(data, 0, 1);
                                }
                    		} else if (command == 1) {
                                int type = bb.getInt();
                                int channel_no = bb.getInt();
                                Log.d(TAG, "type       = " + type);
                                Log.d(TAG, "channel_no = " + channel_no);
                                // The channel name and number stored in the reservation come from
                                // the channel table, not from the request.
                                SaganoChannelInfo channelInfo = mService.getChannelInfo(type, 0, channel_no);
                                if (channelInfo != null) {
                                    SaganoReserveInfo reserveInfo = new SaganoReserveInfo();
                                    reserveInfo.setType(type);
                                    reserveInfo.setChannelNo(channelInfo.getChannelNo());
                                    reserveInfo.setChannelName(channelInfo.getChannelName());
                                    // These reads consume the body in wire order: event id, start,
                                    // end, category, week, title length, description length.
                                    reserveInfo.setEventId(bb.getInt());
                                    reserveInfo.setStartTime(bb.getInt());
                                    reserveInfo.setEndTime(bb.getInt());
                                    reserveInfo.setCategoryId(bb.getInt());
                                    reserveInfo.setWeek(bb.getInt());
                                    int titleLength = bb.getInt();
                                    int descLength  = bb.getInt();
                                    Log.d(TAG, "title_len = " + titleLength);
                                    Log.d(TAG, "desc_len  = " + descLength);
                                    // Offset 40 is the ten 4-byte ints before the text (command,
                                    // type, channel, event, start, end, category, week and the two
                                    // lengths). The description begins right after the title's
                                    // bytes.
                                    String title = new String(body,40,titleLength,"UTF-8");
                                    String description = new String(body,40+titleLength,descLength, "UTF-8");
                                    reserveInfo.setTitle(title);
                                    reserveInfo.setDescription(description);
                                    final int reserveId = mService.insertReserveInfo(reserveInfo);
                                    // The service reports failure with id 0. Success sends status
                                    // 0 followed by the new id as a 4-byte int.
                                    if (reserveId != 0) {
                                        data = new byte[1];
                                        data[0] = 0;
                                        os.write(data, 0, 1);
                                        bb = ByteBuffer.allocate(4);
                                        bb.order(ByteOrder.nativeOrder());
                                        bb.putInt(reserveId);
                        				os.write(bb.array());
                                    } else {
                                        data = new byte[1];
                                        data[0] = 1;  // 予約情報操作エラー
                                        os.write(data, 0, 1);
                                    }
                                } else {
                                    data = new byte[1];
                                    data[0] = 2;  // channel no.がない
                                    os.write(data, 0, 1);
                                }
                    		} else if (command == 2) {
                    			SaganoReserveInfo reserveInfo = new SaganoReserveInfo();
                    			reserveInfo.setId(bb.getInt());
                    			reserveInfo.setType(bb.getInt());
                    			reserveInfo.setChannelNo(bb.getInt());
                    			reserveInfo.setEventId(bb.getInt());
                				mService.deleteReserveInfo(reserveInfo);
                				data = new byte[1];
                                data[0] = 0;
                                os.write(data, 0, 1);
                    		} else if (command == 3) {
                				SaganoReserveInfo[] reserveInfo = mService.getReserveList();
                				if (reserveInfo == null) {
                					// A null list is sent as a count of zero rather than left out.
                					reserveInfo = new SaganoReserveInfo[0];
                				}
                                data = new byte[1];
                                data[0] = 0;
                                os.write(data, 0, 1);
                                bb = ByteBuffer.allocate(4);
                                bb.order(ByteOrder.nativeOrder());
                                bb.putInt(reserveInfo.length);
                				os.write(bb.array());
                                for (int i = 0; i < reserveInfo.length; ++i) {
                                    String channelName = reserveInfo[i].getChannelName();
                                    String title = reserveInfo[i].getTitle();
                                    String description = reserveInfo[i].getDescription();
                                    byte []dataChannelName = channelName.getBytes("UTF-8");
                                    byte []dataTitle = title.getBytes("UTF-8");
                                    byte []dataDescription = description.getBytes("UTF-8");
                                    int channel_len = dataChannelName.length;
                                    int title_len = dataTitle.length;
                                    int desc_len = dataDescription.length;
                                    // 12 ints of 4 bytes make a 48-byte fixed part: the size
                                    // field, eight reservation fields and three string lengths.
                                    // Channel 6 bytes, title 10 and description 0 give 64.
                                    int resSize = 12 * 4 + channel_len + title_len + desc_len;
                                    byte[] resData = new byte[resSize];
                                    bb = ByteBuffer.wrap(resData, 0, resSize);
                                    bb.order(ByteOrder.nativeOrder());
                                    // The leading size excludes its own 4 bytes, so the 64-byte
                                    // record above starts with 60.
                                    bb.putInt(resSize - 4);
                                    bb.putInt(reserveInfo[i].getId());
                                    bb.putInt(reserveInfo[i].getType());
                                    bb.putInt(reserveInfo[i].getChannelNo());
                                    bb.putInt(reserveInfo[i].getEventId());
                                    bb.putInt(reserveInfo[i].getStartTime());
                                    bb.putInt(reserveInfo[i].getEndTime());
                                    bb.putInt(reserveInfo[i].getCategoryId());
                                    bb.putInt(reserveInfo[i].getWeek());
                                    bb.putInt(channel_len);
                                    bb.putInt(title_len);
                                    bb.putInt(desc_len);
                                    bb.put(dataChannelName);
                                    bb.put(dataTitle);
                                    bb.put(dataDescription);
                                    os.write(resData);
                                }
                    		} else {
                                data = new byte[1];
                                data[0] = 5;
                                os.write(data, 0, 1);
                    		}
                        } catch(UnsupportedEncodingException e) {
                        	e.printStackTrace();
                            data = new byte[1];
                            data[0] = 3;
                            os.write(data, 0, 1);
                        } catch(RemoteException e) {
                        	e.printStackTrace();
                            data = new byte[1];
                            data[0] = 4;
                            os.write(data, 0, 1);
                        }
                        clntSock.close();
                    } catch (IOException | RuntimeException e) {
                        e.printStackTrace();
                    }
                }
			}
		};
		thread.start();
	}

	public void onCreate() {
		Log.d(TAG, "onCreate");
		// The binder is looked up by name from ServiceManager, which is only reachable from
		// platform code.
		IBinder binder = ServiceManager.getService("ixneno");
		if (binder == null) {
			Log.d(TAG, "binder = null");
		} else {
			mService = ISaganoManager.Stub.asInterface(binder);
			if (mService == null) {
				Log.d(TAG, "mService = null");
			} else {
				// The server only starts once mService is set, so the socket handlers can call it
				// without a null check.
				startSocketServer();
			}
		}
	}

	public void onDestroy() {
		Log.d(TAG, "onDestroy");
	}

	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");
		super.onStartCommand(intent, flags, startId);
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		Log.d(TAG, "current_day  = " + calendar.get(Calendar.DATE));
		Log.d(TAG, "current_hour = " + calendar.get(Calendar.HOUR_OF_DAY));
		Log.d(TAG, "current_min  = " + calendar.get(Calendar.MINUTE));

		// Alarms are the usual source of these actions, since SetAlarm targets this service with
		// the same action strings. Intents with any other action only log the time and return.
		String action = intent.getAction();
		if (ACTION_CHECK_HDD.equals(action)) {
			CheckHdd();
		} else if (ACTION_READY_RECORDING.equals(action)) {
			Log.d(TAG, "Recieve ACTION_READY_RECORDING");
			ReadyRecording();
		} else if (ACTION_START_RECORDING.equals(action)) {
			Log.d(TAG, "Recieve ACTION_START_RECORDING");
			StartRecording();
	    } else if (ACTION_STOP_RECORDING.equals(action)) {
	    	Log.d(TAG, "Recieve ACTION_STOP_RECORDING");
	    	// Cleared so the next SetStopAlarm accepts any end time instead of comparing it with
	    	// the one that just fired.
	    	m_currentEndTime = 0;
	    	// next_start false stops only recordings whose end minute has fully passed, on both
	    	// disk indexes 0 and 1.
	    	StopRecording(0, false);
	    	StopRecording(1, false);
	        try {
				// The HDD poll is resumed only once both tuners are idle; while either still
				// records, it stays off.
				if (mService.isRecording(0) == false && mService.isRecording(1) == false) {
					SetNextCheckHdd();
				}
			} catch (RemoteException e) {
		    	e.printStackTrace();
			}
			
	    } else if (ACTION_START_EPG.equals(action)) {
			Log.d(TAG, "Recieve ACTION_START_EPG");
			StartEpg();
	    }
		// NOT_STICKY: if the process is killed, the service is not restarted to wait for a new
		// intent; pending alarms still start it again.
		return Service.START_NOT_STICKY;
	}
	
	/**
	 * Returns false when the PowerManager service cannot be obtained, which makes callers behave
	 * as if the screen were off.
	 */
	private boolean isScreenOn() {
		boolean ret = false;
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		if (pm == null) {
			Log.d(TAG, "pm = null");
		} else {
			ret = pm.isScreenOn();
			Log.d(TAG, "isScreenOn = " + ret);
		}
		return ret;
	}
	
	private void SetNextCheckHdd() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// CheckHdd keeps calling this, which gives a one-minute polling loop until CheckHdd
		// returns early.
		calendar.add(Calendar.MINUTE, 1);  // 1分後
		SetAlarm(calendar.getTimeInMillis(), ACTION_CHECK_HDD);
	}

	private void SetNextStartEpgAlarm() {
		Log.d(TAG, "Enter SetNextStartEpgAlarm");
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		int current_hour = calendar.get(Calendar.HOUR_OF_DAY);
		Log.d(TAG, "current_day  = " + calendar.get(Calendar.DATE));
		Log.d(TAG, "current_hour = " + current_hour);
		Log.d(TAG, "current_min  = " + calendar.get(Calendar.MINUTE));
		// While the flag is true (after update, getErrorReserveList or a deferred StartEpg), the
		// EPG is retried within a minute; after epgComplete it waits three hours.
		if (mFirstRetrieveEpg) {
			calendar.add(Calendar.MINUTE, 1);  // 1分後
		} else {
			calendar.add(Calendar.HOUR_OF_DAY, 3);  // 3時間後
		}
		SetAlarm(calendar.getTimeInMillis(), ACTION_START_EPG);
		Log.d(TAG, "Exit SetNextStartEpgAlarm");
	}	

	private void SetNextStartRecordingAlarm() {
		Log.d(TAG, "Enter SetNextStartRecordingAlarm");
		try {
			SaganoReserveInfo[] reserve = mService.getReserveList();
			if (reserve == null) {
				Log.d(TAG, "reserve = null");
				Log.d(TAG, "Exit SetNextStartRecordingAlarm");
				return;
			}
			// Only the first reservation in the list gets alarms; the code treats it as the next
			// one to start.
			long startTime = reserve[0].getStartTime();
			// The ready alarm fires three minutes before the start: start minute 28,000,000 gives
			// 1,680,000,000,000 ms minus 180,000, which is 1,679,999,820,000.
			startTime = (startTime * 60 * 1000) - (3 * 60 * 1000);
			Log.d(TAG, "startTime = " + startTime);
			SetAlarm(startTime, ACTION_READY_RECORDING);
			
			startTime = reserve[0].getStartTime();
			// The start alarm fires two seconds before the start, at 1,679,999,998,000 for the
			// same reservation.
			startTime = (startTime * 60 * 1000) - (2 * 1000);
			Log.d(TAG, "startTime = " + startTime);
			SetAlarm(startTime, ACTION_START_RECORDING);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "Exit SetNextStartRecordingAlarm");
	}
	
	private void SetAlarm(long time, String action) {
		Log.d(TAG, "Enter SetAlarm");
		Log.d(TAG, "time   = " + time);
		Log.d(TAG, "action = " + action);
		// Cancelling first means that rescheduling an action replaces its earlier alarm.
		CancelNextAlarm(action);

		Intent i = new Intent();
		i.setClass(this, IxnenoRecorderService.class);
		i.setAction(action);
		// FLAG_UPDATE_CURRENT reuses the matching PendingIntent, so the one built in
		// CancelNextAlarm identifies the same alarm.
		PendingIntent pi = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// RTC_WAKEUP uses wall-clock time and wakes the device, so recordings can start from
		// sleep.
		alarmManager.set(AlarmManager.RTC_WAKEUP, time, pi);

		Log.d(TAG, "Exit SetAlarm");
	}
	
	private void CancelNextAlarm(String action) {
		Log.d(TAG, "Enter CancelNextAlarm");
		Log.d(TAG, "action = " + action);
		
		Intent i = new Intent();
		i.setClass(this, IxnenoRecorderService.class);
		i.setAction(action);
		// same kind of PendingIntent as the one set in SetAlarm
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, i, 0);
		if (pendingIntent == null) {
			Log.d(TAG, "pendingIntent = null");
			Log.d(TAG, "Exit CancelNextAlarm");
		} else {
			AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
			Log.d(TAG, "Exit CancelNextAlarm");
		}		
	}
	
	private long m_currentEndTime = 0;
	/**
	 * Keeps a single stop alarm at the earliest requested end. If 1000 is pending, 900 replaces it
	 * and 1100 is ignored. A value of 0 means no stop alarm is being tracked.
	 */
	private void SetStopAlarm(long endTime) {
		if (m_currentEndTime == 0) {
			SetAlarm(endTime, ACTION_STOP_RECORDING);
			m_currentEndTime = endTime;
		} else {
			if (m_currentEndTime > endTime) {
				SetAlarm(endTime, ACTION_STOP_RECORDING);
				m_currentEndTime = endTime;
			}
		}
	}

	private void CheckHdd() {
		try {
			// Does nothing while either tuner records, and then the polling loop also stops; the
			// stop-recording path restarts it.
			if (mService.isRecording(0) == false && mService.isRecording(1) == false) {
				if (isScreenOn() == true) {
					Log.d(TAG, "HDD Motor -> ON");
					mService.HddSleep(0);
				} else {
					// A recording is about to start, so the disk is left running and the polling
					// loop ends without rescheduling.
					if (HddReady) {
						return;
					} else {
						Log.d(TAG, "HDD Motor -> OFF");
						mService.HddSleep(1);
					}
				}
				// Reached only when the screen is on or the disk was just put to sleep, so the
				// one-minute poll continues.
				SetNextCheckHdd();
			}
			
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private void StartEpg() {
		Log.d(TAG, "Enter StartEpg");
		try {
			// While a tuner is busy or the screen is on, the fetch is retried in one minute
			// instead of three hours.
			if (mService.isRecording(0) || mService.isRecording(1)) {
				Log.d(TAG, "Now Recording");
				mFirstRetrieveEpg = true;
				SetNextStartEpgAlarm();
				Log.d(TAG, "Exit StartEpg");
				return;
			} else if (isScreenOn()) {
				Log.d(TAG, "Now Screen ON");
				mFirstRetrieveEpg = true;
				SetNextStartEpgAlarm();
				Log.d(TAG, "Exit StartEpg");
				return;
			} else {
				Log.d(TAG, "Start EPG Activity");
				// CHANNEL_TYPE -1 goes to the receiver of ACTION_START_EPG_ACTIVITY. This method
				// sets no further EPG alarm on this path.
				Intent broadcastIntent = new Intent();
				broadcastIntent.putExtra("CHANNEL_TYPE", -1);
				broadcastIntent.setAction(ACTION_START_EPG_ACTIVITY);
				getBaseContext().sendBroadcast(broadcastIntent);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "Exit StartEpg");
	}
	
	/**
	 * Handles the alarm three minutes before a reservation and makes sure the disk is running in
	 * time.
	 */
	private void ReadyRecording() {
		Log.d(TAG, "Enter ReadyRecording");
		try {
			if (mService.isRecording(0)) {
				Log.d(TAG, "recording");
				return;
			} else if (mService.isRecording(1)) {
				Log.d(TAG, "recording");
				return;
			}
			SaganoReserveInfo[] reserve = mService.getReserveList();
			if (reserve == null) {
				Log.d(TAG, "reserve = null");
				return;
			}
			// 判定を開始する時間 (ms)
			long currentTime = System.currentTimeMillis();
			Log.d(TAG, "currentTime = " + currentTime);
			// 予約録画 (最大2つ)
			for (int i = 0; i < 2; ++i) {
				if (i >= reserve.length) { 
					break;  // 予約録画はない
				}
				long startTime = reserve[i].getStartTime();
				startTime = (startTime * 60 * 1000) - (3 * 60 * 1000);
				Log.d(TAG, "startTime = " + startTime);
				// This reservation starts within three minutes (or has started), so HDD polling is
				// cancelled and the disk is woken. The start alarm from SetNextStartRecordingAlarm
				// remains pending.
				if (startTime <= currentTime) {
					HddReady = true;
					CancelNextAlarm(ACTION_CHECK_HDD);
					mService.HddSleep(0);
					return;
				}
			}
			// No reservation is due yet, so both alarms are rebuilt from the current first
			// reservation; this covers a list that changed after the alarm was set.
			SetNextStartRecordingAlarm();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "Exit ReadyRecording");
	}
	
	private void StartRecording() {
		Log.d(TAG, "Enter StartRecording");
		// Resets the earliest-end tracking so the stop alarm is rebuilt below from the recordings
		// still running and those started here.
		m_currentEndTime = 0;
		// next_start true stops recordings that end within the next two seconds, freeing their
		// tuners for a programme that starts back to back.
		StopRecording(0, true);
    	StopRecording(1, true);
		SaganoReserveInfo[] reserve = null;
		try {
			reserve = mService.getReserveList();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		if (reserve == null) {
			Log.d(TAG, "reserve = null");
			return;
		}
		// 判定を開始する時間 (ms)
		long currentTime = System.currentTimeMillis();
		Log.d(TAG, "currentTime = " + currentTime);
		// 予約録画 (最大2つ)
		boolean recordingRequest = false;
		// Starts at most two due reservations, one per tuner; the first one not yet due ends the
		// loop.
		for (int i = 0; i < 2; ++i) {
			try {
				if (i >= reserve.length) { // 予約録画はない
					break;  
				}
				long startTime = reserve[i].getStartTime();
				// Due means start minute minus two seconds is not after now, the same offset the
				// start alarm uses.
				startTime = (startTime * 60 * 1000) - (2 * 1000);
				Log.d(TAG, "startTime = " + startTime);
				if (startTime > currentTime) {
					Log.d(TAG, "Out of schedule");
					break;
				} else {
					Log.d(TAG, "<<< Start Schedule Recording >>>");
					// A running EPG update is stopped and control passes to the recording
					// activity. recordingRequest stops this method from setting more alarms.
					if (mService.isEpgUpdate() == true) {
						Log.d(TAG, "Stop EPG Update");
						mService.stopEpgUpdate();
						Log.d(TAG, "Start Recording Activity");
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_START_RECORDING_ACTIVITY);
						getBaseContext().sendBroadcast(broadcastIntent);
						recordingRequest = true;
						break;
					}

					// HDD
					int hdd = reserve[i].getHdd();
					if (mService.getFreeSpace(hdd) == -1) { // 指定されたHDDが使えない
						if (hdd == 0) {
							hdd = 1;
						} else {
							hdd = 0;
						}
						if (mService.getFreeSpace(hdd) == -1) { // 他のHDD
							hdd = -1;  // 録画できるHDDがない
						}
					}
					Log.d(TAG, "Use HDD = " + hdd);
					// Both failure cases overwrite the reservation's hdd field, with 1 for no disk
					// and 2 for no free tuner. They queue a copy for getErrorReserveList and still
					// advance or delete the reservation so it is not retried.
					if (hdd == -1) {
						Log.d(TAG, "No HDD");
						HddReady = false;
						reserve[i].setHdd(1);
						synchronized (errorReserveInfo) { errorReserveInfo.add(reserve[i]); }
						changeReserveInfo(reserve[i]);
					} else {
						if (mService.isRecording(0) && mService.isRecording(1)) {
							Log.d(TAG, "No Tuner");
							HddReady = false;
							reserve[i].setHdd(2);
							synchronized (errorReserveInfo) { errorReserveInfo.add(reserve[i]); }
							changeReserveInfo(reserve[i]);
						} else {
							// TUNER
							int liveTuner = mService.getLivePreview();
							Log.d(TAG, "liveTuner = " + liveTuner);
							int tuner = -1;
							if (liveTuner == -1) {
								if (mService.isRecording(0) == false) {
									tuner = 0;
								} else if (mService.isRecording(1) == false) {
									tuner = 1;
								}
							} else if (liveTuner == 0) {
								if (mService.isRecording(1) == false) {
									tuner = 1;
								}
							} else if (liveTuner == 1) {
								if (mService.isRecording(0) == false) {
									tuner = 0;
								}
							}
							// No tuner is free apart from the preview one, so the decision is
							// handed to the recording activity and no alarms are rescheduled here.
							if (tuner == -1) {
								Log.d(TAG, "Start Recording Activity");
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_START_RECORDING_ACTIVITY);
								getBaseContext().sendBroadcast(broadcastIntent);
								recordingRequest = true;
								break;
							}
							Log.d(TAG, "Use Tuner = " + tuner);

							// 停止アラーム設定
							long endTime = reserve[i].getEndTime();
							// Ends two seconds before the end minute. SetStopAlarm keeps this only
							// if it is earlier than the stop alarm already set.
							endTime = (endTime * 60 * 1000) - (2 * 1000);
							Log.d(TAG, "endTime = " + endTime);
							SetStopAlarm(endTime);

							// 録画準備
							String filename = insertRecordInfo(reserve[i], hdd, tuner + 1);
							Log.d(TAG, "filename = " + filename);
							// Called after insertRecordInfo, because for weekly reservations it
							// clears the title and description that insertRecordInfo may still
							// read.
							changeReserveInfo(reserve[i]);
							mService.setChannel(tuner, reserve[i].getType(), reserve[i].getChannelNo());
							mService.startRecord(tuner, hdd, filename);
							
							// The disk is now in use, so CheckHdd may put it to sleep again once
							// recording ends.
							HddReady = false;
						}
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		// When this method handled the reservations itself, the alarms move on to the new first
		// reservation.
		if (recordingRequest != true) {
			SetNextStartRecordingAlarm();
		}
		Log.d(TAG, "Exit StartRecording");
	}

    /**
     * Builds and stores the record for a starting recording. It returns the file name used, or ""
     * if status is not 1 or 2 or a remote call fails.
     */
    private String insertRecordInfo(SaganoReserveInfo reserveInfo, int hdd, int status) {
    	Log.d(TAG, "Enter insertRecordInfo");
    	Log.d(TAG, "hdd    = " + hdd);
    	Log.d(TAG, "status = " + status);
    	String filename = "";
		try {
			SaganoRecordInfo recordInfo = new SaganoRecordInfo();
			recordInfo.setType(reserveInfo.getType());
			recordInfo.setChannelNo(reserveInfo.getChannelNo());
			recordInfo.setChannelName(reserveInfo.getChannelName());
			recordInfo.setStartTime(reserveInfo.getStartTime());
			recordInfo.setEndTime(reserveInfo.getEndTime());
            // 録画タグ
			SaganoEventInfo[] events = mService.getEventInfoList(reserveInfo.getType(), reserveInfo.getChannelNo(), reserveInfo.getStartTime(), reserveInfo.getStartTime());
			if (events == null) {
	    		Log.d(TAG, "--> No Event Info");
	    		recordInfo.setTitle(reserveInfo.getTitle());
	    		recordInfo.setCategoryId(reserveInfo.getCategoryId());
	    		recordInfo.setDescription(reserveInfo.getDescription());
	    		recordInfo.setExtended(reserveInfo.getExtended());
			} else {
	    		Log.d(TAG, "--> Detect Event Info");
	    		recordInfo.setTitle(events[0].getTitle());
	    		recordInfo.setCategoryId(events[0].getCategoryId());
	    		recordInfo.setDescription(events[0].getDescription());
	    		recordInfo.setExtended(events[0].getExtended());
			}
			// ファイル名
			if ((status == 1) || (status == 2)) {
				// A non-empty title leads the name, joined by an underscore, for example "News_"
				// followed by the code part.
				if (recordInfo.getTitle().length() != 0) {
					filename = recordInfo.getTitle();
					filename = filename + "_";
				}
				Calendar rec_calendar = Calendar.getInstance();
				// The start minute is turned back into milliseconds and read in the device's
				// default time zone.
				rec_calendar.setTimeInMillis((long) reserveInfo.getStartTime() * 60 * 1000);
				// Type, then the channel padded to three digits, then year, month, day, hour and
				// minute: type 1 and channel 27 give a prefix of 1027_.
				filename = filename + String.format("%d%03d_%04d%02d%02d%02d%02d", reserveInfo.getType(), reserveInfo.getChannelNo(),
						rec_calendar.get(Calendar.YEAR), rec_calendar.get(Calendar.MONTH) + 1, rec_calendar.get(Calendar.DATE), rec_calendar.get(Calendar.HOUR_OF_DAY), rec_calendar.get(Calendar.MINUTE));
				// Debug mode 1 picks the .ts extension; any other value gives .kii.
				if (mService.getDebugMode() == 1) {
					filename = filename + ".ts";
				} else {
					filename = filename + ".kii";
				}
				Log.d(TAG, "filename = " + filename);
				recordInfo.setFilename(filename); 
			}
			recordInfo.setStatus(status);  // 録画フラグ
			mService.insertRecordInfo(hdd, "", recordInfo);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "Exit insertRecordInfo");
		return filename;
    }

	/**
	 * Called once a reservation has been used: it is deleted when its week mask is 0 (one-off),
	 * otherwise moved to its next weekday and saved.
	 */
	private void changeReserveInfo(SaganoReserveInfo reserveInfo) {
		try {
			if (reserveInfo.getWeek() == 0) {
				mService.deleteReserveInfo(reserveInfo);
			} else {
				UpdateStartTime(reserveInfo, reserveInfo.getStartTime(), reserveInfo.getEndTime(), reserveInfo.getWeek());
				mService.updateReserveInfo(reserveInfo);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Moves the reservation to the next weekday set in week: bit 0x01 is Sunday up to 0x40 for
	 * Saturday. It also clears the event id and texts, so stale programme details are not carried
	 * to the next airing.
	 */
	private void UpdateStartTime(SaganoReserveInfo record, int start_time, int end_time, int week) {
		Calendar time_calendar = Calendar.getInstance();
		time_calendar.setTimeInMillis((long) start_time * 60 * 1000);
		int day_of_week = time_calendar.get(Calendar.DAY_OF_WEEK);
		int check_bit = 0;
		if (day_of_week == Calendar.SUNDAY)         check_bit = 0x01;
		else if (day_of_week == Calendar.MONDAY)    check_bit = 0x02;
		else if (day_of_week == Calendar.TUESDAY)   check_bit = 0x04;
		else if (day_of_week == Calendar.WEDNESDAY) check_bit = 0x08;
		else if (day_of_week == Calendar.THURSDAY)  check_bit = 0x10;
		else if (day_of_week == Calendar.FRIDAY)    check_bit = 0x20;
		else if (day_of_week == Calendar.SATURDAY)  check_bit = 0x40;
		// The search starts on the day after the start, wrapping from Saturday (0x40) to Sunday
		// (0x01).
		check_bit <<= 1;
		if (check_bit > 0x40) {
			check_bit = 0x01;
		}
		int day = 1; 
		// Counts days until a set bit is found: a Monday start with only Monday set runs through
		// 0x04 to 0x40 and 0x01, then matches 0x02 at day 7. If no bit from 0x01 to 0x40 is set,
		// the loop ends with day 8.
		while (day < 8) {
			if ((week & check_bit) != 0x00) {
				break;
			}
			++day;
			check_bit <<= 1;
			if (check_bit > 0x40) {
				check_bit = 0x01;
			}
		}
		// End and start move by the same number of calendar days, so the programme's length is
		// kept.
		time_calendar.add(Calendar.DATE, day);
		Calendar end_time_calendar = Calendar.getInstance();
		end_time_calendar.setTimeInMillis((long) end_time * 60 * 1000);
		end_time_calendar.add(Calendar.DATE, day);
		
		record.setStartTime((int) (time_calendar.getTimeInMillis() / 60 / 1000));
		record.setEndTime((int) (end_time_calendar.getTimeInMillis() / 60 / 1000));
		
		record.setEventId(0);  // clear EventID
		record.setTitle("");
		record.setDescription("");
		record.setExtended("");
	}

	/**
	 * The hdd argument picks the disk whose recording list is checked. The result is false if any
	 * recording on that disk still has a later end, and true otherwise, including when the disk is
	 * missing or the list is null.
	 */
	private boolean StopRecording(int hdd, boolean next_start) {
		Log.d(TAG, "Enter StopRecording");
		Log.d(TAG, "hdd = " + hdd);
		boolean ret = true;
		try {
			if (mService.getFreeSpace(hdd) == -1) {
				Log.d(TAG, "Not connect Hdd");
				return ret;
			}
			SaganoRecordInfo[] recordingInfo = mService.getRecordingList(hdd);
			if (recordingInfo == null) {
				Log.d(TAG, "recordingInfo = null");
				return ret;
			}
			long currentTime = System.currentTimeMillis();
			Log.d(TAG, "currentTime = " + currentTime);
			for (int i = 0; i < recordingInfo.length; ++i) {
				long endTime = recordingInfo[i].getEndTime();
				// An end time of 0 is skipped, so such a recording is never stopped or given a
				// stop alarm here.
				if (endTime == 0) {
					continue;
				}
				// 停止時間の取得
				if (next_start) {
					endTime = (endTime * 60 * 1000) - (2 * 1000);
				} else {
					endTime = (endTime * 60 * 1000);
				}
				Log.d(TAG, "endTime = " + endTime);
				if (endTime <= currentTime) {
					Log.d(TAG, "<<< Stop Schedule Recording >>>");
					// 録画停止
					int recStopTuner = recordingInfo[i].getStatus() - 1;
					Log.d(TAG, "recStopTuner = " + recStopTuner);
					mService.stopRecord(recStopTuner);
					// Status 0 marks the record as not recording, so it is not stopped again.
					recordingInfo[i].setStatus(0);  // 非録画
					mService.updateRecordInfo(hdd, "", recordingInfo[i]);
				} else {  
					Log.d(TAG, "Reset Stop Alarm");
					// Any recording still running sets a stop alarm for its own end.
					// m_currentEndTime was cleared by the caller, so the earliest such end wins.
					SetStopAlarm(endTime);
					ret = false;
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    	Log.d(TAG, "Exit StopRecording");
    	return ret;
    }
}
