/*
 * Downloads map tiles on background threads, visiting each group from its middle outward, and
 * stores the results in a shared MapManager while posting coalesced repaint messages to a Handler.
 * Callers set type, resolution and level first. They then call setBaseMapData and, optionally,
 * setExtensionMapData; these build one thread per inner tile array, with those settings copied in.
 * downloadStart then runs the threads. levelChange and cancel interrupt all threads and drop them.
 * Base tiles are looked up in memory, then in local storage, then over the network, and a hybrid
 * overlay is fetched for the same tile when enabled.
 */
package beldatro.android.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.SystemClock;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import beldatro.android.map.KMap;
import beldatro.android.map.Pixel;
import beldatro.android.network.xml.TileMapResourceInfo;
import beldatro.android.utils.CommonUtils;

public class DownloadManager 
{
	// 다운로드된 타일을 처리할 핸들러
	Handler handler;
	
	// 하이브리드 및 확장지도 사용시 필요한 데이터
	boolean isHybrid = false;
	int mapType = KMap.ROAD_MAP;
	int mapResolution = KMap.NORMAL_SMALL_FONT;
	/**
	 * Copied into each downloader when it is built, so levelChange must be called before
	 * setBaseMapData for the new level to be used.
	 */
	int currentZoomlevel;

	// 다운로드된 타일의 데이터를 저장할 MapManager 클래스
	MapManager mapManager;
	
	// 타일정보 저장 클래스
	TileMapResourceInfo tileInfoRoadMap;
	TileMapResourceInfo tileInfoSatelliteMap;
	TileMapResourceInfo tileInfoHybridMap;

	// 기본지도(하이브리드 포함), 확장지도 다운로더 클래스
	MapDownloader[] baseDownloader = null;
	/**
	 * Both arrays are null until the set methods run and again after cancel; downloadStart and
	 * cancel check for that.
	 */
	ExtensionMapDownloader[] extensionDownloader = null;
	
	public DownloadManager(Handler handler, Context context, TileMapResourceInfo tileInfoRoadMap,
			TileMapResourceInfo tileInfoSatelliteMap, TileMapResourceInfo tileInfoHybridMap, MapManager mapManager)
	{
		this.handler = handler;
		
		this.tileInfoRoadMap = tileInfoRoadMap;
		this.tileInfoSatelliteMap = tileInfoSatelliteMap;
		this.tileInfoHybridMap = tileInfoHybridMap;
		
		this.mapManager = mapManager;
	}

	/**
	 * 레벨 변환 메소드
	 */
	public void levelChange(int level)
	{
		// Stops every running download first, so no thread keeps writing tiles of the old level
		// into mapManager.
		cancel();
		currentZoomlevel = level;
	}
	
	/**
	 * 지도 타입을 설정하는 메소드
	 */
	public void setMapType(int type)
	{
		mapType = type;
		// MapDownloader threads read isHybrid on every tile, so this switch reaches threads that
		// are already running; the mapType they were built with stays fixed.
		if(mapType == KMap.HYBRID_MAP) {
			isHybrid = true;
		}
		else {
			isHybrid = false;
		}
	}
	
	/**
	 * 지도 해상도를 설정하는 메소드
	 */
	public void setMapResolution(int resolution)
	{
		mapResolution = resolution;
	}
	
	/**
	 * 기본지도의 타일정보를 설정하는 메소드
	 */
	public void setBaseMapData(Pixel[][] tileArray)
	{
		// Replaces any previous array without stopping its threads; only cancel or levelChange
		// interrupts them.
		baseDownloader = new MapDownloader[tileArray.length];
		
		for(int i = 0; i < tileArray.length; i++) {
			baseDownloader[i] = new MapDownloader(
				mapManager,
				mapType,
				currentZoomlevel, 
				mapResolution, 
				tileArray[i]);
		}
	}
	
