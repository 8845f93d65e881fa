/*
 * Saves and reads text in the app's private internal storage through the given Context, and both
 * save and read add ".txt" to any name that lacks it.
 */
package org.cocos2dx.lib;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileService
{
	public static final String TAG = "FileService";

	private Context context;

	public FileService(Context context)
	{
		this.context = context;
	}

	// 保存文件
	public void save(String filename, String filecontent) throws Exception
	{
		// 如果文件名不是以".txt"结尾的，则加上
		if (!filename.endsWith(".txt")){
			filename = filename + ".txt";
		}
		// 使用私有模式，创建出来的文件只能被本应用访问
		// Context.MODE_WORLD_READABLE 创建的文件可以被其他程序读取
		// Context.MODE_WORLD_WRITEABLE 创建的文件可以被其他程序读取和写入
		byte[] bbs = filename.getBytes("iso8859-1");
		filename = new String(bbs, "utf-8");

		// MODE_PRIVATE replaces any existing file of this name, so each save overwrites the
		// previous content rather than appending.
		FileOutputStream outStream = this.context.openFileOutput(filename,
				Context.MODE_PRIVATE);

		// 输出内容到文件
		outStream.write(filecontent.getBytes());
		outStream.close();
	}

	// 读取文件内容
	public String read(String filename) throws Exception
	{
		if (!filename.endsWith(".txt"))
		{
			filename = filename + ".txt";
		}

		FileInputStream inStream = this.context.openFileInput(filename);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int length = -1;
		// Reads 1024-byte chunks until read returns -1, so content of any length is collected; a
		// 2500-byte file takes reads of 1024, 1024 and 452 bytes.
		while ((length = inStream.read(buffer)) != -1)
		{
			stream.write(buffer, 0, length);
		}
		inStream.close();
		stream.close();

		// Decodes with the platform default charset, the same one save uses in getBytes().
		return stream.toString();
	}
}
