package com.pririlio.onconnect.apiexternal.builder;

import android.content.Context;

import com.pririlio.onconnect.apiexternal.ExternalAPI;
import com.pririlio.onconnect.apiexternal.ExternalAPI.OnConnectionListener;
import com.pririlio.onconnect.apiexternal.data.adapter.APIDataAdapter;
import com.pririlio.onconnect.apiexternal.data.builder.APIDataBuilder;
import com.pririlio.onconnect.apiexternal.data.builder.APIDataBuilderGPX;
import com.pririlio.onconnect.apiexternal.data.converter.APIDataConverter;
import com.pririlio.onconnect.apiexternal.data.converter.APIDataConverterFile;
import com.pririlio.onconnect.apiexternal.data.model.APIActivityType;
import com.pririlio.onconnect.apiexternal.data.type.APIDataTypeSender;
import com.pririlio.onconnect.apiexternal.data.type.APIDataTypeSender.APIDataStream;
import com.pririlio.onconnect.apiexternal.data.type.APIDataTypeSender.APIDataType;
import com.pririlio.onconnect.apiexternal.exceptions.APIBuilderException;

/**
 * T is the concrete builder type returned by the fluent setters; U is the ExternalAPI built by
 * build().
 */
public abstract class APIBuilder<T,U> {

	/**
	 * Android Context
	 */
	protected Context context;
	
	/**
	 * DataAdapter to transform data to APIActivity
	 * 
	 * @see APIDataAdapter
	 */
	protected APIDataAdapter dataAdapter;

	/**
	 * Builds the data (GPX etc ..) from the APIActivity
	 * 
	 * @see APIDataBuilder
	 */
	protected APIDataBuilder dataBuilder;
	
	/**
	 * Data type that the external API will receive
	 */
	protected APIDataTypeSender dataTypeSender;
	
	/**
	 * Data type of data that will be send to the external API
	 */
	protected APIDataType dataType;
	
	/**
	 * Build data, which are set in {@link ExternalAPI#send(Object, ExternalAPI.OnConnectionListener)}, to the correct form before send it to the external API
	 * 
	 * @see APIDataConverter
	 */
	protected APIDataConverter dataConverter;

	/**
	 * DEBUG
	 */
	protected boolean DEBUG = false;
	
	/**
	 * Activity types of the external API
	 */
	protected APIActivityType activityType;
	
	protected OnConnectionListener connectionListener;
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	public Context getContext() {
		return context;
	}
	
	/**
	 * Set up data adapter
	 * 
	 * @param	dataAdapter
	 * @return	APIBuilder
	 */
	@SuppressWarnings("unchecked")
	public T setDataAdapter(APIDataAdapter dataAdapter) {
		this.dataAdapter = dataAdapter;

		return returnThis();
	}
	
	/**
	 * Return dataAdapter
	 */
	public APIDataAdapter getDataAdapter() {
		return dataAdapter;
	}
	
	/**
	 * Return dataConverter
	 */
	public APIDataConverter getDataConverter() {
		return dataConverter;
	}
	
	/**
	 * Enable or disable DEBUG
	 */
	@SuppressWarnings("unchecked")
	public T setDebug(boolean DEBUG) {
		this.DEBUG = DEBUG;
		return returnThis();
	}
	
	public boolean isDebug() {
		return DEBUG;
	}
	
	/**
	 * Get default onConnectionListener
	 */
	public OnConnectionListener getConnectionListener() {
		return connectionListener;
	}

	/**
	 * Set up default onConnectionListener
	 */
	@SuppressWarnings("unchecked")
	public T setConnectionListener(OnConnectionListener connectionListener) {
		this.connectionListener = connectionListener;
		return returnThis();
	}
	
	/**
	 * Set up data type to send to the external APi<br>
	 * <br>
	 * <b>Warning:</b>If the data type used needs to be built before sending data to the external API <br>
	 * you need to add it in this method in order for dataBuilder not to be null.
	 */
	@SuppressWarnings("unchecked")
	public T setDataType(APIDataType dataType) throws APIBuilderException {
		this.dataType = dataType;
		
		/* Data types that need a data builder (see above warning) */
		switch(dataType) {
		case GPX:
			if(this.dataAdapter != null) {
				this.dataBuilder = new APIDataBuilderGPX(getDataAdapter());
			}else {
				// Order matters: setDataAdapter must be called before setDataType, because the GPX
				// builder captures the adapter at this point.
				throw new APIBuilderException("You must set the APIDataAdapter before set the APIDataType");
			}
			break;
		default:
			break;
		}
		
		// dataTypeSender must be set, as the Strava builder does in its constructor, before this
		// is called, or this line throws a NullPointerException.
		APIDataStream stream = dataTypeSender.getStreamByType(dataType);
		
		switch(stream) {
		case FILE:
			// Uses the context held at this moment, so setContext must be called before
			// setDataType.
			this.dataConverter = new APIDataConverterFile(context);
			((APIDataConverterFile)dataConverter).setExtension(dataType.toString());
			break;
		default:
			break;
		}
		
		
		return returnThis();
	}
	
	/**
	 * Return dataType
	 */
	public APIDataType getDataType() {
		return dataType;
	}
	
	/**
	 * Return dataBuilder
	 */
	public APIDataBuilder getDataBuilder() {
		return dataBuilder;
	}
	
	/**
	 * Return activityType used
	 */
	public APIActivityType getActivityType() {
		return activityType;
	}
	
	/**
	 * Return dataTypeSender built for the external APi
	 */
	public APIDataTypeSender getDataTypeSender() {
		return dataTypeSender;
	}
	
	/**
	 * Lets the shared setters return the concrete subclass so chained calls keep their type.
	 */
	public abstract T returnThis();
	public abstract U build() throws APIBuilderException;
}