	/**
	 * 확장지도의 타일정보를 설정하는 메소드
	 */
	public void setExtensionMapData(Pixel[][] tileArray, TileMapResourceInfo extensionTileInfo, int extensionMapType, boolean isUpper)
	{
		extensionDownloader = new ExtensionMapDownloader[tileArray.length];
		
		for(int i = 0; i < tileArray.length; i++) {
			extensionDownloader[i] = new ExtensionMapDownloader(
				mapManager,
				extensionMapType,
				currentZoomlevel, 
				mapResolution, 
				tileArray[i], 
				extensionTileInfo, 
				isUpper);
		}		
	}
	
	/**
	 * 다운로드 스레드를 시작하는 메소드
	 */
	public void downloadStart()
	{
		int i;
		
		if(baseDownloader != null) {
			for(i = 0; i < baseDownloader.length; i++) {
				// A Thread can be started only once, so downloadStart must not be called again
				// until new threads are built by the set methods.
				baseDownloader[i].start();
			}
		}
		
		if(extensionDownloader != null) {
			for(i = 0; i < extensionDownloader.length; i++) {
				extensionDownloader[i].start();
			}
		}
	}
	
	/**
	 * 실행중인 다운로드 스레드를 중지하는 메소드
	 */
	public void cancel()
	{
		int i;
		
		if(baseDownloader != null) {
			for(i = 0; i < baseDownloader.length; i++) {
				if(baseDownloader[i] != null) {
					// Both downloader classes override interrupt to also set isCancel, which their
					// loops check along with the interrupt status.
					baseDownloader[i].interrupt();
				}
				baseDownloader[i] = null;
			}
		}
		// With the arrays dropped, a later downloadStart does nothing until the set methods build
		// new threads.
		baseDownloader = null;
		if(extensionDownloader != null) {
			for(i = 0; i < extensionDownloader.length; i++) {
				if(extensionDownloader[i] != null) {
					extensionDownloader[i].interrupt();
				}	
				extensionDownloader[i] = null;
			}
		}
		extensionDownloader = null;
	}
	
	/**
	 * 화면 갱신 메소드
	 */
	public void refreshMap()
	{
		// A message with what 0 is queued only when none is already pending, so many threads
		// finishing tiles at once trigger one repaint, not one per tile.
		if(handler.hasMessages(0) == false) {
			handler.sendMessage(handler.obtainMessage(0,"refresh"));
		}
	}

	/**
	 * 기본지도 다운로드 스레드
	 */
	private class MapDownloader extends Thread 
	{
		MapManager mapManager = null;
		Pixel[] downloadTileArray = null;
		int mapType,
			mapResolution,
			zoomlevel;
		/**
		 * Set by interrupt and never cleared, so cancellation still holds if the thread's
		 * interrupt status is later cleared by a blocking call.
		 */
		boolean isCancel = false;
		NumberFormat zoomlevelFormat = new DecimalFormat("00");
		
		/**
		 * MapDownloader 생성자
		 */
		public MapDownloader(MapManager mapManager, int mapType, int level, int resolution, Pixel[] tileArray) 
		{
			this.mapManager = mapManager;
			this.mapType = mapType;
			this.downloadTileArray = tileArray;
			this.mapResolution = resolution;
			this.zoomlevel = level;
		}
		
		@Override
		public void interrupt() 
		{
			super.interrupt();
			isCancel = true;
		}
		
