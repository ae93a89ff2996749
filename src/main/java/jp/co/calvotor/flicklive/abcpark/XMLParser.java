/*
 * Reads an XML file from the app's data directory during construction. It records the root
 * FileList's updatetime attribute and the text of each File element under that root. Callers then
 * read the results through GetError, GetUpdateTime and GetFileList. Open, read and parse failures
 * are recorded as an IO error instead of being thrown.
 */
package jp.co.calvotor.flicklive.abcpark;

import android.content.Context;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import jp.co.calvotor.flicklive.util.DebugLog;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XMLParser {

	private List<String> mFileList = new ArrayList<String>();
	/**
	 * Stays NON unless opening, reading or parsing fails, in which case it becomes IO.
	 */
	DlManager.CDM_ERROR mErr = DlManager.CDM_ERROR.NON;
	private static final String TAG_ROOT	= "FileList";
	private static final String TAG_FILE	= "File";
	private static final String ATT_UPDATETIME	= "updatetime";
	private               String mDebugTag		= "Telebeena.ApplicationsListOnServer";
	private int mUpdateTime = 0;
	
	public XMLParser(Context context, String filename)
	{
		this.mErr = DlManager.CDM_ERROR.NON;
		_createFileList( filename, context );
	}
	
	
	private boolean _createFileList( String XMLFileName, Context context ) 
	{
	
		// The name is resolved relative to the app's data directory.
		File 				file   = new File( context.getApplicationInfo().dataDir + "/" + XMLFileName );
		try( FileInputStream	is     = new FileInputStream( file );
			 BufferedReader		reader = new BufferedReader( new InputStreamReader( is,"UTF-8" ) ) ){
			
			// XML パーサ生成
			XmlPullParser xmlpl = Xml.newPullParser(); 
			xmlpl.setInput( reader ); 
			
			int				 eventType = xmlpl.getEventType();
			boolean			 isroottag = false;
			boolean			 isdata    = false;
		
			// Each pass handles the current event and then advances. For example, <FileList
			// updatetime="5"><File>a.zip</File></FileList> gives update time 5 and the list
			// [a.zip].
			while( eventType != XmlPullParser.END_DOCUMENT ){		
				eventType				= xmlpl.getEventType();
				String name = xmlpl.getName();
				
				switch(eventType){
					case XmlPullParser.START_TAG:
						if( name.equals( TAG_ROOT )) {
							isroottag = true;
							String updatetime = xmlpl.getAttributeValue(null, ATT_UPDATETIME);
							// A missing or non-numeric updatetime throws NumberFormatException,
							// which is not caught here and leaves the constructor.
							mUpdateTime = Integer.parseInt(updatetime);
						}
						else if( (name.equals( TAG_FILE )) && (isroottag == true) ){
							// Set only for a File start tag seen after the root tag; cleared after
							// the next TEXT event, so only one text is recorded per tag.
							isdata 	  = true;
						}
					break;
						
					case XmlPullParser.TEXT:
						if( isdata == true ){
							mFileList.add( xmlpl.getText() );
							
							// フラグ戻す.   
	                        isdata = false;   
						}
					break;
				}
				xmlpl.next(); 
			}
			
		}catch(FileNotFoundException e){
			DebugLog.d( mDebugTag, "@@@@@@@@@@@@@ [ERROR][XMLParser] File Not Found!! " + XMLFileName.toString() + " ... " + e.getMessage().toString() );
			setError( e, DlManager.CDM_ERROR.IO );
		}
		catch(IOException e){
			DebugLog.d( mDebugTag, "@@@@@@@@@@@@@ [ERROR][XMLParser] is failed!!  ... " + e.getMessage().toString() );
			setError( e, DlManager.CDM_ERROR.IO );
		}
		catch(XmlPullParserException e){
			DebugLog.d( mDebugTag, "@@@@@@@@@@@@@ [ERROR] xml parser error !!  ... " + e.getMessage().toString() );
			setError( e, DlManager.CDM_ERROR.IO );
		}


		// Always returns true; success has to be checked through GetError.
		return true;
	}

	public DlManager.CDM_ERROR GetError()
	{
		return this.mErr;
	}

	public int GetUpdateTime()
	{
		return this.mUpdateTime;
	}
	
	/**
	 * Builds a new array on each call, in document order.
	 */
	public String[] GetFileList() 
	{
		String[] files = new String[ mFileList.size() ];
		for( int j=0; j < mFileList.size(); j++ ){
			files[j] = mFileList.get( j );
		}
		return files;
	}

	private void setError( Exception e, DlManager.CDM_ERROR error )
	{
		this.mErr  = error;
	}
}
