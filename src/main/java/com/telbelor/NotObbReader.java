/*
 * Reads named byte blobs from one packed file: a text header of alternating name and decimal
 * length lines, ended by an empty line, followed by the blobs' bytes back to back in header order.
 * The constructor parses the header into a map of relative offsets and lengths and records where
 * the header ends. getInputStream seeks past the header to an entry's offset and copies its bytes.
 */
package com.telbelor;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

public class NotObbReader {
	private class EntryInfo
	{
		   public long offset;
		   public long length;
	}
		
	private RandomAccessFile obbFile = null;
	private Map<String,EntryInfo> entries = new HashMap<String,EntryInfo>();
	private long globalOffset = 0;
	/**
	 * Reused for every read and only ever grown; the returned stream wraps it without copying, so
	 * a stream's bytes hold only until the next getInputStream call.
	 */
	private byte[] dataBuffer = new byte[2000000];
		 
	public NotObbReader(String obbFilePath)
	{
		try
		{
            Log.d("NE","NotObbReader - obbFilePath: " + obbFilePath);
			this.obbFile = new RandomAccessFile(obbFilePath , "r");
			this.readEntries();
		} catch(Exception e) {
			// The file is closed before it is dropped.
			try { if (this.obbFile != null) this.obbFile.close(); } catch (IOException c) { }
			// A null handle is what exists() and isValid() report as failure.
			this.obbFile = null;
            Log.e("NE",e.getMessage());
		}
    }
	
	public boolean exists()
	{
		return (this.obbFile != null);
	}

	public boolean isValid() {
        try {
            if (this.obbFile == null)
                return false;

            // Example: entries "a" of 10 bytes and "b" of 5 make a 10-byte header, so a matching
            // file is exactly 25 bytes long.
            long fileSize = this.globalOffset;
            for (Map.Entry<String, EntryInfo> entry : entries.entrySet()) {
                fileSize += entry.getValue().length;
            }
            Log.d("NotObbReader","NotObbReader - obbFilePath: " + this.obbFile.length() + "  :: " + fileSize);
            return (this.obbFile.length() == fileSize);
        }
        catch(Exception e) {

        }
        return false;
    }
	
	public InputStream getInputStream(final String entryName) {
        InputStream result = null;
        try {
			EntryInfo entryNfo = entries.get(entryName);
			if (entryNfo != null) {
                if (dataBuffer.length < entryNfo.length)
                    dataBuffer = new byte[(int) entryNfo.length];
                this.obbFile.seek(this.globalOffset + entryNfo.offset);
                this.obbFile.read(dataBuffer, 0,(int)(entryNfo.length));

                result = new ByteArrayInputStream(dataBuffer,0,(int)(entryNfo.length));
			}
        }
        catch(Exception e)
        {
            Log.e("NE",e.getMessage());
        }
		return result;
	}

    private void readEntries() throws  Exception,IOException {
        this.obbFile.seek(0);
        
        String entryName = "";
		long offset = 0;
		entryName = this.obbFile.readLine();
		while(!entryName.isEmpty())
		{
            EntryInfo entry = new EntryInfo();
            entry.length = Long.parseLong(this.obbFile.readLine(),10);
			entry.offset = offset;
			offset += entry.length;
            entries.put(entryName, entry);
            
            entryName = this.obbFile.readLine();
        }
			
		// Everything before this position is header, so offsets count from zero right after the
		// empty terminating line.
		this.globalOffset = this.obbFile.getFilePointer();
	}
	
	}
