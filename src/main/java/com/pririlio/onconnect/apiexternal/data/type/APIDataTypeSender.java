package com.pririlio.onconnect.apiexternal.data.type;

import java.util.HashMap;
import java.util.Map;

/**
 * Describes which file formats an API accepts, how each is sent and its API-specific name.
 */
public abstract class APIDataTypeSender<T> {

    /*        ATTRIBUTES        */
    // Data types available and the response type
    protected Map<APIDataType, APIDataStream> typeAvailable;
    // Data Name for the API
    protected Map<APIDataType, T> typeSpecific;

    /*    CONSTURCTORS    */
    public APIDataTypeSender(){
        typeAvailable = new HashMap<>();
        typeSpecific = new HashMap<>();

        // Define the available data stream type
        defineDataTypeAvailable();
        // Both hooks run from the base constructor, before subclass field initializers, so they
        // may only use these two maps.
        defineSpecificDataType();
    }

    /*    ENUMS    */
    public enum APIDataStream{
        FILE,
        IN_MEMORY
    }

    public enum APIDataType {
        /**
         * toString() gives the lowercase value, such as "gpx", suitable as a file extension.
         */
        GPX("gpx"),
        FIT("fit"),
        TCX("tcx");

        private String rawValue;

        APIDataType(String rawValue) {
            this.rawValue = rawValue;
        }

        public String toString(){
            return rawValue;
        }
    }

    /*    GETTERS AND SETTERS    */
    public Map<APIDataType, APIDataStream> getTypeAvailable() {
        // Returns the live map, so callers can change the supported types.
        return typeAvailable;
    }

    public APIDataStream getStreamByType(APIDataType type) {
        // Null means the format is not supported by this API.
        return typeAvailable.get(type);
    }

    public Map<APIDataType, T> getTypeSpecific() {
        return typeSpecific;
    }

    public T getSpecificType(APIDataType type) {
        // Null for formats with no API-specific type.
        return typeSpecific.get(type);
    }

    /*    METHODS    */
    /**
     * Define the data type available and map to the data stream system
     */
    protected abstract void defineDataTypeAvailable();

    /**
     * Map each data type to its API-specific type
     */
    protected abstract void defineSpecificDataType();
}
