/*
 * Maps between file extensions and MIME types using the platform MimeTypeMap, with a few
 * hard-coded fallbacks for compression and source-text formats. It also sorts a MIME type into an
 * SEIMMessage message type by its top-level part.
 */
package com.solveren.im.utils;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.solveren.im.entry.SEIMMessage;

import java.util.HashMap;
import java.util.Map;

public class MimeTypeUtil {
    
    /** 
     * 根据文件扩展名获取对应的MimeType 
     */  
    public static String getMimeType(String ext) {  
        if (TextUtils.isEmpty(ext)) {  
            return "";  
        }  
  
        // Lowercasing first makes "GZ" and "gz" reach the same platform entry and the same
        // fallback.
        ext = ext.toLowerCase();  
  
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);  
        // Fallbacks apply only when the platform has no mapping; for any other unknown extension
        // the platform's null result is returned as is.
        if (TextUtils.isEmpty(mimeType)) {  
            if (ext.equals("gz")) {  
                mimeType = "application/x-gzip";  
            } else if (ext.equals("bz")) {  
                mimeType = "application/x-bzip";  
            } else if (ext.equals("bz2")) {  
                mimeType = "application/x-bzip2";  
            } else if (ext.matches("java|php|c|cpp|xml|py|log")) {  
                mimeType = "text/plain";  
            }  
        }  
  
        return mimeType;  
    }  
    
    /** 
     * 根据mimeType返回对应的文件扩展名 
     */  
    public static String getExtension(String mimeType) {  
        if (TextUtils.isEmpty(mimeType)) {  
            return "";  
        }  
  
        mimeType = mimeType.toLowerCase();  
  
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);  
        // Only the three compression types have reverse fallbacks; text/plain gets no extension
        // from this list.
        if (TextUtils.isEmpty(ext)) {  
            if (mimeType.equals("application/x-gzip")) {  
                ext = "gz";  
            } else if (mimeType.equals("application/x-bzip")) {  
                ext = "bz";  
            } else if (mimeType.equals("application/x-bzip2")) {  
                ext = "bz2";  
            }  
        }  
  
        return ext;  
    }  
    
    /**
     * Keys are top-level MIME types; any top-level type not listed here, such as text or
     * application, is classified as a file message.
     */
    private static Map<String, Integer> mimeTypeMap = new HashMap<String, Integer>(); 
    
    static {
    	mimeTypeMap.put("audio", SEIMMessage.MSG_TYPE_VOICE);//音频
    	mimeTypeMap.put("image", SEIMMessage.MSG_TYPE_IMAGE);//图片
    	mimeTypeMap.put("video", SEIMMessage.MSG_TYPE_VIDEO);//视频
    }
    
    
    /** 根据mimeType的主类型返回消息类型，未知类型按文件(5)处理 */
    public static int convertToCmType(String mimeType) {
    	if(TextUtils.isEmpty(mimeType)) {
    		return SEIMMessage.MSG_TYPE_FILE;
    	}
    	String preExtension = null;
    	String[] array = mimeType.split("/");
    	if(array != null) {
    		// Only the part before the first slash is used, so "image/png" gives "image" and then
    		// MSG_TYPE_IMAGE. The lookup is case-sensitive, so "Image/png" falls through to
    		// MSG_TYPE_FILE.
    		preExtension = array[0];
    		if(mimeTypeMap.containsKey(preExtension)) {
    			return mimeTypeMap.get(preExtension);
    		} else {
    			return SEIMMessage.MSG_TYPE_FILE;
    		}
    	}
    	return SEIMMessage.MSG_TYPE_FILE;
    }
}
