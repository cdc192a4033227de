/*
 * Encodes a byte array as standard Base64 text: each three input bytes become four alphabet
 * characters, and a short final group is padded with '='.
 */
package beldatro.android.utils;

import java.io.UnsupportedEncodingException;

public class Base64Encoder {

	/**
	 * Maps each 6-bit value (0 to 63) to its Base64 character.
	 */
	private static final byte[] ENCODE = {
		    (byte)'A', (byte)'B', (byte)'C', (byte)'D', (byte)'E', (byte)'F', (byte)'G', (byte)'H',
		    (byte)'I', (byte)'J', (byte)'K', (byte)'L', (byte)'M', (byte)'N', (byte)'O', (byte)'P',
		    (byte)'Q', (byte)'R', (byte)'S', (byte)'T', (byte)'U', (byte)'V', (byte)'W', (byte)'X',
		    (byte)'Y', (byte)'Z', (byte)'a', (byte)'b', (byte)'c', (byte)'d', (byte)'e', (byte)'f',
		    (byte)'g', (byte)'h', (byte)'i', (byte)'j', (byte)'k', (byte)'l', (byte)'m', (byte)'n',
		    (byte)'o', (byte)'p', (byte)'q', (byte)'r', (byte)'s', (byte)'t', (byte)'u', (byte)'v',
		    (byte)'w', (byte)'x', (byte)'y', (byte)'z', (byte)'0', (byte)'1', (byte)'2', (byte)'3',
		    (byte)'4', (byte)'5', (byte)'6', (byte)'7', (byte)'8', (byte)'9', (byte)'+', (byte)'/'
		  };
	

	public static String toEncode(byte[] input) {
		
		int length = input.length;
	    int outputLength = 0;
		int index = 0;
	    int outputIndex = 0;
	    int tempValue = -1;
	    int taillength = 0;
	    
	    // Each full or partial three-byte group takes four output bytes; for example, 5 input
	    // bytes give 1*4 = 4, plus 4 for the 2-byte tail, so 8.
	    outputLength = (length/3) * 4;
	    taillength = length % 3;
	    
	    if( taillength > 0) {
	    	outputLength = outputLength + 4;
	    }
	    
	    byte[] output = new byte[outputLength];
	    
	    while(index + 3 <= length) {
	    	// Packs three bytes into 24 bits, masking with 0xff so negative bytes don't
	    	// sign-extend, then splits them into four 6-bit indices.
	    	tempValue = ((input[index] & 0xff) << 16) | ((input[index + 1] & 0xff) << 8) | ((input[index + 2] & 0xff));
	        output[outputIndex] = ENCODE[(tempValue >> 18) & 63];
	        output[outputIndex + 1] = ENCODE[(tempValue >> 12) & 63];
	        output[outputIndex + 2] = ENCODE[(tempValue >> 6) & 63];
	        output[outputIndex + 3] = ENCODE[tempValue & 63];
	        index += 3;
	        outputIndex += 4;
		}
	    
	    tempValue = 0;
	    
	    if((taillength) == 1) {
	    	// One leftover byte shifted left by 4 fills 12 bits, so two characters; for example,
	    	// 0xFF becomes 0xFF0, giving indices 63 and 48.
	    	tempValue = ((input[index++] & 0xff) << 4);
	    	output[outputIndex++] = ENCODE[(tempValue >> 6) & 63];
	    	output[outputIndex++] = ENCODE[tempValue & 63];
	    	output[outputIndex++] = (byte) '=';
	    	output[outputIndex++] = (byte) '=';
	    } else if((taillength) == 2) {
	    	// Two leftover bytes fill 18 bits, so three characters and one '='.
	    	tempValue = ((input[index++] & 0xff) << 10) | ((input[index++] & 0xff) << 2);
	    	output[outputIndex++] = ENCODE[(tempValue >> 12) & 63];
	    	output[outputIndex++] = ENCODE[(tempValue >> 6) & 63];
	    	output[outputIndex++] = ENCODE[tempValue & 63];
	    	output[outputIndex++] = (byte) '=';
	    }
	    String returnStrung = null;
	    try {
	    	returnStrung = new String(output, "US-ASCII");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	    return returnStrung;
	}
}
