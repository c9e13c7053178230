package com.pririlio.onconnect.apiexternal.data.converter;

import android.content.Context;

import com.pririlio.onconnect.apiexternal.exceptions.DataConverterFileException;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Writes data to a private app file named "StravaFile.<extension>" and returns it as a File.
 */
public class APIDataConverterFile implements APIDataConverter<File>{

    /*    ATTRIBUTES    */
    private static final String FILE_NAME = "StravaFile";
    /**
     * Must be set, non-blank, before init(), or init() throws.
     */
    private String extension;
    private Context mContext;

    /*    CONSTRUCTORS    */
    public APIDataConverterFile(Context context){
        this.mContext = context;
    }
    public APIDataConverterFile(Context context, String extension){
        this(context);
        this.extension = extension;
    }

    /*    METHODS    */
    /**
     * Getter for the extension attribute
     * @return The extension
     */
    public String getExtension() {
        return extension;
    }

    /**
     * Setter for the extension attribute
     * @param extension The extension
     */
    public void setExtension(String extension) {
        this.extension = extension;
    }

    /**
     * Get the full file name
     * @return The file name
     */
    public String getFileName(){
        // With extension "gpx" this yields "StravaFile.gpx"; with a null extension it yields
        // "StravaFile.null".
        return FILE_NAME + "." + extension;
    }

    @Override
    public void init(String data) throws Exception {
        // Fails before any file is opened, so a missing extension leaves no partial file.
        checkData();

        // Push the data to a private file
        FileOutputStream outputStream = mContext.openFileOutput(getFileName(), Context.MODE_PRIVATE);
        // Encodes with the platform default charset; MODE_PRIVATE overwrites any earlier file of
        // the same name.
        try {
            outputStream.write(data.getBytes());
        } finally {
            // Also reached if write() throws, so the stream is closed on that path too.
            outputStream.close();
        }
    }

    @Override
    public File get() throws Exception {
        // Only builds the path; the file exists only after a successful init().
        return new File(mContext.getFilesDir(), getFileName());
    }

    @Override
    public void clean() throws Exception {
        // Delete the file
        File file =new File(mContext.getFilesDir(), getFileName());
        // The boolean result is ignored, so a missing file is not an error.
        file.delete();
    }

    /*    PRIVATE METHODS    */

    /**
     * Check if the class is in a state allowing the data conversion
     * @throws Exception Throw an exception if the file extension is not define
     */
    private void checkData() throws Exception{
        // Check if the extension is defined
        if(extension == null || extension.trim().isEmpty()){
            // Thrown for both a null and a whitespace-only extension.
            throw new DataConverterFileException(
                    "No extesion is defined for the file converter");
        }
    }
}
