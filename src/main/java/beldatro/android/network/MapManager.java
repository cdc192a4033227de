/*
 * Keeps decoded map tiles in two in-memory tables keyed "x:y", one for base tiles and one for
 * extension overlays, and can also write raw tile bytes to a disk cache laid out as
 * root/type/resolution/zoom/"x_y". setMap decodes incoming bytes, draws hybrid overlays onto the
 * base image and stores the result, while getMap, existMap and getLocalData read tiles back from
 * memory or disk. The tile bounds given to setBoundsTile and setExtensionBoundsTile drive
 * memoryRecycle. That method recycles tiles outside the bounds on a worker thread and starts a
 * thread that trims the disk cache once it passes 80% of the allowed size. The cache paths stay
 * empty until setSaveExternalStorage runs, and setMapType and setMapResolution set the flags that
 * choose hybrid merging and HD or normal folders.
 */
package beldatro.android.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

import beldatro.android.map.KMap;
import beldatro.android.map.Pixel;
import beldatro.android.utils.CommonUtils;
import beldatro.android.utils.FileIO;

public class MapManager {
	Context mContext;
	/**
	 * Decoded base tiles keyed "x:y". Tiles that arrived without data hold
	 * commonUtils.NULL_IMAGE_DUMMY, which clear and deleteMapTile never recycle because it is
	 * shared.
	 */
	Hashtable<String, Bitmap> mapTableBase = new Hashtable<String, Bitmap>();
	/**
	 * Overlay tiles added by setExtensionMap, using the same "x:y" key format.
	 */
	Hashtable<String, Bitmap> mapTableExtension = new Hashtable<String, Bitmap>();

	boolean isLocalCaching = false;
	/**
	 * Set only by setMapType; when true, setMap merges overlay data onto each base tile.
	 */
	boolean isHybrid = false;
	boolean isHDResolution = false;
	/**
	 * Set by setExtensionBoundsTile and reset by clearExtensionMap; memoryRecycle prunes the
	 * extension table only while it is true.
	 */
	boolean isExtension = false;

	BitmapFactory.Options baseOpt;
	BitmapFactory.Options extensionOpt;

	int mapType = -1;
	int extensionMapType = -1;
	/**
	 * Disk cache limit in bytes, 4 MiB by default. setSavingSize replaces it, and the trimming
	 * thread compares folder sizes against it.
	 */
	long avaliableMemorySize = 1024 * 1024 * 4;
	/**
	 * Formats zoom folder names with two digits, e.g. zoom 7 becomes "07", so setMap, getExistFile
	 * and the trimming code all agree on folder names.
	 */
	NumberFormat zoomlevelFormat = new DecimalFormat("00");
	private CommonUtils commonUtils;

	/**
	 * Per-type cache roots filled by setSaveExternalStorage; every disk path is built by appending
	 * a resolution postfix and a zoom folder to one of these.
	 */
	String pathRoadMap = "";
	String pathSatelliteMap = "";
	String pathHybridMap = "";

	String pathRootDirectory = "";
	final String externalDirectoryName = "KMap/";
	final String internalDirectoryName = "localdata/";

	final String roadMapDirectoryName = "ROAD/";
	final String satelliteMapDirectoryName = "SATELLITE/";
	final String hybridMapDirectoryName = "HYBRID/";

	final String postfixNormal = "normal/";
	final String postfixHD = "hd/";

	/**
	 * Selects the zoom folder for saves and reads; levelChange updates it.
	 */
	int currentZoomlevel = 0;
	int mapSize = 0;
	/**
	 * setMap and setExtensionMap drop any data whose resolution differs from this value.
	 */
	int currentMapResolution;

	/**
	 * Copies of the visible tile bounds from setBoundsTile; deleteLocalData returns early while
	 * these are null.
	 */
	Pixel baseOriPixel = null;
	Pixel baseBndPixel = null;
	Pixel extensionOriPixel = null;
	Pixel extensionBndPixel = null;

	/**
	 * A Thread object can be started only once, so the setters and memoryRecycle replace this one
	 * after it has terminated.
	 */
	MemoryClearThread memoryClearThread = new MemoryClearThread();

