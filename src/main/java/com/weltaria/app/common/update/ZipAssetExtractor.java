/*
 * Copies a zip from the app's assets into one directory and unpacks it into another, creating both
 * directories when absent; any IOException reaches the caller.
 */
package com.weltaria.app.common.update;

import android.content.Context;

import com.weltaria.app.common.file.FileUtils;

import java.io.File;
import java.io.IOException;

public class ZipAssetExtractor {
	
    public static void extractAsset(Context context, String assetSrc, String zipDir, String zipName, String unzipDir) throws IOException {
        copyAndUnzip(context, assetSrc, zipDir, zipName, unzipDir);
    }
    
    private static void copyAndUnzip(Context context, String assetSrc, String zipDir, String zipName, String unzipDir) throws IOException {
        // 压缩包目录
        File zipDirFile = new File(zipDir);
        if(!zipDirFile.exists()){
        	zipDirFile.mkdirs();
        }
        
        // 拷贝到压缩包的目录下的压缩包
        File zip = new File(zipDir + zipName);
		// Its boolean result is ignored, so an existing file is not treated as an error.
		zip.createNewFile();
        
		// 从 assets 拷贝到 文件夹下
		FileUtils.copyToFile(context.getAssets().open(assetSrc), zip);

        // 解压压缩包
        File unZipFile = new File(unzipDir);
        if(!unZipFile.exists()){
        	unZipFile.mkdirs();
        }
        FileUtils.unzip(zipDir + zipName, unzipDir);
    }
}
