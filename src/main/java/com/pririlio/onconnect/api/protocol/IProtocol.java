package com.pririlio.onconnect.api.protocol;

import com.pririlio.onconnect.api.GUser;
import com.pririlio.onconnect.api.IGActivityDevice;
import com.pririlio.onconnect.api.activity.GActivity;
import com.pririlio.onconnect.api.connectivity.IConnectivity;
import com.pririlio.onconnect.api.device.GDeviceInfo;

import java.io.Serializable;

/**
 * Represent one versionned communication protocol.
 */
public interface IProtocol extends Serializable {
	
    /**
     * Get header list
     * 
     * @param connectivity Protocol connectivity
     * @param listener Invocation
     * @return - true if get header list process is in sucess case
     */
	boolean getHeaderList(IConnectivity connectivity, IGActivityDevice.IGetHeaderListener listener);

	/**
	 * Get an activity
	 * 
	 * @param connectivity : Protocol connectivity
	 * @param activity : Activity to get
	 * @param listener : get activity listener
	 */
    boolean getActivity(IConnectivity connectivity, GActivity activity, IGActivityDevice.IGetActivityListener listener);

    /**
     * Delete one activity
     * @param connectivity
     * @param activity
     * @param listener
     */
    boolean delete(IConnectivity connectivity, GActivity activity, IGActivityDevice.IDeleteActivityListener listener);
    
    /**
     * Delete all activities
     * @param connectivity
     * @param listener
     */
    boolean deleteAllActivity(IConnectivity connectivity, IGActivityDevice.IDeleteActivityListener listener);
    
    /**
     * Cancel the current operation
     */
    void cancelOperation();
    
    /**
     * Get settings
     */
    boolean getSettings(IConnectivity connectivity, GDeviceInfo device, IGActivityDevice.IGetSettingsListener listener);
    
    /**
     * Get the protocol name
     */
    String getName();
    
    /**
     * Get the protocol type
     */
    int getType();

    /** 
     * Put the order to disconnect the device
     * @return true if successfully transmitted, else false
     */
    public boolean putDisconnect(IConnectivity connectivity);
    
    /** 
     * Update the fast fix.
     */
    boolean updateFastFix(IConnectivity connectivity, byte[] data, IGActivityDevice.IUpdateFastFixListener listener);
    
    /** 
     * Put Time to device onConnect
     * @return true if successfully transmitted, else false
     */
     public boolean putTime(IConnectivity connectivity);    
  
     
    /** 
     * Put the user name.
     * @param profil : Profile id
     * @param firstName : First name
     */
     public boolean putUserName(IConnectivity connectivity, String profil, String firstName);    
     
      /** 
     * Put the XOR result.
     * @param xor : XOR result
     */
     public boolean putXorResult(IConnectivity connectivity, String xor);
    
    /** 
     * Put the broadcast id of the account
     * @param connectivity : Connectivity used to send data
     * @param deviceInfo : Device info
     * @param user : User info
     */
     public boolean putBroadcastIdAccount(IConnectivity connectivity, GDeviceInfo deviceInfo, GUser user);
 
	/**
	 * envoi des infos utilisateur au moment du binding sur onConnect
	 * 
	 * @param connectivity
	 * @param profil
	 * @param age
	 * @param height
	 * @param gender
	 */
	public boolean putUserInformation(IConnectivity connectivity, String profil,
			int age, int height, int gender);
    
	/**
	 * Unbind the user
	 * @param connectivity
	 * @param identifier 
	 */
	 public boolean unbindUser(IConnectivity connectivity, String identifier);
    
	/**
	 * Unbind the user
	 * @param connectivity
	 * @param userId 
	 */
	 public boolean unBindUser(IConnectivity connectivity, String userId);
	  
    /** 
     * Wait operation.
     */
    void waitOperation();
    
    /**Disconnection device and remove device from bonding list
     */
    boolean isDisconnectingDevice();
    

    
}