	public MapManager(Context context, CommonUtils commonUtils, int mapType, int zoomlevel, boolean isSDCardCache,
			boolean isLocalCaching, int mapSize) {
		super();
		mContext = context.getApplicationContext();
		this.mapType = mapType;
		this.currentZoomlevel = zoomlevel;
		this.isLocalCaching = isLocalCaching;
		this.mapSize = mapSize;
		this.commonUtils = commonUtils;

		// Base tiles decode as RGB_565, which has no alpha channel and uses 2 bytes per pixel.
		// Overlays decode as ARGB_4444 so their transparency is kept.
		baseOpt = new BitmapFactory.Options();
		baseOpt.inPreferredConfig = Bitmap.Config.RGB_565;
		extensionOpt = new BitmapFactory.Options();
		extensionOpt.inPreferredConfig = Bitmap.Config.ARGB_4444;
		
		// Folders are prepared only when the map type is valid and caching is on; in every other
		// case the path fields stay empty strings.
		if (mapType >= 0) {
			if (isLocalCaching) {
				setSaveExternalStorage(isSDCardCache);
				memoryClearThread.setPriority(MemoryClearThread.MIN_PRIORITY);
				initCaching();
			}
		}



	}

	/**
	 * Passes each of the six type and resolution folders to FileIO.checkFolder, matching the
	 * layout that the save and read paths build.
	 */
	private void initCaching() {
		FileIO.checkFolder(pathRoadMap + postfixNormal);
		FileIO.checkFolder(pathRoadMap + postfixHD);
		FileIO.checkFolder(pathSatelliteMap + postfixNormal);
		FileIO.checkFolder(pathSatelliteMap + postfixHD);
		FileIO.checkFolder(pathHybridMap + postfixNormal);
		FileIO.checkFolder(pathHybridMap + postfixHD);
	}

	/**
	 * A tile recycled elsewhere is removed from the table on lookup, so callers never receive a
	 * recycled bitmap; the dummy image is returned as is.
	 */
	public Bitmap getMap(int x, int y) {
		Bitmap returnMap = null;

		returnMap = mapTableBase.get(x + ":" + y);
		if (returnMap != null && returnMap.isRecycled()) {
			returnMap = null;
			mapTableBase.remove(x + ":" + y);
		}

		if (returnMap != null) {
			return returnMap;
		} else {
			return null;
		}
	}

	public void setMap(int x, int y, byte[] baseMapData, byte[] hybridMapData, int mapType, int mapResolution) {
		// Drops data for a map type or resolution other than the current one, so tiles fetched
		// before a switch are not stored.
		if (mapType == this.mapType && mapResolution == currentMapResolution) {
			if (baseMapData == null) {
				// A tile without base data still gets an entry, the shared dummy, so existMap
				// reports it as present in memory.
				mapTableBase.put(x + ":" + y, commonUtils.NULL_IMAGE_DUMMY);
				return;
			}

			String saveFileName = "";
			String savePath = "";

			// For example, tile (12, 5) is saved as "12_5" inside the current two-digit zoom
			// folder.
			saveFileName = x + "_" + y;

			// Only ROAD_MAP uses the road folder; every other type, hybrid included, saves its base
			// data under the satellite folder.
			if (this.mapType == KMap.ROAD_MAP) {
				savePath = pathRoadMap;
			} else {
				savePath = pathSatelliteMap;
			}
			savePath += isHDResolution ? postfixHD : postfixNormal;
			if (isLocalCaching && baseMapData != null) {
				FileIO.fileSave(savePath, zoomlevelFormat.format(currentZoomlevel), saveFileName, baseMapData);
			}

			Bitmap tempBaseImage = null;
			Bitmap tempHybridImage = null;

			// up to three decode attempts
			for (int i = 0; i < 3; i++) {
				// Errors such as OutOfMemoryError and exceptions are swallowed, leaving
				// tempBaseImage null so the loop tries again; after three failures nothing is
				// stored.
				try {
					tempBaseImage = BitmapFactory.decodeByteArray(baseMapData, 0, baseMapData.length, baseOpt);
				} catch (Error e) {
				} catch (Exception e) {
				}

				if (tempBaseImage != null) {
					// In hybrid mode the overlay is drawn onto the base and its raw bytes are
					// cached in the hybrid folder. Without overlay data the base bitmap is
					// recycled and the tile is not stored.
					if (isHybrid) {
						if (hybridMapData != null) {
							tempHybridImage = BitmapFactory.decodeByteArray(hybridMapData, 0, hybridMapData.length,
									baseOpt);
							// imageMerge recycles both inputs and returns a new bitmap; it returns
							// null if the overlay failed to decode.
							tempBaseImage = imageMerge(tempBaseImage, tempHybridImage);
							savePath = pathHybridMap;
							savePath += isHDResolution ? postfixHD : postfixNormal;
							if (isLocalCaching && hybridMapData != null) {
								FileIO.fileSave(savePath, zoomlevelFormat.format(currentZoomlevel), saveFileName,
										hybridMapData);
							}
						} else {
							if (tempBaseImage != null) {
								tempBaseImage.recycle();
								tempBaseImage = null;
							}
						}
					}

					// The type is checked again after decoding. On a mismatch the bitmap is
					// recycled instead of being stored.
					if (mapType == this.mapType) {
						if (tempBaseImage != null) {
							mapTableBase.put(x + ":" + y, tempBaseImage);
						}
					} else {
						if (tempBaseImage != null) {
							tempBaseImage.recycle();
							tempBaseImage = null;
						}
						return;
					}
					// Stops after the first successful decode, so the remaining attempts run only
					// after a failure.
					break;
				}
			}
		} else {
			return;
		}
	}

