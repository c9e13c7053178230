package com.pririlio.onconnect.apiexternal.data.type;

import com.sweetzpot.stravazpot.upload.model.DataType;

/**
 * Strava sender: only GPX is supported, sent as a file.
 */
public class APIDataTypeSenderStrava extends APIDataTypeSender<DataType> {

    /*    CONSTURCTORS    */
    public APIDataTypeSenderStrava(){
        super();
    }

    /*    METHODS    */
    @Override
    protected void defineDataTypeAvailable() {
        // GPX is sent as a file
        typeAvailable.put(APIDataType.GPX, APIDataStream.FILE);
    }

    /**
     * Keep in step with defineDataTypeAvailable so each available format also has a Strava type.
     */
    @Override
    protected void defineSpecificDataType() {
        // GPX maps to the Strava GPX data type
        typeSpecific.put(APIDataType.GPX, DataType.GPX);
    }
}
