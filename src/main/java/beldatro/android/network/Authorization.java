/*
 * Asks a map tile server whether an app may use the map, and turns the answer into an int result
 * code and a user-facing message. Both getMapAuthorization overloads build a GET query and open it
 * through CommonUtils. They stream the reply through an XmlPullParser and take the code attribute
 * of a Result element; any failure along the way is reported as RESULT_CODE_NETWORK_FAIL.
 * getErrorMessage then maps a code to one of the message fields.
 */
package beldatro.android.network;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import beldatro.android.utils.Base64Encoder;
import beldatro.android.utils.CommonUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Authorization 
{
	/**
	 * Codes 0 to 3 are parsed directly from the server's Result code attribute, so these values
	 * must match what the server sends; -1 is produced only locally, when no code could be read.
	 */
	public static final int RESULT_CODE_SUCCESS = 0;		//인증 성공
	public static final int RESULT_CODE_USERKEY_NOT_FOUND = 1;	//UserKey가 입력되지 않음
	public static final int RESULT_CODE_AUTHORIZATION_FAIL = 2;	//인증 실패
	public static final int RESULT_CODE_NETWORK_FAIL = -1;		//인증 서버 연결 실패
	public static final int RESULT_CODE_UNKNOWN_ERROR = 3;		//알수 없는 오류 발생
	
	/**
	 * These are instance fields, not static ones, so getErrorMessage needs an object such as
	 * getInstance().
	 */
	public final String RESULT_MESSAGE_NETWORK_FAIL = "네트워크 상태가 좋지 않습니다. 잠시후 다시 시도해 주세요";
	public final String RESULT_MESSAGE_USERKEY_NOT_FOUND = "UserKey를 입력해 주세요";
	public final String RESULT_MESSAGE_AUTHORIZATION_FAIL = "인증에 실패하였습니다. UserKey를 확인해 주세요";
	public final String RESULT_MESSAGE_UNKNOWN_ERROR = "알수 없는 오류가 발생하였습니다. 잠시후 다시 시도해 주세요";
	
	private static Authorization instance = null;

	/**
	 * Authorization클래스의 싱글톤 메소드
	 * <pre>
	 * Authorization 클래스에 대한 인스턴스를 반환함
	 * </pre>
	 * @return Authorization 클래스의 인스턴스
	 */
	public static Authorization getInstance()
	{
		// Creates the shared instance on the first call; every later call returns that same
		// object.
		if(instance == null) {
			instance = new Authorization();
		}
		return instance;
	}

	/**
	 * 지도 인증 받기
	 * @param appID 발급받은 Application ID값
	 * @param UserKey 발급받은 User Key값
	 * @return 인증 성공 : 0, UserKey 없음 : 1, 인증 실패 : 2, 알수 없는 오류 : 3, 서버 연결 실패 : -1
	 */
	public int getMapAuthorization(String appID, String UserKey)
	{
		// AppID와 UserKey 합치기
		String keyString = appID + ":" + UserKey;
		
		// 합쳐진 키값을 Base64로 인코딩하기
		String base64encodedKey = Base64Encoder.toEncode(keyString.getBytes());
		
		// 인증 URL
		StringBuilder url = new StringBuilder("http://tile-auth.example/TileResource/AuthSDK.jsp");
		url.append("?");
		// The key sent here is appID and UserKey joined as appID:UserKey and then Base64-encoded,
		// so app "a" with key "b" sends the encoding of "a:b".
		url.append("userKey=").append(base64encodedKey).append("&");
		url.append("osType=").append("2");
		
		HttpURLConnection urlConn = null;
		String result = null;
		InputStream input;
		try{
			// The connection is kept in urlConn so that the finally block can disconnect it
			// whether parsing succeeds or throws.
			urlConn = CommonUtils.getInputStream(url.toString());
			XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
			input = new BufferedInputStream(urlConn.getInputStream());
			xpp.setInput(input,"euc-kr");
			int eventType = xpp.getEventType();
			// Walks every event to the end of the document. If several Result elements appear, the
			// last one wins, and a Result without a code attribute sets result back to null.
			while(eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_TAG){
					String tag = xpp.getName();
					if(tag.equalsIgnoreCase("Result")) {
						result = xpp.getAttributeValue(null,"code");	
						
					}
				}
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		}finally{
			if(urlConn != null){
				urlConn.disconnect();
			}
		}
		
		int return_code;
		// A null result covers every failure: no connection, a parse error, or a reply with no
		// Result code. All of these become -1.
		if(result != null) {
			return_code = Integer.parseInt(result);;
		}
		else {
			return_code = RESULT_CODE_NETWORK_FAIL;
		}
		return return_code;
	}
	
	/**
	 * 지도 인증 받기
	 * @param UserKey 발급받은 User Key값
	 * @return 인증 성공 : 0, UserKey 없음 : 1, 인증 실패 : 2, 알수 없는 오류 : 3, 서버 연결 실패 : -1
	 */
	public int getMapAuthorization(String UserKey)
	{
		// 인증 URL
		StringBuilder url = new StringBuilder("http://tile-map.example/TileResource/Auth.jsp");
		url.append("?");
		// Unlike the two-argument overload, the key is sent exactly as given, with no appID and no
		// Base64 encoding.
		url.append("userKey=").append(UserKey).append("&");
		url.append("osType=").append("2");
		
		HttpURLConnection urlConn = null;
		String result = null;
		InputStream input;
		try{
			urlConn = CommonUtils.getInputStream(url.toString());
			XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
			input = new BufferedInputStream(urlConn.getInputStream());
			xpp.setInput(input,"euc-kr");
			int eventType = xpp.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT){
				if(eventType == XmlPullParser.START_TAG){
					String tag = xpp.getName();
					if(tag.equalsIgnoreCase("Result")) {
						result = xpp.getAttributeValue(null,"code");	
						
					}
				}
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			
		} catch (IOException e) {
			
		} catch (Exception e) {
			
		}finally{
			if(urlConn != null){
				urlConn.disconnect();
			}
		}
		
		int return_code;
		if(result != null) {
			return_code = Integer.parseInt(result);;
		}
		else {
			return_code = RESULT_CODE_NETWORK_FAIL;
		}
		return return_code;
	}
	
	/**
	 * 인증결과코드에 따른 메시지를 반환
	 * @param return_code -1~3 사이의 인증결과코드
	 * @return 인증결과코드에 해당하는 결과 메시지, 해당 메시지가 없으면 null
	 */
	public String getErrorMessage(int return_code) 
	{
		String result;
		switch(return_code) {
			case RESULT_CODE_USERKEY_NOT_FOUND :
				result = RESULT_MESSAGE_USERKEY_NOT_FOUND;
				break;
			case RESULT_CODE_AUTHORIZATION_FAIL :
				result = RESULT_MESSAGE_AUTHORIZATION_FAIL;
				break;
			case RESULT_CODE_NETWORK_FAIL :
				result = RESULT_MESSAGE_NETWORK_FAIL;
				break;
			case RESULT_CODE_UNKNOWN_ERROR :
				result = RESULT_MESSAGE_UNKNOWN_ERROR;
				break;
			// RESULT_CODE_SUCCESS and any code outside -1..3 land here, so a successful check
			// yields null rather than a message.
			default :
				result = null;
				break;
		}
		
		return result;
	}
}