	/**
	 * The copy is mutable because a Canvas can draw only into a mutable bitmap. Both inputs are
	 * recycled, so callers must not use them afterward. If either input is null, the result is
	 * null and nothing is recycled.
	 */
	private Bitmap imageMerge(Bitmap bottomImage, Bitmap topImage) {
		if (bottomImage != null && topImage != null) {
			Bitmap tempbackground = bottomImage.copy(baseOpt.inPreferredConfig, true);
			bottomImage.recycle();
			bottomImage = null;

			Canvas tempCanvas = new Canvas(tempbackground);
			tempCanvas.drawBitmap(topImage, 0, 0, new Paint());

			topImage.recycle();
			topImage = null;
			tempCanvas = null;

			return tempbackground;
		}

		return null;
	}

	// 0: in memory, 1: in local cache, -1: not available
	public int existMap(int x, int y, boolean isHybrid) {
		Bitmap returnMap = null;

		returnMap = mapTableBase.get(x + ":" + y);

		if (returnMap != null && returnMap.isRecycled()) {
			returnMap = null;
			mapTableBase.remove(x + ":" + y);
		}

		if (returnMap != null) {
			return 0;
		} else {
			// The disk check uses the isHybrid argument, not the field.
			if (getExistFile(x, y, currentZoomlevel, isHybrid)) {
				return 1;
			} else {
				return -1;
			}
		}
	}

	/**
	 * The base folder follows this.mapType, and a hybrid request overrides it. For example, a
	 * satellite map in HD at zoom 9 with tile (3, 4) resolves to pathSatelliteMap + "hd/09/3_4".
	 */
	private boolean getExistFile(int x, int y, int zoomlevel, boolean isHybrid) {
		String localCacheName;
		String localCachePath = null;
		localCacheName = x + "_" + y;

		if (mapType == KMap.ROAD_MAP) {
			localCachePath = pathRoadMap;
		} else {
			localCachePath = pathSatelliteMap;
		}
		if (isHybrid) {
			localCachePath = pathHybridMap;
		}
		localCachePath += isHDResolution ? postfixHD : postfixNormal;
		localCachePath += zoomlevelFormat.format(zoomlevel) + "/";

		return FileIO.getExistFile(localCachePath + localCacheName);
	}

