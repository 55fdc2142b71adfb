/*
 * Stores small text records as one file per key inside the Data folder under Pfile.DATA_PATH, and
 * checks whether a package is installed. The file methods are static synchronized, so appends,
 * reads, deletes and existence checks never interleave across threads, e.g. an event append racing
 * the upload job's read and clear.
 */
package net.us.goldrushgo.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.rentenix.Str;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.us.goldrushgo.common.Pfile;

public class FileUtils {
	/**
	 * 数据写入
	 * 
	 * @param key
	 *            存放的文件名
	 * @param value
	 */
	public static synchronized void writeLine(String key, String value) {
		File file = new File(Pfile.DATA_PATH + "Data", key);
		BufferedWriter bw = null;
		try {
			/* 第二个参数意义是说是否以append方式添加内容 */
			bw = new BufferedWriter(new FileWriter(file, true));
			bw.write(value + "\n");
			bw.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 读取文件数据
	 * 
	 * @param key
	 *            文件key
	 * @return
	 */
	public static synchronized  List<String> readLine(String key) {
		if (Str.isEmpty(key)) {
			return null;
		}
		File file = new File(Pfile.DATA_PATH + "Data", key);
		if(file.exists()){
			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(file));
				String line;
				List<String> result = new ArrayList<String>();
				while ((line = br.readLine()) != null) {
					result.add(line);
				}
				// Returns null, never an empty list, for an empty key, a missing or empty file, or
				// a read error.
				return (result.size() > 0 ? result : null);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return null;
	}


	/**
	 * Removes the whole record, as done after a successful upload.
	 */
	public static synchronized void clear(String key) {
		if (Str.isEmpty(key)) {
			return;
		}
		File file = new File(Pfile.DATA_PATH + "Data", key);
		if(file.exists()){
			file.delete();
		}
	}

	public static synchronized boolean isFileExist(String fileName) {
		if (Str.isEmpty(fileName)) {
            return false;
        }
		File file = new File(Pfile.DATA_PATH + "Data", fileName);
		return file.exists();
	}
	
	/**
	 * 检测包名包是否安装
	 * @param context
	 * @param packageName
	 * @return
	 */
   public static boolean checkPackage(Context context, String packageName){
        boolean isInstalled=false;
        if(packageName==null || "".equals(packageName)) {
              return isInstalled;
        }
        try {
              // Throws NameNotFoundException when the package is unknown; the flag also matches
              // packages uninstalled with their data kept.
              context.getPackageManager().getApplicationInfo(
              packageName,
              PackageManager.GET_UNINSTALLED_PACKAGES);
              isInstalled=true;
        } catch (PackageManager.NameNotFoundException e) {
              isInstalled=false;
        } 
        return isInstalled;
   }
}