		@Override
		public void run() 
		{
			super.run();
			
			// 가운데 타일부터 시작해 양쪽으로 번갈아 가며 다운로드
			int length = downloadTileArray.length;
			// start is the middle index: length 4 gives 1 and length 5 gives 2. Each step moves
			// one further than the last, alternating right (mapLoadOperator true) and left. So
			// length 4 visits 1, 2, 0, 3 and length 5 visits 2, 1, 3, 0, 4. The array must not be
			// empty.
			int start = length / 2 + (length % 2) -1;
			boolean mapLoadOperator = false;
			int count = 0;
			
			if(length % 2 == 0) {
				mapLoadOperator = true;
			}
			else {
				mapLoadOperator = false;
			}
			
			byte[] baseMapData = null;
			byte[] hybridMapData = null;
			
			int tileX = 0;
			int tileY = 0;
			
			while(isInterrupted() != true && isCancel != true) {
				baseMapData = null;
				hybridMapData = null;
				
				tileX = downloadTileArray[start].getX().intValue();
				tileY = downloadTileArray[start].getY().intValue();
				
				int returnCode = mapManager.existMap(tileX, tileY, false);
				
				// For codes 0 and 1 no network request is made; with code 0 baseMapData stays
				// null, so setMap below is skipped for this tile.
				if(returnCode == 0) { 
					//지도가 이미 메모리에 있는 경우
					refreshMap();
				} else if(returnCode == 1) {
					//지도를 로컬 캐시에서 찾은 경우
					if(mapType == KMap.ROAD_MAP) {
						baseMapData = mapManager.getLocalData(tileX, tileY, KMap.ROAD_MAP);
					} else {
						// Every base type other than ROAD_MAP, HYBRID_MAP included, reads the
						// satellite layer.
						baseMapData = mapManager.getLocalData(tileX, tileY, KMap.SATELLITE_MAP);
					}
				} else {
					// 네트워크를 통해 지도를 받아올 경우
					String urlStr = getBaseUrl(tileX, tileY, mapType, mapResolution, zoomlevel);
					// Makes up to three attempts. Other exceptions retry at once, while a missing
					// URL stops retrying and records the tile in mapManager with null data.
					for(int i = 0; i < 3 ; i++) {
						if(isInterrupted() != true && isCancel != true) {
							try {
								baseMapData = CommonUtils.get(urlStr);
							} catch (FileNotFoundException e) {
								//서버에 해당 URL이 없을 경우
								baseMapData = null;
								mapManager.setMap(
									tileX, 
									tileY, 
									null, 
									null, 
									mapType, 
									mapResolution);
								break;
							} catch (Exception e) {
								//네트워크 오류가 났을경우
								baseMapData = null;
							}
							if(baseMapData != null) {
								break;
							}
							
						} else {
							break;
						}
					}
					
					// A cancel during the download leaves the whole while loop, not just this
					// tile, and nothing is stored.
					if(isInterrupted() == true || isCancel == true) {
						baseMapData = null;
						break;
					}
				}
				
				if(isHybrid == true) {
					//하이브리드 지도 처리
					returnCode = mapManager.existMap(tileX, tileY, true);
					
					if(returnCode == 0) {
						//지도가 이미 메모리에 있는 경우
						refreshMap();
					} else if(returnCode == 1) {
						//지도를 로컬 캐시에서 찾은 경우
						hybridMapData = mapManager.getLocalData(tileX, tileY, mapType);
					} else {
						// 네트워크를 통해 지도를 받아올 경우
						String urlStr = getHybridUrl(tileX, tileY, mapType, mapResolution, zoomlevel);
						// The overlay gets two attempts, and unlike the base tile, a missing URL
						// is not recorded in mapManager.
						for(int i = 0; i < 2 ; i++) {
							if(isInterrupted() != true && isCancel != true) {
								try {
									hybridMapData = CommonUtils.get(urlStr);
								} catch (FileNotFoundException e) {
									//서버에 해당 URL이 없을 경우
									hybridMapData = null;
									break;
								} catch (Exception e) {
									//네트워크 오류가 났을경우
									hybridMapData = null;
								}
								if(hybridMapData != null) {
									break;
								}
							} else {
								break;
							}
						}
						
						if(isInterrupted() == true || isCancel == true) {
							hybridMapData = null;
							break;
						}
					}
				}
				
				// A tile is stored only when base data exists. The hybrid bytes go with it and are
				// null when the overlay was in memory, was not enabled or failed.
				if(baseMapData != null && isCancel != true) {
					
					mapManager.setMap(tileX, tileY, baseMapData, hybridMapData, mapType, mapResolution);
				}
				
				count++;
				if(mapLoadOperator == true) {
					start += count;
					mapLoadOperator = false;
				} else {
					start -= count;
					mapLoadOperator = true;
				}
				
				// After the last tile the next step always lands below zero, which ends the walk;
				// for example, length 4 steps from 3 to -1.
				if(start < 0) break;
	
				if(isCancel != true) {
					refreshMap();
				}
				// Also stops once as many steps as there are tiles have been taken.
				if(count >= length) {
					break;
				}
			}
			
			if(isCancel != true) {
				//메인 핸들러 호출
				refreshMap();
			}
		}
		
