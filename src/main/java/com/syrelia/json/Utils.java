/*
 * Static helpers: copy one stream into another, rewrite terms with ampersands for API requests,
 * and build a codec argument from the application's preferred video codec.
 */
package com.syrelia.json;

import com.fenberen.core.FenberenApplication;

import java.io.InputStream;
import java.io.OutputStream;

public class Utils {
	
	public static void CopyStream(InputStream is, OutputStream os) {
		final int buffer_size = 1024;
		try {
			byte[] bytes = new byte[buffer_size];
			for (;;) {
				// Copies 1024-byte chunks until read returns -1; any exception silently ends the
				// copy, and neither stream is closed.
				int count = is.read(bytes, 0, buffer_size);
				if (count == -1)
					break;
				os.write(bytes, 0, count);
			}
		} catch (Exception ex) {
		}
	}
	
	public static String cleanTermForApiCall(String term){
		//replace ampersands with a dash when creating urls to call the Fenberen API
		String cleanTerm;

		if(term.contains("&")){
			cleanTerm = term.replace("&", "-").toLowerCase();
		}
		else{
			cleanTerm = term;
		}

		return cleanTerm;

	}
	
	public static String cleanTerm(String term){

		if(term.equalsIgnoreCase("R&b") || term.equalsIgnoreCase("r-b")){
			return "R & B";
		}
		
		return term;

	}
	
	public static String getCodec(FenberenApplication q) {
		return ",codec:" + q.preferredVideoCodec;
	}
}
