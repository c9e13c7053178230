package com.pririlio.onconnect.api.linkdata;

import android.content.Context;
import android.util.SparseArray;

import com.pririlio.onconnect.api.GUser;
import com.pririlio.onconnect.api.activity.GActivity;
import com.pririlio.onconnect.api.activity.GDataStream;
import com.pririlio.onconnect.api.activity.GMeasure;
import com.pririlio.onconnect.api.activity.GPoint;
import com.pririlio.onconnect.api.activity.GTrack;
import com.pririlio.onconnect.api.activity.GValue;
import com.pririlio.onconnect.api.linkdata.activity.DeleteActivityAsyncTask;
import com.pririlio.onconnect.api.linkdata.activity.GetActivityAsyncTask;
import com.pririlio.onconnect.api.linkdata.activity.GetAllActivitiesAsyncTask;
import com.pririlio.onconnect.api.linkdata.activity.SendActivityAsyncTask;
import com.pririlio.onconnect.api.linkdata.devices.GetDeviceUserAsyncTask;
import com.pririlio.onconnect.api.linkdata.devices.PutCreateDeviceAsyncTask;
import com.pririlio.onconnect.api.linkdata.measures.GetUserMeasuresAsyncTask;
import com.pririlio.onconnect.api.linkdata.measures.GetUserProfileAsyncTask;
import com.pririlio.onconnect.api.linkdata.measures.PostUserMeasuresAsyncTask;
import com.pririlio.onconnect.api.linkdata.reference.GetReferenceFirmwaresAsyncTask;
import com.pririlio.onconnect.api.linkdata.shares.PutShareAsyncTask;
import com.pririlio.onconnect.api.protocol.ProtocolUtils;
import com.pririlio.onconnect.api.utils.DataUtils;
import com.pririlio.onconnect.api.utils.XmlUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The per-type point lists are static and reset by each sendActivity call, so two sends running at
 * once would overwrite each other's data.
 */
public class LinkData {
	
	private static final double DEFAULT_TOLERANCE_DATA = 1;
	private static final double DEFAULT_TOLERANCE_GPS = 0.00001;

	private static final int DEFAULT_DELTA = 1;
	private static final int MAX_POINT_PER_HOUR = 2000;

	private static ArrayList<GPoint> mListSpeed;
	private static ArrayList<GPoint> mListHr;
	private static ArrayList<GPoint> mListCal;
	private static ArrayList<GPoint> mListCad;
	private static ArrayList<GPoint> mListLap;
	private static ArrayList<GPoint> mListDistance;

	/**
	 * Sends a GActivity to the server.
	 * Prepares the GActivity to be sent by reducing the number of points in each GTrack and Measure.
	 * @param context the application context
	 * @param activity the GActivity to send
	 * @param user the user concerned by the GActivity
	 * @param listener the listener for the activity
	 * @throws Exception
	 */
	public static void sendActivity(Context context, GActivity activity, GUser user, final SendActivityAsyncTask.ISendActivityListener listener) throws Exception {
		// Must run first: it rebuilds every static list from the activity's current data streams
		// before they are smoothed and reduced.
		initList(activity);
		
		// treat GTrack for gps point
		GTrack trackReduced = reduce(activity.getTracks());
		
		// smooth values
		mListSpeed = smooth(mListSpeed);
		mListHr = smooth(mListHr);
		mListCal = smooth(mListCal);
		mListCad =smooth(mListCad);
		
		mListSpeed = reduce(mListSpeed);
		mListHr = reduce(mListHr);
		mListCal = reduce(mListCal);
		mListCad = reduce(mListCad);
		mListLap = reduce(mListLap);
		// Distance is smoothed and reduced only after the other lists, but the result is the same
		// because each list is handled on its own.
		mListDistance = smooth(mListDistance);
		mListDistance = reduce(mListDistance);
		
		// Built from the reduced lists before the activity's data streams are replaced, so it uses
		// only the reduced points.
		SparseArray<ArrayList<GValue>> mapMeasures = recreateMeasureList();

		activity.setTracks(trackReduced);
		

		GDataStream dataStream = new GDataStream();
		// Each distinct elapsed time becomes one GMeasure that carries every value recorded at
		// that time.
		for (int i = 0 ; i < mapMeasures.size() ; i++) {
			int elapsedTime = mapMeasures.keyAt(i);
			GMeasure measure = new GMeasure(elapsedTime);
			measure.setListValue(mapMeasures.get(elapsedTime));
			dataStream.addMeasure(measure);
		}

		activity.setDataStreams(dataStream);
		
		
		String content = XmlUtils.generateXmlForLinkData(activity, user);

	
		// The XML is built on the calling thread; only the upload runs asynchronously.
		new SendActivityAsyncTask(user, content, listener).execute();
	}
	
	
	/**
	 * Gets all the activities of a user.
	 * @param context the application context
	 * @param user the user whose activities are requested
	 * @param listener the listener for the activities
	 * @throws Exception
	 */
	public static void getAllActivities(Context context, GUser user, final GetAllActivitiesAsyncTask.IGetAllActivitiesListener listener) throws Exception {
		
		new GetAllActivitiesAsyncTask(user, listener).execute();
	}
	