	/**
	 * Unlike getExistFile, the folder is chosen from the mapType argument. The result is whatever
	 * FileIO.fileRead returns, or null.
	 */
	public byte[] getLocalData(int x, int y, int mapType) {
		String localCacheFileName = x + "_" + y;
		String localCachePath = null;
		byte[] loadedData = null;

		if (mapType == KMap.ROAD_MAP) {
			localCachePath = pathRoadMap;
		} else if (mapType == KMap.SATELLITE_MAP) {
			localCachePath = pathSatelliteMap;
		} else if (mapType == KMap.HYBRID_MAP) {
			localCachePath = pathHybridMap;
		}

		localCachePath += isHDResolution ? postfixHD : postfixNormal;
		localCachePath += zoomlevelFormat.format(currentZoomlevel) + "/";

		loadedData = FileIO.fileRead(localCachePath + localCacheFileName);

		if (loadedData != null) {
			return loadedData;
		} else {
			return null;
		}
	}

	/**
	 * Same lookup and eviction of recycled bitmaps as getMap, but on the extension table.
	 */
	public Bitmap getExtensionMap(int x, int y) {
		Bitmap returnMap = null;

		returnMap = mapTableExtension.get(x + ":" + y);
		if (returnMap != null && returnMap.isRecycled()) {
			returnMap = null;
			mapTableExtension.remove(x + ":" + y);
		}
		if (returnMap != null) {
			return returnMap;
		} else {
			return null;
		}
	}

	/**
	 * Decodes straight from the stream and does not close it, so the caller keeps ownership. A
	 * mismatched type or resolution, or a failed decode, stores nothing.
	 */
	public void setExtensionMap(int x, int y, InputStream imageStream, int mapType, int mapResolution) {
		if (imageStream == null)
			return;

		if (extensionMapType == mapType && mapResolution == currentMapResolution) {
			Bitmap tileMap = null;
			tileMap = BitmapFactory.decodeStream(imageStream, null, extensionOpt);

			if (tileMap != null) {
				mapTableExtension.put(x + ":" + y, tileMap);
			}
		}
		else {
			return;
		}
	}
	
	/**
	 * Returns the live table, not a copy, so changes made by callers affect the cache.
	 */
	public Hashtable<String, Bitmap> getMapinfo() {
		return mapTableBase;
	}

	/**
	 * Keys hold no zoom level, so both tables must be cleared when the zoom changes.
	 */
	public void levelChange(int currentZoomlevel) {
		this.currentZoomlevel = currentZoomlevel;

		clearAllMap();
	}

	public void clearAllMap() {
		clearBaseMap();
		clearExtensionMap();
	}

	public void clearBaseMap() {
		clear(mapTableBase);
	}

	public void clearExtensionMap() {
		clear(mapTableExtension);
		isExtension = false;
	}

	/**
	 * Interrupts the trimming thread first. Keys are copied to an array so entries can be removed
	 * while iterating. Each removed bitmap is recycled, except the shared dummy.
	 */
	private void clear(Hashtable<String, Bitmap> mapTable) {
		Bitmap clearImage = null;
		Object[] keyArray;
		String key = null;

		if (memoryClearThread != null) {
			memoryClearThread.interrupt();
		}
		if (mapTable.size() > 0) {
			keyArray = mapTable.keySet().toArray();
			for (int i = 0; i < keyArray.length; i++) {
				key = (String) keyArray[i];
				clearImage = mapTable.remove(key);

				if (clearImage != null) {
					if (clearImage != commonUtils.NULL_IMAGE_DUMMY) {
						clearImage.recycle();
					}
				}
				clearImage = null;
			}
			key = null;
			keyArray = null;
			mapTable.clear();
		} else {
			return;
		}
	}

	public void setSaveExternalStorage(boolean on) {
		if (on) {
			// If external storage is not mounted, caching is turned off, but the paths are still
			// built under the external root.
			pathRootDirectory = Environment.getExternalStorageDirectory() + "/" + externalDirectoryName;
			if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
				setLocalCaching(false);
			}
		} else {
			// The internal root lives in the app's private files directory.
			pathRootDirectory = mContext.getFilesDir() + "/" + internalDirectoryName;
		}

