/*
 * Runs one background pass that authorizes with the credentials from the settings map, loads
 * common resources, then fetches tile resource info for road, satellite, hybrid, traffic and
 * election maps into a single InitializeDataSet. The steps run in that order and the first failure
 * stops the pass. Every completed pass posts the data set to the handler with what 0, and the
 * receiver reads isSuccess to tell success from failure. If authorization fails twice, a what 1
 * message with the error text is posted before that what 0 message. Each step checks isInterrupted
 * first, so an interrupt from outside turns the next step into a failure.
 */
package beldatro.android.map;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;

import beldatro.android.network.Authorization;
import beldatro.android.network.xml.TileMapResourceInfo;
import beldatro.android.network.xml.TileMapResourceParser;
import beldatro.android.utils.CommonUtils;

/**
 * 인증 및 리소스를 받아오는 쓰레드
 * */
class InitializeThread extends Thread {
    Context context;
    String appID;
    String apiKey;
    String authType;
    Handler mHandler;
    InitializeDataSet initializeDataSet;

    /**
     * 생성자
     *
     * @param context Context
     * @param mapSetting 지도 설정
     * @param handler 핸들러
     * */
    InitializeThread(Context context, HashMap<String, String> mapSetting, Handler handler) {
        this.context = context;
        // Keys read are "appID", "userKey" and "authType"; an absent key leaves the field null,
        // and authType must be present because mapAuthorization calls equals on it.
        this.appID = mapSetting.get("appID");
        this.apiKey = mapSetting.get("userKey");
        this.authType = mapSetting.get("authType");
        this.mHandler = handler;
        this.initializeDataSet = new InitializeDataSet();
    }

    /**
     * (Non-Javadoc)
     * @see java.lang.Thread#run()
     * */
    @Override
    public void run() {
        // The body runs at most once: every path either breaks or calls interrupt(), which makes
        // this condition false; a thread interrupted before run starts skips the body and posts
        // nothing.
        while( !this.isInterrupted() ){
            boolean authorizationResult = mapAuthorization(appID, apiKey, authType, mHandler);
            if(!authorizationResult) {
                // The data set is marked failed before it is posted, so the handler sees isSuccess
                // false.
                interrupt();
                initializeDataSet.failInitialize();
                sendInitializeResult();
                break;
            }

            boolean getBaseResult = getMapBaseResource(initializeDataSet);
            if(!getBaseResult) {
                interrupt();
                initializeDataSet.failInitialize();
                sendInitializeResult();
                break;
            }

            boolean getTileResult = getTileResourceInfo(initializeDataSet);
            if(!getTileResult) {
                interrupt();
                initializeDataSet.failInitialize();
                sendInitializeResult();
                break;
            }

            // 성공이므로
            sendInitializeResult();
            // Ends the loop after a successful pass; isSuccess keeps its default true.
            interrupt();
        }
    }

    /**
     * 결과를 전송한다. (what 0 : 초기화 결과)
     * */
    private void sendInitializeResult() {
        // The same InitializeDataSet instance goes to the handler for both outcomes, carrying
        // whatever was stored before the failing step.
        mHandler.sendMessage(mHandler.obtainMessage(0, initializeDataSet));
    }

    /**
     * 모든 타일리소스를 받아온다.
     *
     * @param initializeDataSet InitializeDataSet
     * @return 성공여부
     * */
    private boolean getTileResourceInfo(InitializeDataSet initializeDataSet) {
        boolean returnValue;

        if(isInterrupted()) {
            return false;
        }

        // Resources load in a fixed order and stop at the first null result; types already loaded
        // stay stored in the data set.
        returnValue = parseBaseMapTileResource(KMap.ROAD_MAP, initializeDataSet);
        if(!returnValue) {
            return false;
        }

        returnValue = parseBaseMapTileResource(KMap.SATELLITE_MAP, initializeDataSet);
        if(!returnValue) {
            return false;
        }

        returnValue = parseBaseMapTileResource(KMap.HYBRID_MAP, initializeDataSet);
        if(!returnValue) {
            return false;
        }

        returnValue = parseExtensionMapTileResource(KMap.TRAFFIC_MAP, initializeDataSet);
        if(!returnValue) {
            return false;
        }

        returnValue = parseExtensionMapTileResource(KMap.ELECTION_MAP, initializeDataSet);
        if(!returnValue) {
            return false;
        }

        return true;
    }

    /**
     * 기본 타일리소스를 받아온다.
     *
     * @param mapType 지도 타입
     * @param initializeDataSet InitializeDataSet
     * @return 성공여부
     * */
    private boolean parseBaseMapTileResource(int mapType, InitializeDataSet initializeDataSet) {
        TileMapResourceParser xmlParser = new TileMapResourceParser(mapType);
        // A null result from the parser is the only failure signal this method checks.
        TileMapResourceInfo tileResourceInfo = xmlParser.getXMLData();

        if(tileResourceInfo == null) {
            return false;
        }

        initializeDataSet.setBaseTileResourceInfo(mapType, tileResourceInfo);
        return true;
    }

    /**
     * 추가 타일리소스를 받아온다.
     *
     * @param mapType 지도 타입
     * @param initializeDataSet InitializeDataSet
     * @return 성공여부
     * */
    private boolean parseExtensionMapTileResource(int mapType, InitializeDataSet initializeDataSet) {
        TileMapResourceParser xmlParser = new TileMapResourceParser(mapType);
        TileMapResourceInfo tileResourceInfo = xmlParser.getXMLData();

        if(tileResourceInfo == null) {
            return false;
        }

        initializeDataSet.setExtensionTileResourceInfo(mapType, tileResourceInfo);
        return true;
    }

    /**
     * 공통 리소스를 받아온다.
     *
     * @param initializeDataSet InitializeDataSet
     * @return 성공여부
     * */
    private boolean getMapBaseResource(InitializeDataSet initializeDataSet) {
        if(isInterrupted()) {
            return false;
        }

        // CommonUtils is stored before getBaseResource runs, so the data set holds it even when
        // that call fails.
        CommonUtils commonUtils = new CommonUtils();
        initializeDataSet.setCommonData(commonUtils);

        boolean getResourceResult = commonUtils.getBaseResource(context);
        if(!getResourceResult) {
            return false;
        }
        return true;
    }

    /**
     * 맵 인증 (최대 2회 시도, 실패시 what 1 로 오류 메시지 전송)
     *
     * @param appID 애플리케이션 아이디
     * @param apiKey API 키
     * @param authType 인증 타입
     * @param mHandler Handler
     * @return 성공여부
     * */
    private boolean mapAuthorization(String appID, String apiKey, String authType, Handler mHandler) {
        boolean authorizationResult = false;
        Authorization authorizer = Authorization.getInstance();
        // An interrupted thread fails here without sending the what 1 error message.
        if (isInterrupted()) return false;

        int result = -1;
        // Tries at most twice; a result of 0 is success, and only the second failure posts its
        // error text.
        for (int i = 0; i < 2; i++) {
            // "auth_common" authorizes with appID and apiKey; any other type uses apiKey alone.
            if (authType.equals("auth_common")) {
                result = authorizer.getMapAuthorization(appID, apiKey);
            }
            else {
                result = authorizer.getMapAuthorization(apiKey);
            }

            if (result == 0) {
                authorizationResult = true;
                break;
            }
            else {
                if (i == 1) {
                    mHandler.sendMessage(mHandler.obtainMessage(1, authorizer.getErrorMessage(result)));
                    authorizationResult = false;
                }
            }
        }
        return authorizationResult;
    }
}
