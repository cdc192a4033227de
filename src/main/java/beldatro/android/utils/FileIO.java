package beldatro.android.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;

/**
 *
 * 디바이스의 파일 I/O를 제어하기 위한 class
 */
public class FileIO
{
	/**
     * 파일을 생성하고 저장하는 메소드 (이미 존재하는 파일은 저장하지 않음)
     * @param fileName 저장될 파일 경로+이름
     * @param fileData 파일로 저장될 데이터(Byte Array)
     * @return 저장된 데이터 크기, 저장하지 않은 경우 0
     */
    public static int fileSave(String fileName, byte[] fileData)
    {
    	// An existing file is never overwritten, and 0 is returned in that case. A failed write
    	// also returns 0 and leaves no partial file, so the data is saved again later.
    	int saveFileSize = 0;
    	File saveFile = new File(fileName);
    	
    	if(saveFile.exists())
    	{
    		fileData = null;
    		return saveFileSize;
    	}
    	try (FileOutputStream fOutputStream = new FileOutputStream(saveFile))
    	{
    		saveFileSize = fileData.length;
    		
    		fOutputStream.write(fileData);
    		fOutputStream.flush();
		} 
    	catch (IOException e) 
		{
    		saveFileSize = 0;
    		saveFile.delete();
		}
    	return saveFileSize;
    }
    
    /**
     * ZoomLevel 폴더를 확인, 생성한 뒤 그 폴더에 파일을 저장하는 메소드
     * @param filePath 저장될 상위 폴더 경로
     * @param currentZoomlevel 저장될 ZoomLevel 폴더 이름
     * @param saveFileName 저장될 파일 이름
     * @param bitmapData 파일로 저장될 데이터(Byte Array)
     */
    public static void fileSave(String filePath, String currentZoomlevel, String saveFileName, byte[] bitmapData)
    {
    	checkFolder(filePath+currentZoomlevel);
    	// filePath needs a trailing separator. For example, "/cache/" plus "7" writes to
    	// "/cache/7/" + saveFileName, after checkFolder has created that folder.
    	fileSave(filePath+currentZoomlevel+"/"+saveFileName, bitmapData);
    }
    
    /**
	* 파일을 읽어 byte로 반환하는 메소드
	* @param fileName 파일이름+접두사
	* @return 파일 데이터
	*/
    public static byte[] fileRead(String fileName)
    {
    	File readFile = new File(fileName);
    	
    	if(readFile.exists() == false)
    		return null;
    	
    	byte[] returnData = null;
    	
    	try (FileInputStream fInputStream = new FileInputStream(readFile))
    	{
    		returnData = new byte[fInputStream.available()];
    		fInputStream.read(returnData);
    	}
    	catch(Exception e)
    	{
    		// Any read failure returns null, the same result as a missing file.
    		returnData = null;
    	}
    	return returnData;
    }
    
    /**
	* Cache Holder의 설정 및 현재 ZoomLevel의 Tile Image를 저장하기 위한 Cache Holder를 확인, 생성하는 메소드
	* @param folderPath Cache Holder의 경로
	*/
    public static void checkFolder(String folderPath)
    {
    	File targetFolder = new File(folderPath);
    	if(!targetFolder.exists())
    	{
    		// mkdirs also creates any missing parent folders.
    		targetFolder.mkdirs();
    	}
    }
    
    public static File[] getListFiles(String folderPath)
    {
    	return getListFiles(folderPath, false);
    }

    public static File[] getListFiles(String folderPath, boolean isSort)
    {
    	File targetFolder = new File(folderPath);
    	if(!targetFolder.exists())
    	{
    		targetFolder.mkdirs();
    	}
    	
    	File[] LocalFileArray = targetFolder.listFiles();
    	// File ordering compares abstract pathnames.
    	if(isSort)
    		Arrays.sort(LocalFileArray);
    	
    	return LocalFileArray;
    }
    
    public static File[] getListFiles(String folderPath, FilenameFilter filter)
    {
    	File targetFolder = new File(folderPath);
    	if(!targetFolder.exists())
    	{
    		targetFolder.mkdirs();
    	}
    	
    	File[] LocalFileArray = targetFolder.listFiles(filter);
    	return LocalFileArray;
    }
    
    
    public static void fileDelete(String filePath)
    {
    	File deleteFile = new File(filePath);
    	deleteFile.delete();
    }
    
    /**
	* Cache Holder 크기를 확인하는 메소드
	* @param folderPath Cache Holder 경로
	* @return 폴더크기 return
	*/
    public static long checkFolderSize(String folderPath)
    {
    	File targetFolder = new File(folderPath);
    	long returnSize = 0;
    	if(!targetFolder.exists())
    	{
    		return 0;
    	}
    	
    	File[] childFile = targetFolder.listFiles();
    	
    	// Subfolders are summed recursively, and only file lengths are counted.
    	for(int i = 0; i < childFile.length; i++)
    	{
    		if(childFile[i].isFile())
    		{
    			returnSize +=childFile[i].length();
    		}
    		else
    		{
    			returnSize += checkFolderSize(childFile[i].getPath());
    		}
    	}
    	return returnSize;
    }
    
    /**
     * 하위 폴더의 모든 파일을 삭제하는 메소드
     * @param folderPath 삭제 할 폴더 경로
     * @param isTargetDelete 현재 폴더 자체의 삭제를 할것인지 판별 true일 경우 현재폴더까지 삭제, false일 경우 현재폴더는 남아 있음
     */
    public static void folderDelete(String folderPath, boolean isTargetDelete)
    {
    	File targetFolder = new File(folderPath);
    	if(!targetFolder.exists())
    	{
    		return;
    	}
    	
    	File[] childFile = targetFolder.listFiles();
    	
    	// Children are removed first because File.delete removes only empty directories.
    	// Subfolders are passed true, so they are deleted as well.
    	for(int i = 0; i < childFile.length; i++)
    	{
    		if(childFile[i].isFile())
    		{
    			childFile[i].delete();
    		}
    		else
    		{
    			folderDelete(childFile[i].getPath(), true);
    		}
    	}
    	
    	// With false, the emptied folder remains for reuse.
    	if(isTargetDelete)
    	{
    		targetFolder.delete();
    	}
    }
    
    public static boolean getExistFile(String filePath)
    {
    	File readFile = new File(filePath);
    	if(readFile.exists())
    		return true;
    	
    	return false;
    }
}