		pathRoadMap = pathRootDirectory + roadMapDirectoryName;
		pathSatelliteMap = pathRootDirectory + satelliteMapDirectoryName;
		pathHybridMap = pathRootDirectory + hybridMapDirectoryName;
	}

	/**
	 * Turning caching on again re-runs the folder set-up for the current paths.
	 */
	public void setLocalCaching(boolean isLocalCaching) {
		this.isLocalCaching = isLocalCaching;

		if (isLocalCaching) {
			initCaching();
		}
	}

	// Deletes other zoom level folders first, then the tile rows/columns farthest from the
	// current bounds, until the cache uses less than 60% of the allowed size.
	private void deleteLocalData(String localCachePath, String currentZoomlevel) {
		long currentMemoryUsage = 0;
		File[] childFiles = null;
		int leftX = Integer.MAX_VALUE;
		int topY = Integer.MAX_VALUE;
		int rightX = Integer.MIN_VALUE;
		int bottomY = Integer.MIN_VALUE;
		int compareX = -1;
		int compareY = -1;
		int center = -1;
		int middle = -1;

		if (baseOriPixel == null || baseBndPixel == null) {
			return;
		}

		currentMemoryUsage = FileIO.checkFolderSize(localCachePath);
		float usage = (float) currentMemoryUsage / avaliableMemorySize;
		boolean deleteMore = true;

		// Each round lists the zoom folders again and finds the current zoom among them by name.
		while (deleteMore) {
			center = -1;
			childFiles = FileIO.getListFiles(localCachePath, true);

			for (int i = 0; i < childFiles.length; i++) {
				if (currentZoomlevel.equalsIgnoreCase(childFiles[i].getName())) {
					center = i;
				}
			}

			// Stops folder deletion when the current zoom folder is absent or is the only folder
			// left.
			if (center != -1 && childFiles.length != 1) {
				// Example: with 5 zoom folders and the current one at index 3, middle is 5/2 = 2,
				// so center >= middle and the folder at index 0 is deleted; with the current one at
				// index 0, the folder at index 4 is deleted. Middle is at least 1, so the current
				// folder is never the one deleted.
				middle = childFiles.length / 2;
				if (center >= middle) {
					FileIO.folderDelete(childFiles[0].getAbsolutePath(), true);
				} else if (center < middle) {
					FileIO.folderDelete(childFiles[childFiles.length - 1].getAbsolutePath(), true);
				}

				// Usage is measured again from disk after each folder is deleted.
				currentMemoryUsage = FileIO.checkFolderSize(localCachePath);
				usage = (float) currentMemoryUsage / avaliableMemorySize;
				if (usage < 0.6f) {
					deleteMore = false;
				}

			} else {
				break;
			}
		}

		// Tile-level trimming runs only when deleting folders did not bring usage below 60%.
		if (deleteMore == true) {
			if (baseOriPixel == null || baseBndPixel == null) {
				return;
			}

			boolean goNext = false;

			do {
				leftX = Integer.MAX_VALUE;
				topY = Integer.MAX_VALUE;
				rightX = Integer.MIN_VALUE;
				bottomY = Integer.MIN_VALUE;

				childFiles = FileIO.getListFiles(localCachePath + currentZoomlevel + "/", false);

				if (childFiles.length < 1) {
					return;
				}

				// File names are parsed as "x_y" to find the bounding box of the cached tiles.
				for (int i = 0; i < childFiles.length; i++) {
					StringTokenizer tokenizer = new StringTokenizer(childFiles[i].getName(), "_");
					compareX = Integer.parseInt(tokenizer.nextToken());
					compareY = Integer.parseInt(tokenizer.nextToken());

					if (compareX < leftX) {
						leftX = compareX;
					}

					if (compareX > rightX) {
						rightX = compareX;
					}

					if (compareY < topY) {
						topY = compareY;
					}

					if (compareY > bottomY) {
						bottomY = compareY;
					}
				}

				// Measures how far each cached edge lies beyond the view bounds and trims the
				// farthest one. For example, with view x 10..14 and y 20..23 and cached x 2..15
				// and y 18..25, the deltas are left 8, right 1, top 2 and bottom 2, so column "2_"
				// is deleted.
				int leftDeltaX = Math.abs(baseOriPixel.getX().intValue() - leftX);
				int rightDeltaX = Math.abs(baseBndPixel.getX().intValue() - rightX);
				int topDeltaY = Math.abs(baseOriPixel.getY().intValue() - topY);
				int bottomDeltaY = Math.abs(baseBndPixel.getY().intValue() - bottomY);

				if (Math.max(leftDeltaX, rightDeltaX) > Math.max(topDeltaY, bottomDeltaY)) {
					if (leftDeltaX > rightDeltaX) {
						childFiles = FileIO.getListFiles(localCachePath + currentZoomlevel + "/", new SearchFilter(
								String.valueOf(leftX)
								+ "_"));

						for (int i = 0; i < childFiles.length; i++) {
							// Subtracts the size of each deleted file instead of measuring the
							// folder again.
							currentMemoryUsage -= childFiles[i].length();
							FileIO.fileDelete(childFiles[i].getAbsolutePath());
						}
					} else {
						childFiles = FileIO.getListFiles(localCachePath + currentZoomlevel + "/", new SearchFilter(
								String.valueOf(rightX)
								+ "_"));

						for (int i = 0; i < childFiles.length; i++) {
							currentMemoryUsage -= childFiles[i].length();
							FileIO.fileDelete(childFiles[i].getAbsolutePath());
						}
					}
				} else {
					if (topDeltaY > bottomDeltaY) {
						childFiles = FileIO.getListFiles(localCachePath + currentZoomlevel + "/", new SearchFilter("_"
								+ String.valueOf(topY)));

						for (int i = 0; i < childFiles.length; i++) {
							currentMemoryUsage -= childFiles[i].length();
							FileIO.fileDelete(childFiles[i].getAbsolutePath());
						}
					} else {
						childFiles = FileIO.getListFiles(localCachePath + currentZoomlevel + "/", new SearchFilter("_"
								+ String.valueOf(bottomY)));

						for (int i = 0; i < childFiles.length; i++) {
							currentMemoryUsage -= childFiles[i].length();
							FileIO.fileDelete(childFiles[i].getAbsolutePath());
						}
					}
				}

				// Each pass deletes one row or column and repeats while usage stays at or above
				// 60%.
				usage = (float) currentMemoryUsage / avaliableMemorySize;
				if (usage < 0.6f) {
					goNext = false;
				} else {
					goNext = true;
				}
			} while (goNext);
		} else {
			return;
		}
	}

	/**
	 * Filters file names down to one cached column or row, using the prefix or suffix built by
	 * deleteLocalData.
	 */
	class SearchFilter implements FilenameFilter {
		String searchPart = "";

		SearchFilter(String searchPart) {
			this.searchPart = searchPart;
		}

		// "x_" matches the names of column x only, "_y" those of row y only.
		@Override
		public boolean accept(File dir, String filename) {
			if (filename.startsWith(this.searchPart) || filename.endsWith(this.searchPart)) {
				return true;
			}

			return false;
		}
	}

	public void setSavingSize(int size) {
		// The size is in megabytes. The long literals make the product long, so large sizes cannot
		// overflow int; for example, 10 gives 10,485,760 bytes.
		avaliableMemorySize = size * 1024L * 1024L;
	}

	/**
	 * An unknown map type leaves the path null and deletes nothing.
	 */
	public void clearLocalData(int mapType) {
		String localCachePath = null;

		if (mapType == KMap.ROAD_MAP) {
			localCachePath = pathRoadMap;
		} else if (mapType == KMap.SATELLITE_MAP) {
			localCachePath = pathSatelliteMap;
		} else if (mapType == KMap.HYBRID_MAP) {
			localCachePath = pathHybridMap;
		}

		if (localCachePath == null) {
			return;
		}

		FileIO.folderDelete(localCachePath, false);

		localCachePath = null;
	}

	public void clearLocalDataAll() {

		FileIO.folderDelete(pathRoadMap, false);
		FileIO.folderDelete(pathSatelliteMap, false);
		FileIO.folderDelete(pathHybridMap, false);
	}

	/**
	 * Copies the pixels so later changes by the caller do not affect stored bounds. The thread is
	 * not started here; memoryRecycle starts it.
	 */
	public void setBoundsTile(Pixel oriTile, Pixel bndTile) {
		baseOriPixel = new Pixel(oriTile.getX(), oriTile.getY());
		baseBndPixel = new Pixel(bndTile.getX(), bndTile.getY());

		synchronized (memoryClearThread) {
			if (memoryClearThread.getState() == Thread.State.TERMINATED) {
				memoryClearThread = new MemoryClearThread();
			}

			memoryClearThread.setDataSet(baseOriPixel, baseBndPixel);
		}
	}

	public void setExtensionBoundsTile(Pixel oriTile, Pixel bndTile) {
		extensionOriPixel = new Pixel(oriTile.getX(), oriTile.getY());
		extensionBndPixel = new Pixel(bndTile.getX(), bndTile.getY());
		isExtension = true;

		synchronized (memoryClearThread) {
			// A replacement thread also receives the base bounds, so it can trim the base cache as
			// well as hold the extension bounds.
			if (memoryClearThread.getState() == Thread.State.TERMINATED) {
				memoryClearThread = new MemoryClearThread();
				memoryClearThread.setDataSet(baseOriPixel, baseBndPixel);
			}
			memoryClearThread.setExtensionDataSet(extensionOriPixel, extensionBndPixel);
		}
	}

	public void setMapType(int mapType) {
		// Tiles already in memory are not cleared here; setMap rejects only new data of another
		// type.
		this.mapType = mapType;

		if (mapType == KMap.HYBRID_MAP) {
			isHybrid = true;
		} else {
			isHybrid = false;
		}
	}

	public void setExtensionMapType(int mapType) {
		this.extensionMapType = mapType;
	}

	public void setMapResolution(int mapResolution) {
		currentMapResolution = mapResolution;
		// NORMAL_SMALL_FONT and NORMAL_BIC_FONT select normal folders and HD_RESOLUTION selects HD;
		// other values leave the flag unchanged. Cached base tiles belong to the old resolution, so
		// they are cleared.
		switch (mapResolution) {
		case KMap.NORMAL_SMALL_FONT:
		case KMap.NORMAL_BIC_FONT:
			isHDResolution = false;
			break;
		case KMap.HD_RESOLUTION:
			isHDResolution = true;
			break;
		}

		clearBaseMap();
	}

	/**
	 * A NEW thread is started. A terminated thread is replaced but not started, so the next call
	 * starts the replacement.
	 */
	public void memoryRecycle() {
		synchronized (memoryClearThread) {
			if (memoryClearThread.getState() == Thread.State.TERMINATED) {
				memoryClearThread = new MemoryClearThread();
				memoryClearThread.setDataSet(baseOriPixel, baseBndPixel);
				if (isExtension) {
					memoryClearThread.setExtensionDataSet(extensionOriPixel, extensionBndPixel);
				}
			} else if (memoryClearThread.getState() == Thread.State.NEW) {
				memoryClearThread.start();
			}
		}

		// Pruning runs on its own thread so the caller is not blocked; Hashtable synchronizes each
		// get, put and remove on its own.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (baseOriPixel != null && baseBndPixel != null) {
					deleteMapTile(baseOriPixel, baseBndPixel, mapTableBase);
				}
				if (isExtension) {
					if (extensionOriPixel != null && extensionBndPixel != null) {
						deleteMapTile(extensionOriPixel, extensionBndPixel, mapTableExtension);
					}
				}
			}
		});

		thread.start();
	}

	// Removes and recycles every tile outside the given tile bounds.
	private void deleteMapTile(Pixel oriPixel, Pixel bndPixel, Hashtable<String, Bitmap> mapTable) {
		Bitmap removeBitmap = null;
		// Keys are copied so entries can be removed while iterating.
		Object[] keyArray = mapTable.keySet().toArray();
		ArrayList<Bitmap> removeMap = new ArrayList<Bitmap>();
		String key = null;

		StringTokenizer tokenizer = null;
		int left = oriPixel.getX().intValue();
		int right = bndPixel.getX().intValue();
		int top = oriPixel.getY().intValue();
		int bottom = bndPixel.getY().intValue();

		System.gc();
		for (int i = 0; i < keyArray.length; i++) {
			key = (String) keyArray[i];
			tokenizer = new StringTokenizer(key, ":");

			int tileX = Integer.parseInt(tokenizer.nextToken());
			int tileY = Integer.parseInt(tokenizer.nextToken());

			// Bounds are inclusive. With x 10..14 and y 20..23, key "9:21" is removed and "10:23"
			// is kept.
			if ((tileX < left || tileX > right) || (tileY < top || tileY > bottom)) {
				removeMap.add(mapTable.remove(key));
			}
		}

		keyArray = null;
		key = null;

		// Bitmaps are recycled only after all removals, skipping ones already recycled and the
		// shared dummy.
		for (int i = 0; i < removeMap.size(); i++) {
			removeBitmap = removeMap.get(i);
			if (removeBitmap != null) {
				if (!removeBitmap.isRecycled()) {
					if (removeBitmap != commonUtils.NULL_IMAGE_DUMMY) {
						removeBitmap.recycle();
					}
				}
				removeBitmap = null;
			}
		}

		removeMap.clear();
	}

	/**
	 * Runs a single trimming pass: run() interrupts itself at the end, so its loop exits after one
	 * iteration.
	 */
	class MemoryClearThread extends Thread {
		Pixel baseOriPixel = null;
		Pixel baseBndPixel = null;
		Pixel extensionOriPixel = null;
		Pixel extensionBndPixel = null;
		boolean isStop = false;
		boolean isExtension = false;
		ArrayList<String> localCacheFiles;
		String localCachePathBase;
		String localCachePathHybrid;

		/**
		 * Folder paths are fixed from mapType and isHDResolution as they are when this is called.
		 */
		public void setDataSet(Pixel baseOriPixel, Pixel baseBndPixel) {
			this.baseOriPixel = new Pixel(baseOriPixel.getX(), baseOriPixel.getY());
			this.baseBndPixel = new Pixel(baseBndPixel.getX(), baseBndPixel.getY());

			if (mapType == KMap.ROAD_MAP) {
				localCachePathBase = pathRoadMap;
			} else {
				localCachePathBase = pathSatelliteMap;
			}

			localCachePathHybrid = pathHybridMap;

			if (isHDResolution) {
				localCachePathBase += postfixHD;
				localCachePathHybrid += postfixHD;
			} else {
				localCachePathBase += postfixNormal;
				localCachePathHybrid += postfixNormal;
			}
		}

		public void setExtensionDataSet(Pixel extensionOriPixel, Pixel extensionBndPixel) {
			this.extensionOriPixel = new Pixel(extensionOriPixel.getX(), extensionOriPixel.getY());
			this.extensionBndPixel = new Pixel(extensionBndPixel.getX(), extensionBndPixel.getY());
			isExtension = true;
		}

		@Override
		public void interrupt() {
			super.interrupt();
		}

		@Override
		public void run() {
			while (!isInterrupted()) {
				System.gc();
				
				if (isLocalCaching) {
					clearCache(localCachePathBase, currentZoomlevel);
					if (isHybrid) {
						clearCache(localCachePathHybrid, currentZoomlevel);
					}					
				}

				// Interrupting itself ends the loop after this pass.
				interrupt();
			}
		}

		/**
		 * Trims only above 80% usage, and deleteLocalData then cuts to below 60%. For example,
		 * with a 4 MiB limit, 3.5 MiB is 87.5% and triggers a trim.
		 */
		private void clearCache(String cachePath, int currentZoomLevel) {
			long currentMemoryUsage = 0;
			currentMemoryUsage = FileIO.checkFolderSize(cachePath);
			double usagePercent = (double) currentMemoryUsage / avaliableMemorySize * 100;
			if (usagePercent > 80) {
				deleteLocalData(cachePath, zoomlevelFormat.format(currentZoomLevel));
			}				
		}
	}
}
