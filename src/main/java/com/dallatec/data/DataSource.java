/*
 * Names where ECG data comes from and builds an EcgDataReader for it: createReader picks the
 * reader constructor from sourceType and casts value to the matching type. The shown constructor
 * yields only the file-name kind. equals and hashCode treat file names case-insensitively and
 * compare the other kinds through value's own equals, so instances can act as set or map keys.
 */
package com.dallatec.data;

import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * 数据源：文件名、字节数组或输入流，用于创建 EcgDataReader
 *   
 */
public final class DataSource {
 
	SourceType sourceType = null;
    Object value;
    
    public DataSource(String filename) {
    	if(filename == null){
    		throw new NullPointerException();
    	}
        value = filename;
        
        sourceType = SourceType.fileName;
    }
    
	public final EcgDataReader createReader() throws IOException {
        EcgDataReader reader = null;
        // Returns null instead of a reader when either field is unset.
        if (value != null && this.sourceType != null) {
            switch (sourceType) {
            case fileName:
                reader = new EcgDataReader((String)value);
                break;
                
            case byteArray:
                reader = new EcgDataReader((byte[])value);
                break;
                
            case stream:
                reader = new EcgDataReader((InputStream)value);
                break;                
            }
        }
        return reader;
    }
	
    @Override
    public final boolean equals(Object other) {
        boolean res = false;
        if(other == null) return res;
        if(!(other instanceof DataSource)) return res;
        
        if(sourceType != ((DataSource)other).sourceType) return res;
        
        switch (sourceType) {
        case fileName:
            // File names compare case-insensitively, so "A.ECG" equals "a.ecg"; hashCode matches.
            if(((String)((DataSource)other).value).equalsIgnoreCase((String)value)){
                return true;
            }else{
                return false;
            }
                        
        case byteArray:
        case stream:
            // For a byte array this is Object.equals, which compares identity, so two arrays with
            // equal contents are unequal; hashCode likewise uses identity for them.
            if(((DataSource)other).value.equals(value)){
                return true;
            }else{
                return false;
            }              
        }
        return res;
    }

    @Override
    public final int hashCode() {
        if (sourceType != SourceType.fileName) return value.hashCode();
        // Each char as equalsIgnoreCase compares it, so names that differ in case hash alike.
        int h = 0;
        for (char c : ((String) value).toCharArray()) {
            // Example: "Ab" and "aB" both give 31*97+98 = 3105.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(c));
        }
        return h;
    }
    
    enum SourceType{
        fileName,              
        byteArray,            
        stream,
    }
}