		/**
		 * 기본지도 URL을 제작하는 메소드
		 * @return 기본지도 URL
		 */
		private String getBaseUrl(int tileX, int tileY, int mapType, int mapResolution, int level)
		{
			StringBuilder returnValue = new StringBuilder();
			
			if(mapType == KMap.ROAD_MAP) {
				if(mapResolution == KMap.HD_RESOLUTION) {
					// HD road tiles use the HD profile, image type and case setting; normal road
					// tiles always use lowercase prefixes.
					returnValue = MapUrlMaker.makeMapUrl(
						tileInfoRoadMap.getHdProfile(),
						zoomlevelFormat.format(level),
						ChangeHex(tileX),
						ChangeHex(tileY),
						tileInfoRoadMap.getHdImageType(),
						tileInfoRoadMap.getHdCaseType());
				} else {
					returnValue = MapUrlMaker.makeMapUrl(
						tileInfoRoadMap.getNormalProfile(),
						zoomlevelFormat.format(level),
						ChangeHex(tileX),
						ChangeHex(tileY),
						tileInfoRoadMap.getNormalImageType(),
						false);
				}
			} else {
				if(mapResolution == KMap.HD_RESOLUTION) {
					// HD satellite reuses the normal satellite profile but requests the next zoom
					// level, so level 7 is formatted as "08".
					returnValue = MapUrlMaker.makeMapUrl(
						tileInfoSatelliteMap.getNormalProfile(),
						zoomlevelFormat.format(level +1),
						ChangeHex(tileX),
						ChangeHex(tileY),
						tileInfoSatelliteMap.getNormalImageType(),
						false);
				} else {
					returnValue = MapUrlMaker.makeMapUrl(
						tileInfoSatelliteMap.getNormalProfile(),
						zoomlevelFormat.format(level),
						ChangeHex(tileX),
						ChangeHex(tileY),
						tileInfoSatelliteMap.getNormalImageType(),
						false);
				}
			}
			
			return returnValue.toString();
		}
		
		/**
		 * 하이브리드 지도 URL을 제작하는 메소드
		 * @return 하이브리드 지도 URL
		 */
		private String getHybridUrl(int tileX, int tileY, int mapType, int mapResolution, int level)
		{
			StringBuilder returnValue = new StringBuilder();
			
			if(mapResolution == KMap.HD_RESOLUTION) {
				returnValue = MapUrlMaker.makeMapUrl(
					tileInfoHybridMap.getHdProfile(),
					zoomlevelFormat.format(level),
					ChangeHex(tileX),
					ChangeHex(tileY),
					tileInfoHybridMap.getHdImageType(),
					tileInfoHybridMap.getHdCaseType());
			} else {
				returnValue = MapUrlMaker.makeMapUrl(
					tileInfoHybridMap.getNormalProfile(),
					zoomlevelFormat.format(level),
					ChangeHex(tileX),
					ChangeHex(tileY),
					tileInfoHybridMap.getNormalImageType(),
					false);
			}
			
			return returnValue.toString();
		}
	}
	
	/**
	 * Fetches tiles of an extension layer in the same middle-outward order as MapDownloader. It
	 * skips tiles that mapManager already holds as a bitmap and passes the open image stream to
	 * setExtensionMap.
	 */
	private class ExtensionMapDownloader extends Thread 
	{
		MapManager mapManager = null;
		Pixel[] downloadTileArray = null;
		TileMapResourceInfo extensionMapInfo;
		NumberFormat zoomlevelFormat = new DecimalFormat("00");
		
		int mapType,
			mapResolution,
			zoomlevel;
		
		boolean isCancel = false;
		boolean isUpper = false;
		
