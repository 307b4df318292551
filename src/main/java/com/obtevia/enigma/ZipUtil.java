/*
 * Unpacks model archives bundled as assets into the app's private files directory, lists and reads
 * the JSON descriptors found there, and deletes extracted files again. extract and
 * deleteZipContainFile walk the same asset path models/<name>.zip and both reduce each entry to
 * its base name in the files directory, so the second removes what the first wrote. fileList and
 * deleteAllFile scan only regular .json files at the top of that directory. getModelData and
 * getTemplateData each read one such file by path. dataExtract opens the .zip that sits beside a
 * given .json path and unpacks it into a named subdirectory. The readers return null instead of
 * throwing on I/O or JSON failure.
 */
package com.obtevia.enigma;

import android.content.Context;

import com.obtevia.enigma.entity.modelList;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZipUtil {
	// アセットにあるzipファイルを展開
	public static List<String> extract(Context context, String filestr) {
		// Collects the output path of each extracted entry, in archive order.
		List<String> members = new ArrayList<String>();
		ZipInputStream zipis = null;
		try {
			// Opening the asset can fail before zipis is assigned, so the later close calls meet a
			// null reference, which is why NullPointerException is caught and ignored there.
			zipis = new ZipInputStream(context.getAssets().open("models/"+filestr+".zip"));

			ZipEntry zip = null;
			while ((zip = zipis.getNextEntry()) != null) {
				// Only the entry's base name is kept, so data/a.json is written to
				// <filesDir>/a.json, and a later entry with the same base name overwrites an
				// earlier one.
				File tempfile = new File(zip.getName());

				FileOutputStream fos = new FileOutputStream(context.getFilesDir()+"/"+tempfile.getName());
				BufferedOutputStream os = null;
				os = new BufferedOutputStream(fos);
				String outfilepath = context.getFilesDir()+"/"+tempfile.getName();

				int readBytes = 0;
				byte buffer[] = new byte[1024];
				// Copies the current entry in 1024-byte chunks; read returns -1 at the end of this
				// entry, not at the end of the archive.
				while ((readBytes = zipis.read(buffer)) != -1) {
					os.write(buffer, 0, readBytes);
				}
				zipis.closeEntry();
				os.close();
				members.add( outfilepath );
			}
			try {
				zipis.close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
			}

		} catch (FileNotFoundException e) {
			try {
				zipis.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (NullPointerException e1) {
			}
			// A missing asset gives null rather than an empty list, so callers can tell it apart
			// from an archive with no entries.
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			try {
				zipis.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (NullPointerException e1) {
			}
			return null;
		} finally {
			try {
				zipis.close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
			}
		}

		return members;
	}

	// 付属ファイルリストを取得
	public static ArrayList<modelList> fileList(Context context) {
		File dir = new File(context.getFilesDir()+"/");
		File[] files = dir.listFiles();
		ArrayList<modelList> models = new ArrayList<modelList>();

		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if(file.isFile()) {
				// Only top-level .json files count as model descriptors; subdirectories made by
				// dataExtract fail the isFile check.
				if(file.getName().endsWith(".json")) {
					FileInputStream fis = null;
					try {
						fis = new FileInputStream(file.getPath());
						// available() sets the buffer size, and a single read call is used to fill
						// it.
						byte buff[] = new byte[fis.available()];
						fis.read(buff);
						fis.close();
						// Bytes are decoded with the platform default charset.
						String jsonString = new String(buff);
						JSONObject jsonObject = new JSONObject(jsonString);
						// getString throws JSONException when any of the four keys is absent,
						// which makes the whole listing null rather than skipping that file.
						models.add(new modelList(file.getPath(),
								jsonObject.getString("model_name"),
								jsonObject.getString("maker_name"),
								jsonObject.getString("enigma_model"),
								jsonObject.getString("enigma_type")));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						return null;
					} catch (IOException e) {
						e.printStackTrace();
						return null;
					} catch (JSONException e) {
						e.printStackTrace();
						return null;
					}
				}
			}
		}
		return models;
	}

	// 付属ファイルを指定して付属データを取得
	// return 付属データ
	public static Map<String, String> getModelData(String filename) {
		Map<String, String> remodel;
		remodel = new HashMap<String, String>();
		try {
			FileInputStream fis = new FileInputStream(filename);
			byte buff[] = new byte[fis.available()];
			fis.read(buff);
			fis.close();

			String jsonString = new String(buff);
			JSONObject jsonObject = new JSONObject(jsonString);
			// Every top-level key is copied with its getString value; a JSONException on any key
			// ends the call with null.
			Iterator<String> it = jsonObject.keys();
			String key;
			while(it.hasNext()) {
				key = it.next();
				remodel.put(key, jsonObject.getString(key));
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return remodel;
	}

	// 付属ファイル削除
	public static List<String> deleteAllFile(Context context) {
		File dir = new File(context.getFilesDir()+"/");
		File[] files = dir.listFiles();
		List<String> isdelete = new ArrayList<String>();

		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if(file.isFile()) {
				if(file.getName().endsWith(".json")) {
					file.delete();
					// The path is recorded whether or not delete succeeded.
					isdelete.add(file.getPath());
				}
			}
		}
		return isdelete;
	}

	// ファイル削除
	public static List<String> deleteZipContainFile(Context context, String filename) {
		List<String> deletefile = new ArrayList<String>();
		ZipInputStream zipis = null;

		try {
			// Only entry names are read; nothing is extracted, and a file is deleted only when one
			// with the entry's base name exists in the files directory.
			zipis = new ZipInputStream(context.getAssets().open("models/"+filename+".zip"));

			ZipEntry zip = null;
			while ((zip = zipis.getNextEntry()) != null) {
				File tempfile = new File(zip.getName());
				File deledata = new File(context.getFilesDir()+"/"+tempfile.getName());
				if(deledata.exists()) {
					deledata.delete();
					deletefile.add(context.getFilesDir()+"/"+tempfile.getName());
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (zipis != null) {
					zipis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return deletefile;
	}

	public static List<String> dataExtract(Context context, String filestr, String dirname, String filter) {
		List<String> members = new ArrayList<String>();
		ZipInputStream zipis = null;
		try {
			String filePath = filestr.replaceFirst("\\.json", "\\.zip");
			FileInputStream fis = new FileInputStream(filePath);
			zipis = new ZipInputStream(fis);
			ZipEntry zip = null;
			String destdir = context.getFilesDir()+"/"+dirname+"/";
			File defile = new File(destdir);
			// The target directory is emptied and recreated on each call, so files from an earlier
			// extraction are removed first; only its direct children are deleted.
			if(defile.exists()) {
				for(File deleteTarget : defile.listFiles()){
					deleteTarget.delete();
				}
				defile.delete();
			}
			defile.mkdir();

			String outfilepath;
			while ((zip = zipis.getNextEntry()) != null) {
				if(zip.isDirectory()){
					continue;
				}
				File tempfile = new File( zip.getName() );
				String dir = tempfile.getParent();
				// An empty filter keeps every file; otherwise the parent path must equal the
				// filter exactly, so filter img keeps img/a.png but drops img/sub/b.png.
				if(!"".equals(filter)) {
					// getParent is null for entries at the zip root, so a non-empty filter skips
					// them.
					if(!filter.equals(dir)){
						continue;
					}
				}

				// Output is flattened to the base name inside destdir.
				outfilepath = destdir+tempfile.getName();
				FileOutputStream fos = new FileOutputStream(outfilepath);
				BufferedOutputStream os = null;
				os = new BufferedOutputStream(fos);

				int readBytes = 0;
				byte buffer[] = new byte[1024];
				while ((readBytes = zipis.read(buffer)) != -1) {
					os.write(buffer, 0, readBytes);
				}
				zipis.closeEntry();
				os.close();

				members.add( outfilepath );
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (zipis != null) {
					zipis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return members;
	}

	// 付属ファイルを指定してプログラムデータを取得
	// return プログラムデータ
	public static ArrayList<Map<String, String>> getTemplateData(String filename, String template) {
		ArrayList<Map<String, String>> remodel = new ArrayList<Map<String, String>>();
		Map<String, String> map;
		try {
			FileInputStream fis = new FileInputStream(filename);
			byte buff[] = new byte[fis.available()];
			fis.read(buff);
			fis.close();

			String jsonString = new String(buff);
			JSONObject jsonAllObject = new JSONObject(jsonString);
			// getJSONArray throws JSONException when the key is missing or not an array, and
			// getJSONObject does so for any element that is not an object; either way the result
			// is null.
			JSONArray jsonArray = jsonAllObject.getJSONArray(template);

            int length = jsonArray.length();
            for(int i = 0; i < length; i++){
                map = new HashMap<String, String>();
    			JSONObject jsonObject = jsonArray.getJSONObject(i);
                Iterator<String> it = jsonObject.keys();
                String key;
                while(it.hasNext()) {
                    key = it.next();
                    map.put(key, jsonObject.getString(key));
                }
                // Maps are appended in array order, so a list index matches the element's position
                // in the JSON array.
                remodel.add(map);
            }
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return remodel;
	}
}
