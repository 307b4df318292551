/*
 * Keeps named data files, each stored as name plus extension in a directory chosen by the
 * subclass, with a working copy named current and a current_name file recording which named file
 * the working copy came from. Reading the working copy creates missing files on demand, writing
 * only replaces it, setCurrentDataName loads a named file into it, and fixCurrentData saves it
 * back under a name. Subclasses supply the directory, extension, asset path and factories for
 * data, file and IO objects; asset and extract methods also need a context.
 */
package com.obtevia.enigma.io;

import android.content.Context;
import android.content.res.AssetManager;

import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class DataManager implements Serializable {
	protected static final String CURRENT_DATA = "current";
	private static final String CURRENT_NAME = "current_name";
	public static final String DEFAULT_DATA = "default";
	private static final String LOG_TAG = "DataManager";
	/**
	 * Null after the no-argument constructor until setContext is called; every asset and
	 * files-directory method dereferences it.
	 */
	protected Context context;

	public DataManager() {
		this(null);
	}

	public DataManager(Context context) {
		this.context = context;
	}

	public void setApplication(BaseApplication application){
	}

	public void setContext(Context context) { this.context = context; }

	public abstract InOutData newData();

	public abstract DataFile newDataFile(String name);

	public abstract InOutDataIO newDataIO();

	protected abstract String dataDirPath();

	protected abstract String getType();

	protected abstract String getFileExt();

	protected abstract String getAssetData();

	/**
	 * getCurrentDataReader returns null on any failure, and that null is passed to the IO object
	 * unchanged; the reader is closed whether reading succeeds or throws.
	 */
	public void readCurrentData(InOutData dataIF) throws IOException {
		Reader fileReader = null;
		try {
			fileReader = getCurrentDataReader();
			newDataIO().read(dataIF, fileReader);
		}finally{
			if(fileReader != null)
				fileReader.close();
		}
	}

	public void writeCurrentData(InOutData dataIF) throws IOException {
		Writer fileWriter = null;
		try {
			fileWriter = getCurrentDataWriter();
			newDataIO().write(dataIF, fileWriter);
		}finally{
			if(fileWriter != null)
				fileWriter.close();
		}
	}

	/**
	 * On an empty directory: current_name is absent so the base is default, default is filled from
	 * the single asset given by getAssetData, current is copied from default, and a reader on
	 * current is returned. A missing base file of any other name is filled from that same asset.
	 * Any exception yields null.
	 */
	public Reader getCurrentDataReader(){
		String baseDataName = getCurrentDataName();
		if(baseDataName == null){
			baseDataName = DEFAULT_DATA;
		}
		try {
			File baseDataFile = dataFile(baseDataName);
			if(!baseDataFile.exists()){
				copyDataFromAssets(baseDataFile);
			}
			File currentDataFile = dataFile(CURRENT_DATA);
			if(!currentDataFile.exists()){
				copyData(CURRENT_DATA, baseDataName);
				currentDataFile = dataFile(CURRENT_DATA);
			}
			FileInputStream is = new FileInputStream(currentDataFile);
			return new BufferedReader(new InputStreamReader(is));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Opening current truncates it at once, before any data is written; failure yields null.
	 */
	public Writer getCurrentDataWriter(){
		getCurrentDataName();
		try {
			FileOutputStream os = new FileOutputStream(dataFile(CURRENT_DATA));
			return new BufferedWriter(new OutputStreamWriter(os));
		} catch (Exception e) {
			return null;
		}
	}


	@SuppressWarnings("resource")
	public String getCurrentDataName() {
		BufferedReader reader;
		try{
			if(!currentNameFile().exists())
				return DEFAULT_DATA;
			FileInputStream fis = new FileInputStream(currentNameFile());
			reader = new BufferedReader(new InputStreamReader(fis));
			String retName = reader.readLine();
			return retName != null ? retName : DEFAULT_DATA;
		}catch(Exception e){
			Logger.e(LOG_TAG, "error in getCurrentDataName", e);
			return DEFAULT_DATA;
		}
	}


	/**
	 * The name is written before the copy, so if no file exists for it, current_name already
	 * points at it when copyData throws.
	 */
	public void setCurrentDataName(String name) throws IOException {
		BufferedWriter writer = null;
		try{
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(currentNameFile())));
			writer.write(name);
			writer.close();
			copyData(CURRENT_DATA, name);
		}catch(IOException e){
			Logger.e(LOG_TAG, "error in setCurrentDataName", e);
			throw e;
		}
	}

	/**
	 * Matches against dataList, so current and default are never reported as existing.
	 */
	public boolean isExistWithName(String name){
		List<DataFile> files = dataList();
		for(DataFile file : files){
			if(file.getName().equals(name))
				return true;
		}
		return false;
	}

	public DataFile getCurrentDataFile() {
		return newDataFile(getCurrentDataName());
	}

	/**
	 * Reverse of the copy in setCurrentDataName: the working copy overwrites the named file it
	 * came from.
	 */
	public void fixCurrentData() throws Exception{
		copyData(getCurrentDataName(), CURRENT_DATA);
	}

	public void fixCurrentData(String name) throws Exception{
		copyData(name, CURRENT_DATA);
	}

	/**
	 * Argument order is destination first, then source. The source is opened before the
	 * destination is truncated, so a missing source leaves the destination as it was.
	 */
	public void copyData(String toName, String fromName) throws IOException {
		getFileExt();
		getFileExt();

		FileOutputStream os = null;
		InputStream is = null;
		try{
			is = new FileInputStream(dataFile(fromName));
			os = new FileOutputStream(dataFile(toName));
			copyStream(os,is);
		}finally{
			if(is != null)
				is.close();
			if(os != null)
				os.close();
		}
	}

	/**
	 * Deleting the current name points current_name back at default and reloads current from it;
	 * an IOException from that step, such as a missing default file, is swallowed.
	 */
	public void deleteData(String name) {
		getFileExt();
		File file = dataFile(name);
		if(file.exists()){
			file.delete();
		}
		if(name.equals(getCurrentDataName()))
			try {
				setCurrentDataName(DEFAULT_DATA);
			} catch (IOException e) {
			}
	}


	/**
	 * Names come back in listFiles order, unsorted; a file run1 plus the extension becomes run1,
	 * while the current and default files are left out.
	 */
	public List<DataFile> dataList() {
		File dir = dataDir();
		Logger.v(LOG_TAG, "directory = " + dir.getAbsoluteFile().getName());
		File[] files = dir.listFiles();
		List<DataFile> retList = new ArrayList<DataFile>();
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			Logger.v(LOG_TAG, "file = " + file.getName());
			if (file.getName().endsWith("." + getFileExt())
					&& !filenameToName(file.getName()).equals(CURRENT_DATA)
					&& !filenameToName(file.getName()).equals(DEFAULT_DATA)) {
				retList.add(newDataFile(filenameToName(file.getName())));
			}
		}
		return retList;
	}

	/**
	 * Each entry loses its last extension, so a.b.c becomes a.b; an IOException from the asset
	 * manager gives an empty array.
	 */
	public String[] assetList(String path) {
		String[] lists = null;
		AssetManager assetManager = context.getResources().getAssets();
		try {
			lists = assetManager.list(path);
			for(int i = 0; i < lists.length; i++){
				int index = lists[i].lastIndexOf(".");
				if(index != -1){
					lists[i] = lists[i].substring(0, index);
				}
			}
		} catch (IOException e) {
			lists = new String[0];
		}
		return lists;
	}

	public String[] extractList(String path) {
		File extractPath = new File(context.getFilesDir() + "/" + path + "/");
		File[] files = extractPath.listFiles();
		List<String> retList = new ArrayList<String>();
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			Logger.v(LOG_TAG, "file = " + file.getName());
			if (file.getName().endsWith("." + getFileExt())) {
				String filename = file.getName();
				int index = filename.lastIndexOf(".");
				if(index != -1){
					filename = filename.substring(0, index);
				}
				retList.add(filename);
			}
		}
		// Sort by the numeric prefix before the first dot
		Collections.sort(retList,new Comparator<String>(){
			@Override
			public int compare(String s1,String s2){
				int index1 = s1.indexOf(".");
				int index2 = s2.indexOf(".");
				// A name without a dot or with a non-numeric prefix counts as 0. Example: 10.x and
				// 2.y compare as 10 - 2 > 0, so 2.y comes first, unlike plain string order.
				int i1 = 0;
				if(index1 != -1){
					try{
						i1 = Integer.parseInt(s1.substring(0, index1));
					}catch(NumberFormatException e){
					}
				}
				int i2 = 0;
				if(index2 != -1){
					try{
						i2 = Integer.parseInt(s2.substring(0, index2));
					}catch(NumberFormatException e){
					}
				}
				return (i1 - i2);
			}});

		return retList.toArray(new String[retList.size()]);
	}

	protected File currentNameFile() {
		File dirFile = new File(dataDirPath());
		if(!dirFile.exists())
			dirFile.mkdirs();
		return new File(currentNameFilePath());
	}

	protected String currentNameFilePath() {
		return dataDirPath() + "/" + CURRENT_NAME;
	}

	private void copyDataFromAssets(File file) throws IOException {
		InputStream is = null;
		FileOutputStream os = null;
		try{
			AssetManager assetManager = context.getResources().getAssets();
			is = assetManager.open(getAssetData());
			os = new FileOutputStream(file);
			copyStream(os,is);
		}finally{
			if(is != null)
				is.close();
			if(os != null)
				os.close();
		}
	}

	/**
	 * Writes into default, not current: the working copy only changes on a later copy such as
	 * setCurrentDataName. Example: prefix p and target t read the asset p/t plus the extension.
	 */
	public void copyDataFromAssets(String prefix,String target) throws IOException {
		InputStream is = null;
		FileOutputStream os = null;
		try{
			File toFile = dataFile(DEFAULT_DATA);
			AssetManager assetManager = context.getResources().getAssets();
			is = assetManager.open(prefix + "/" + target + "." + getFileExt());
			os = new FileOutputStream(toFile);
			copyStream(os,is);
		}finally{
			if(is != null)
				is.close();
			if(os != null)
				os.close();
		}
	}

	private void copyDataFromExtract(String extractPath,File fileTo) throws IOException {
		InputStream is = null;
		FileOutputStream os = null;
		try{
			String fileFrom = context.getFilesDir() + "/" + extractPath;
			String defaultName = getAssetData();
			is = new FileInputStream(fileFrom + "/" + defaultName);
			os = new FileOutputStream(fileTo);
			copyStream(os,is);
		}finally{
			if(is != null)
				is.close();
			if(os != null)
				os.close();
		}
	}

	/**
	 * Same as the asset variant but reads extractPath/target plus the extension under the app
	 * files directory.
	 */
	public void copyDataFromExtract(String extractPath,String target) throws IOException {
		InputStream is = null;
		FileOutputStream os = null;
		try{
			String fileFrom = context.getFilesDir() + "/" + extractPath;
			File toFile = dataFile(DEFAULT_DATA);
			is = new FileInputStream(fileFrom + "/" + target + "." + getFileExt());
			os = new FileOutputStream(toFile);
			copyStream(os,is);
		}finally{
			if(is != null)
				is.close();
			if(os != null)
				os.close();
		}
	}


	/**
	 * Copies until read returns -1; neither stream is closed here, the callers close both.
	 */
	private void copyStream(OutputStream os,InputStream is) throws IOException{
		int cnt;
		byte[] buf = new byte[4096];

		while (true) {
			cnt = is.read(buf);
			if (-1 == cnt)
				break;

			os.write(buf, 0, cnt);
		}
	}

	/**
	 * Group 1 is everything before the extension, which may be followed by a dot and digits; for
	 * extension ext, run1.ext.2 gives run1, and a name that does not match gives an empty string.
	 */
	private String filenameToName(String filename) {
		Pattern regext = filenameRegext();
		regext.matcher(filename);
		Matcher matcher = regext.matcher(filename);
		if (matcher.find()) {
			return matcher.group(1);
		}
		return "";
	}

	private File dataDir(){
		File dirFile = new File(dataDirPath());
		if(!dirFile.exists())
			dirFile.mkdirs();
		return dirFile;
	}

	private String dataFilePath(String name) {
		String retPath = dataDirPath() + "/" + name + "."
				+ getFileExt();
		Logger.v(LOG_TAG, "data file path = " + retPath);
		return retPath;
	}

	/**
	 * Creates the data directory when missing, so callers can open the returned file without
	 * checking it.
	 */
	private File dataFile(String name) {
		File dirFile = new File(dataDirPath());
		if(!dirFile.exists())
			dirFile.mkdirs();
		return new File(dataFilePath(name));
	}

	private Pattern filenameRegext() {
		return Pattern.compile("^(.{1,})\\.(" + getFileExt() + "){1}\\.{0,1}([0-9]*)$");
	}
}