	/**
	 * Delete a given activity
	 * @param customId the activity ID to delete
	 * @param user the user concerned by the GActivity
	 * @param listener the listener for the activity
	 * @throws Exception
	 */
	public static void deleteActivity(String customId, GUser user, final DeleteActivityAsyncTask.IDeleteActivityListener listener) throws Exception {
		
		new DeleteActivityAsyncTask(customId, user, listener).execute();
	}
	
	
	
	/**
	 * Gets an activity by using a customId
	 * @param customId the activity ID to get
	 * @param user the user concerned by the activity activity
	 * @param listener the listener for the activity
	 * @throws Exception
	 */
	public static void getActivity(String customId, GUser user, final GetActivityAsyncTask.IGetActivityListener listener) throws Exception {
		
		new GetActivityAsyncTask(customId, user, listener).execute();
	}

	
	/**
	 * Put an activity in "shared" state by using a customId
	 * @param customId the activity ID to share
	 * @param user the user concerned by the GActivity
	 * @param listener the listener for the activity
	 * @throws Exception
	 */
	public static void putShare(String customId, GUser user, final PutShareAsyncTask.IPutShareListener listener) throws Exception {
		
		new PutShareAsyncTask(customId, user, listener).execute();
	}
	
	
	
	/**
	 * Create a device
	 * @param modelId the model ID of the device
	 * @param serialNumber the serial number of the device
	 * @param firmwareId the firmware ID of the device
	 * @param user the user owning the device
	 * @param listener the listener for the device creation
	 * @throws Exception
	 */
	public static void putCreateDevice(String modelId, String serialNumber, String firmwareId,
			GUser user, final PutCreateDeviceAsyncTask.IPutCreateDeviceListener listener) throws Exception {
		
		new PutCreateDeviceAsyncTask(modelId, serialNumber, firmwareId, user, listener).execute();
	}
	
	
	
	/**
	 * Get the devices of a user
	 * @param user the user owning the devices
	 * @param listener the listener for the devices
	 * @throws Exception
	 */
	public static void getDeviceUser(GUser user, final GetDeviceUserAsyncTask.IGetDeviceUserListener listener) throws Exception {
		
		new GetDeviceUserAsyncTask(user, listener).execute();
	}
	
	/**
	 * Get the reference firmwares
	 * @param user the current user
	 * @param referenceFirmwares the listener for the firmwares
	 * @throws Exception
	 */
	public static void getReferenceFirmwares(GUser user, final GetReferenceFirmwaresAsyncTask.IGetReferenceFirmwares referenceFirmwares) throws Exception {
		
		new GetReferenceFirmwaresAsyncTask(user, referenceFirmwares).execute();
	}
	
	
	/**
	 * Smooth a list of points
	 * @param listPoint the points to smooth
	 * @return the points smoothed
	 */
	private static ArrayList<GPoint> smooth(ArrayList<GPoint> listPoint) {
		return DataUtils.smoothDataPoint(listPoint, DEFAULT_DELTA);
	}
	