		/**
		 * ExtensionMapDownloader 생성자
		 */
		public ExtensionMapDownloader(MapManager mapManager, int mapType, int level, int resolution, Pixel[] tileArray, TileMapResourceInfo extensionMapInfo, boolean isUpper) 
		{
			this.mapManager = mapManager;
			this.downloadTileArray = tileArray;
			this.mapType = mapType;
			this.isUpper = isUpper;
			this.extensionMapInfo = extensionMapInfo;
			this.mapResolution = resolution;
			this.zoomlevel = level;
		}
		
		@Override
		public void interrupt() 
		{
			super.interrupt();
			isCancel = true;
		}
		
		@Override
		public void run() 
		{
			super.run();
			
			// 현재지도 뷰의 중심 지도타일 좌표 구하기
			int length = downloadTileArray.length;
			int start = length / 2 + (length % 2) -1;
			boolean mapLoadOperator = false;
			int count = 0;
			
			if(length % 2 == 0) {
				mapLoadOperator = true;
			}
			else {
				mapLoadOperator = false;
			}
			
			int tileX = 0;
			int tileY = 0;
			
			InputStream inputStream = null;
			StringBuilder url = null;
			
			while(isInterrupted() != true && isCancel != true) {
				tileX = downloadTileArray[start].getX().intValue();
				tileY = downloadTileArray[start].getY().intValue();

				Bitmap extensionMapBitmap = mapManager.getExtensionMap(tileX, tileY);
				
				if(extensionMapBitmap == null) {
					// 네트워크를 통해 지도를 받아올 경우				
					url = MapUrlMaker.makeMapUrl(
						extensionMapInfo.getNormalProfile(),
						zoomlevelFormat.format(zoomlevel),
						ChangeHex(tileX),
						ChangeHex(tileY),
						extensionMapInfo.getNormalImageType(),
						isUpper);
					// 이전 타일의 스트림을 재사용하지 않도록 초기화
					inputStream = null;
					// Makes three attempts. A missing URL gives up on this tile, other Exceptions
					// retry at once, and an Error waits 100 ms before the next try.
					for(int i = 0; i < 3 ; i++) {
						if(isInterrupted() != true && isCancel != true) {
							try {
								inputStream = CommonUtils.getImageStream(url.toString());
							} catch (FileNotFoundException e) {
								//서버에 해당 URL이 없을 경우
								break;
							} catch (Exception e) {
								//네트워크 오류가 났을경우
								extensionMapBitmap = null;
							} catch (Error e) {
								SystemClock.sleep(100);
							}
							if(inputStream != null) {
								break;
							}
						} else {
							break;
						}
					}
					
					// On cancel, the stream opened for this tile is closed here because it will
					// not be handed to mapManager; the loop then ends.
					if(isInterrupted() == true || isCancel == true) {
						try {
							if(inputStream != null) {
								inputStream.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						
						inputStream = null;
						break;
					}
					
					if(inputStream != null && isCancel != true) {
						// The stream is passed still open, and this thread does not close it
						// afterwards.
						mapManager.setExtensionMap(
							tileX, 
							tileY, 
							inputStream, 
							mapType, 
							mapResolution);
					}
				}
				
				count++;
				if(mapLoadOperator == true) {
					start += count;
					mapLoadOperator = false;
				} else {
					start -= count;
					mapLoadOperator = true;
				}
				
				if(start < 0) break;
	
				if(isCancel != true) {
					refreshMap();
				}
				if(start >= length) {
					break;
				}
			}
			
			if(isCancel != true) {
				//메인 핸들러 호출
				refreshMap();
			}
		}	
	}
	
	// 정수를 8자리 16진수 문자열로 변환 (앞자리는 0으로 채움)
	private String ChangeHex(int number)
	{
		// Left-pads the lowercase hex form to eight digits, so 255 gives "ff" and then "000000ff";
		// a negative int already has eight digits and replaces the whole buffer.
		String hexString = Integer.toHexString(number);
		StringBuffer returnStr = new StringBuffer("00000000");
		returnStr.replace(returnStr.length() - hexString.length(), returnStr.length(), hexString);
		
		return returnStr.toString();
	}
}
