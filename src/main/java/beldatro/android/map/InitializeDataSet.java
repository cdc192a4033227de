package beldatro.android.map;

import beldatro.android.network.xml.TileMapResourceInfo;
import beldatro.android.utils.CommonUtils;

/**
 * 초기화시 필요한 데이터셋
 * */
class InitializeDataSet {
    CommonUtils commonUtils;
    TileMapResourceInfo roadMapTileResourceInfo;
    TileMapResourceInfo satelliteMapTileResourceInfo;
    TileMapResourceInfo hybridMapTileResourceInfo;
    TileMapResourceInfo trafficMapTileResourceInfo;
    TileMapResourceInfo electionMapTileResourceInfo;
    /**
     * Starts true. Only failInitialize changes it, and nothing sets it back.
     */
    boolean isSuccess = true;

    /**
     * 초기화를 실패 처리한다.
     * */
    public void failInitialize() {
        this.isSuccess = false;
    }

    /**
     * 초기화 성공여부를 반환한다.
     *
     * @return 초기화 성공 여부
     * */
    public boolean isSuccess() {
        return this.isSuccess;
    }

    /**
     * 공통으로 사용되는 리소스를 저장한다.
     *
     * @param data CommonUtils 인스턴스
     * */
    public void setCommonData(CommonUtils data) {
        this.commonUtils = data;
    }

    /**
     * 공통으로 사용되는 리소스를 반환한다.
     *
     * @return CommonUtils 인스턴스
     * */
    public CommonUtils getCommonData() {
        return this.commonUtils;
    }

    /**
     * 기본 지도 리소스 정보를 저장한다.
     *
     * @param type 지도 타입 (0 : 일반, 1 : 위성, 2 : 하이브리드)
     * @param tileMapResourceInfo TileMapresourceInfo
     * */
    public void setBaseTileResourceInfo(int type, TileMapResourceInfo tileMapResourceInfo) {
        switch (type) {
            case KMap.ROAD_MAP:
                this.roadMapTileResourceInfo = tileMapResourceInfo;
                break;
            case KMap.SATELLITE_MAP:
                this.satelliteMapTileResourceInfo = tileMapResourceInfo;
                break;
            case KMap.HYBRID_MAP:
                this.hybridMapTileResourceInfo = tileMapResourceInfo;
                break;
            default:
                break;
        }
    }

    /**
     * 기본 지도 리소스를 반환한다.
     *
     * @param type 지도 타입
     * @return TileMapResourceInfo
     * */
    public TileMapResourceInfo getBaseMapTileResourceInfo(int type) {
        TileMapResourceInfo returnResourceInfo = null;
        switch (type) {
            case KMap.ROAD_MAP:
                returnResourceInfo = roadMapTileResourceInfo;
                break;
            case KMap.SATELLITE_MAP:
                returnResourceInfo = satelliteMapTileResourceInfo;
                break;
            case KMap.HYBRID_MAP:
                returnResourceInfo = hybridMapTileResourceInfo;
                break;
            default:
                break;
        }
        return returnResourceInfo;
    }

    /**
     * 추가 지도 리소스 정보를 저장한다.
     *
     * @param type 지도 타입 (3 : 교통, 4 : 선거)
     * @param tileMapResourceInfo TileMapResourceInfo
     * */
    public void setExtensionTileResourceInfo(int type, TileMapResourceInfo tileMapResourceInfo) {
        switch (type) {
            case KMap.TRAFFIC_MAP:
                this.trafficMapTileResourceInfo = tileMapResourceInfo;
                break;
            case KMap.ELECTION_MAP:
                this.electionMapTileResourceInfo = tileMapResourceInfo;
                break;
            default:
                break;
        }
    }

    /**
     * 추가 지도 리소스를 반환한다.
     *
     * @param type 지도 타입
     * @return TileMapResourceInfo
     * */
    public TileMapResourceInfo getExtensionMapTileResourceInfo(int type) {
        TileMapResourceInfo returnResourceInfo = null;
        switch (type) {
            case KMap.TRAFFIC_MAP:
                returnResourceInfo = this.trafficMapTileResourceInfo;
                break;
            case KMap.ELECTION_MAP:
                returnResourceInfo = this.electionMapTileResourceInfo;
                break;
            default:
                break;
        }
        return returnResourceInfo;
    }
}