	/**
	 * Reduce the number of point of the tracks in two conditions :
	 * the total of point per track must be lower than the constant #MAX_POINT_PER_HOUR
	 * and the number of points must be minimize (depends of the --tolerance)
	 * @param tracks the tracks to reduce
	 * @return the tracks with his number of points reduced
	 */
	private static GTrack reduce(GTrack tracks) {
		GTrack trackReduced = new GTrack();

		// A track that already has MAX_POINT_PER_HOUR points or fewer is returned as is, sharing
		// the same point list.
		if (tracks.getListPoint().size() > MAX_POINT_PER_HOUR) {
			double gpsTolerance = DEFAULT_TOLERANCE_GPS;
			trackReduced.setListPoint(DataUtils.reduceGpsWithTolerance(tracks.getListPoint(), gpsTolerance));

			// The tolerance grows by one step on each pass and each pass reduces the previous
			// result, so with steps of 0.00001 the third pass uses 0.00003.
			while (trackReduced.getListPoint().size() > MAX_POINT_PER_HOUR) {
				gpsTolerance += DEFAULT_TOLERANCE_GPS;
				trackReduced.setListPoint(DataUtils.reduceGpsWithTolerance(trackReduced.getListPoint(), gpsTolerance));
			}
		} else {
			trackReduced.setListPoint(tracks.getListPoint());
		}

		return trackReduced;
	}

	/**
	 * Reduce the number of point of the Gvalue data
	 * @param listPoint the points to reduce
	 * @return the points reduced
	 */
	private static ArrayList<GPoint> reduce(ArrayList<GPoint> listPoint) {
		double tolerance = DEFAULT_TOLERANCE_DATA;
		
		// Data lists use a tolerance step of 1 instead of the GPS step, because their values are
		// stored in the latitude field.
		if (listPoint.size() > MAX_POINT_PER_HOUR) {
			
			listPoint = DataUtils.reduceGpsWithTolerance(listPoint, tolerance);
			while (listPoint.size() > MAX_POINT_PER_HOUR) {
				tolerance += DEFAULT_TOLERANCE_DATA;
				listPoint = DataUtils.reduceGpsWithTolerance(listPoint, tolerance);
			}
		} 
		
		return listPoint;
	}
	
	/**
	 * Recreate the Measure list (GValue)
	 * @return the new list of Measure (reduced)
	 */
	private static SparseArray<ArrayList<GValue>> recreateMeasureList() {
		SparseArray<ArrayList<GValue>> mapMeasures = new SparseArray<ArrayList<GValue>>();

		// Speed is added first and replaces any entry at its time; the other types are appended to
		// existing entries.
		for (GPoint point : mListSpeed) {
			ArrayList<GValue> listValue = new ArrayList<GValue>();
			// The cast to int drops any fraction that smoothing added to the value.
			listValue.add(new GValue(ProtocolUtils.CURRENT_SPEED, (int)point.getLatitude()));
			mapMeasures.put(point.getElapsedTime(), listValue);
		}
	

		addValueToMapMeasure(mListHr, mapMeasures, ProtocolUtils.CURRENT_HR);
		addValueToMapMeasure(mListCal, mapMeasures, ProtocolUtils.CALORIES_BURN);
		addValueToMapMeasure(mListCad, mapMeasures, ProtocolUtils.CURRENT_CADENCE);
		addValueToMapMeasure(mListLap, mapMeasures, ProtocolUtils.LAP);
		addValueToMapMeasure(mListDistance, mapMeasures, ProtocolUtils.DISTANCE);

		return mapMeasures;
	}
	
	/**
	 * Populates a map of measured values.
	 * @param listPoint the list of points to add
	 * @param map a map to recreate the list of GValue and the GActivity
	 * @param valueId the id of the Gvalue
	 */
	private static void addValueToMapMeasure(ArrayList<GPoint> listPoint, SparseArray<ArrayList<GValue>> map, int valueId) {
		// A time that appears twice in the same list adds two GValues with the same id to that
		// entry.
		for (GPoint point : listPoint) {
			// if key already exist in the map
			if (map.get(point.getElapsedTime()) != null) {
				map.get(point.getElapsedTime()).add(new GValue(valueId, (int)point.getLatitude()));
			} else {
				ArrayList<GValue> listValue = new ArrayList<GValue>();
				listValue.add(new GValue(valueId, (int)point.getLatitude()));
				map.put(point.getElapsedTime(), listValue);
			}
		}
	}

	/**
	 * Initialize GValue lists (speed, heart rate, calories...) from activity.
	 * @param activity the GActivity to send
	 */
	private static void initList(GActivity activity) {
		List<GMeasure> listMeasure = activity.getDataStreams().getMeasures();

		mListSpeed = new ArrayList<GPoint>();
		mListHr = new ArrayList<GPoint>();
		mListCal = new ArrayList<GPoint>();
		mListCad = new ArrayList<GPoint>();
		mListLap = new ArrayList<GPoint>();
		mListDistance = new ArrayList<GPoint>();

		for (GMeasure measure : listMeasure) {
			List<GValue> listValue = measure.getListValue();
			int elapsedTime = measure.getElapsedTime();
			for (GValue value :  listValue) {
				// the measured value is kept in the latitude field of the point
				GPoint point= new GPoint(elapsedTime, value.getValue(), elapsedTime, 0);
				int valueId = value.getId();
				// Value ids other than those listed are dropped and do not reach the sent
				// activity.
				switch(valueId) {
				case ProtocolUtils.CURRENT_HR:
					mListHr.add(point);
					break;
				case ProtocolUtils.CALORIES_BURN:
					mListCal.add(point);
					break;
				case ProtocolUtils.CURRENT_CADENCE:
					mListCad.add(point);
					break;
				case ProtocolUtils.LAP:
					mListLap.add(point);
					break;
				case ProtocolUtils.DISTANCE:
					mListDistance.add(point);
					break;
				case ProtocolUtils.CURRENT_SPEED:
					mListSpeed.add(point);
				}
			}
		}

	}
	
	
	/**
	 * Get GUser measures
	 * @param user : Current GUser 
	 * @param listener
	 * @throws Exception
	 */
	
	public static void getUserMeasures(GUser user, int max, final GetUserMeasuresAsyncTask.IGetUserMeasuresListener listener) throws Exception {
		
		new GetUserMeasuresAsyncTask(user, max, listener).execute();
	}
	
	/**
	 * Get Last User Measure
	 * @param user : Current GUser 
	 * @param listener
	 * @throws Exception
	 */
	
	public static void getLastUserMeasure(GUser user, int max, final GetUserMeasuresAsyncTask.IGetUserMeasuresListener listener) throws Exception {
		
		// Same request as getUserMeasures; the caller sets how many measures are returned through
		// max.
		new GetUserMeasuresAsyncTask(user, max, listener).execute();
	}
	
	
	/**
	 * Get GUser profile
	 * @param user : Current GUser
	 * @param listener
	 * @throws Exception
	 */
	
	public static void getUserProfil(GUser user, final GetUserProfileAsyncTask.IGetUserProfileListener listener) throws Exception {
		
		new GetUserProfileAsyncTask(user, listener).execute();
	}
	
	
	/**
	 * Post GUser measure
	 * @param user   : Current GUser
	 * @param unitId : The unit id of the measure
	 * @param value  : The value of the measure
	 * @param date   : The date of the measure
	 * @param listener
	 * @throws Exception
	 */
	public static void postUserMeasure(GUser user, String unitId, String value, String date, final PostUserMeasuresAsyncTask.IPostUserMeasuresListener listener) throws Exception {
		
		new PostUserMeasuresAsyncTask(unitId, value, date, user, listener).execute();
	}
		
	
	
}
